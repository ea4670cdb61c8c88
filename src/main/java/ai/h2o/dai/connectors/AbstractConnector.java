package ai.h2o.dai.connectors;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one JSON request per line from stdin and answers on the original stdout; a line equal to
 * "quit" ends the loop.
 */
public abstract class AbstractConnector {
  static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);

  abstract Agent createAgent(CommLink commLink);

  public final void process() {
    Scanner scanner = new Scanner(System.in);
    PrintStream console = captureStdout();
    CommLink commLink = new CommLink(console);

    // hasNext blocks until input arrives; if stdin closes it returns false and the loop ends, as
    // "quit" does.
    while (true) {
      if (scanner.hasNext()) {
        String line = scanner.nextLine();
        if (line.equals("quit")) {
          return;
        }

        // Recreate agent on every run
        Agent agent = this.createAgent(commLink);
        try {

          String argsJson = line.trim();
          logger.debug(String.format("Received input %s", argsJson));
          // Values are parsed as String, so a number or boolean keeps its text and an object is
          // refused; fromJson returns null on a blank line, which makes params.get throw into the
          // catch below.
          HashMap<String, String> params = new Gson().fromJson(argsJson, new TypeToken<HashMap<String, String>>() {
          }.getType());

          agent.execute(params.get("command"), params);
        } catch (Exception e) {
          logger.error("Exception occurred during command execution", e);
          // Any failure, including a missing "command", is reported as an error response so the
          // caller still gets one reply per line.
          commLink.printError(e);
        }
      } else {
        return;
      }
    }
  }

  // Capture stdout for future use (so future logging and random outs don't interfere with all the json)
  static PrintStream captureStdout() {
    // Keeps the real stdout for protocol replies and discards everything else printed to
    // System.out.
    PrintStream console = System.out;
    OutputStream os = new OutputStream() {
      @Override
      public void write(int b) {
        // discarded
      }
    };
    PrintStream o = new PrintStream(os);
    System.setOut(o);
    return console;
  }
}
