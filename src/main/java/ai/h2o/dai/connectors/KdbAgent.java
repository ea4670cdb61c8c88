/*
 * Handles the "query" command: it runs the kdbcmdsql text through a c connection opened from the
 * request's host, port and credentials, passes the result to c.td, and writes it to csvfile as CSV
 * with a header row of column names. Only c.KException becomes an error reply here; other
 * failures, such as a bad port or an unknown command, propagate to the caller's loop.
 */
package ai.h2o.dai.connectors;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KdbAgent implements Agent {
	static final Logger logger = LoggerFactory.getLogger(KdbAgent.class);
	private static final Pattern CSV_SPECIAL = Pattern.compile("[,\"\r\n]");

	private final CommLink commLink;

	KdbAgent(CommLink commLink) {
		this.commLink = commLink;
	}

	@Override
	public void execute(String command, HashMap<String, String> params) throws IOException {
		String username = params.get("username");
		String password = params.get("password");
		String hostname = params.get("hostname");
		// A missing or non-numeric port throws NumberFormatException before the command is
		// checked.
		int port = Integer.parseInt(params.get("port"));
		String csvfile = params.get("csvfile");
		String kdbcmdsql = params.get("kdbcmdsql");

		switch (command) {
			case "query":
				logger.debug(String.format("Executing Query: hostname=%s, destination=%s, query=%s", hostname, csvfile, kdbcmdsql));
				try {
					queryKdbToLocal(username, password, hostname, port, csvfile, kdbcmdsql);
					commLink.printResponse(commLink.getPayload(true, null, null));
				} catch (c.KException e) {
					commLink.printError(e);
				}
				break;
			default:
				throw new IllegalArgumentException("Command `" + command + "` not supported!");
		}
	}

	private void queryKdbToLocal(String username, String password, String hostname, int port, String csvfile, String kdbcmdsql) throws IOException, c.KException {
		// The CSV file is opened, and so created or emptied, before the connection is attempted.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(csvfile))) {
			try (c kdbServer = initKdbClient(hostname, port, username, password)) {
				kdbServer.k("");
				c.Flip table = c.td(kdbServer.k(kdbcmdsql));
				for (int col = 0; col < table.x.length; col++) {
					// Header row from column names; a name or value holding a comma, quote or line
					// break is quoted, its quotes doubled.
					bw.write((col > 0 ? "," : "") + csvValue(table.x[col]));
				}
				bw.newLine();
				// The row bound is taken from the first column's data and used for every column.
				for (int row = 0; row < c.n(table.y[0]); row++) {
					for (int col = 0; col < table.x.length; col++) {
						bw.write((col > 0 ? "," : "") + csvValue(c.at(table.y[col], row)));
					}
					bw.newLine();
				}
			}
		}
	}

	/** A string column's value arrives as char[] and is written as its text. */
	private static String csvValue(Object value) {
		String text = value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
		// E.g. a,b becomes "a,b" and say "hi" becomes "say ""hi"""; text without these characters
		// is written as is.
		return CSV_SPECIAL.matcher(text).find() ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
	}

	private c initKdbClient(String hostname, int port, String username, String password) throws IOException,
			c.KException {
		// Both empty means no credentials are passed; otherwise they are joined as
		// username:password, e.g. reader and pw1 give reader:pw1.
		if (username.equals("") && password.equals("")) {
			return new c(hostname, port);
		} else {
			return new c(hostname, port, (username + ":" + password));
		}
	}
}
