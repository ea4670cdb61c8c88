package ai.h2o.dai.connectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * This class handles the communication protocol of the connector.
 */
public class CommLink {

	static final String ERROR_TYPE = "error_type";
	static final String ERROR_MESSAGE = "error_message";
	static final String STACK_TRACE = "stack_trace";

	final PrintStream console;

	/**
	 * Capture the original stdout on startup.
	 *
	 * @param console original stdout
	 */
	public CommLink(PrintStream console) {
		this.console = console;
	}

	public final void printError(Exception e) {
		printError(e.getMessage(), e);
	}

	public final void printError(String msg, Exception e) {
		// Error replies carry no stack trace, since this overload passes a null exception.
		printResponse(getPayload(false, createErrorMsg(msg, e), null));
	}

	public void printResponse(String response) {
		// Locks on the captured console, which stays the same while System.out is swapped, so
		// concurrent replies, such as one from a background copy, are not interleaved.
		synchronized (this.console) {
			// Save the current stdout
			PrintStream o = System.out;
			// Set it back to captured console
			System.setOut(this.console);
			// A reply is the JSON text followed by one blank line; the caller splits messages on
			// that blank line.
			System.out.println(response);
			// Empty line is the end of message
			System.out.println();
			// Reset to old stdout
			System.setOut(o);
		}
	}

	/**
	 * Always emits all three keys; "error" and "payload" become JSON null when their argument is
	 * null.
	 */
	public String getPayload(Boolean successFlag, Map<String, String> errorMessage, Map<String, Object> kv) {
		JsonObject jsonObject = new JsonObject();

		JsonElement jsonPayloadElement = null;
		Gson gson = new GsonBuilder().serializeNulls().create();
		if (kv != null) {
			jsonPayloadElement = gson.toJsonTree(kv);
		}

		jsonObject.addProperty("success", successFlag);
		jsonObject.add("error", gson.toJsonTree(errorMessage));
		jsonObject.add("payload", jsonPayloadElement);
		return gson.toJson(jsonObject);
	}

	static Map<String, String> createErrorMsg(String msg, Exception e) {
		// The exception is used only for its class name, so no stack trace is included.
		return createErrorMsg(e.getClass().getSimpleName(), msg, null);
	}

	static Map<String, String> createErrorMsg(String type, String msg, Exception e) {
		Map<String, String> errKv = new HashMap<>();
		errKv.put(ERROR_TYPE, type);
		errKv.put(ERROR_MESSAGE, msg);
		if (e != null) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			errKv.put(STACK_TRACE, sw.toString());
		}
		return errKv;
	}
}
