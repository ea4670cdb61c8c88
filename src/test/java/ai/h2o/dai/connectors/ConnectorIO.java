package ai.h2o.dai.connectors;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Runs a connector's process() on the given input, as the host does through stdin and stdout. */
final class ConnectorIO {

  static ByteArrayOutputStream process(AbstractConnector connector, String input) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream stdin = System.in;
    PrintStream stdout = System.out;
    System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
    System.setOut(new PrintStream(out, true));
    try {
      connector.process();
    } finally {
      System.setIn(stdin);
      System.setOut(stdout);
    }
    return out;
  }

  /** One request line from alternating keys and values. */
  static String request(String... keysAndValues) {
    Map<String, String> request = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      request.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return new Gson().toJson(request) + "\n";
  }

  /** Splits the output into replies at the empty line that ends each one. */
  static List<JsonObject> replies(ByteArrayOutputStream out) {
    List<JsonObject> replies = new ArrayList<>();
    for (String reply : out.toString().split("\\R\\R")) {
      if (!reply.trim().isEmpty()) {
        replies.add(JsonParser.parseString(reply).getAsJsonObject());
      }
    }
    return replies;
  }
}
