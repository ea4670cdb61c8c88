/*
 * Tests the request loop and CommLink. An empty line or an unsupported command each get one error
 * reply, and end of input ends the loop. Concurrent printResponse calls must each come out whole,
 * without changing System.out.
 */
package ai.h2o.dai.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

public class ProtocolTest {

  @Test(timeout = 10000)
  public void eachBadLineGetsOneErrorReplyAndEndOfInputEnds() {
    // An empty line and an unknown command; process returns once the input runs out.
    List<JsonObject> replies = ConnectorIO.replies(ConnectorIO.process(new KdbConnector(),
        "\n" + ConnectorIO.request("command", "nosuch", "port", "5000")));

    assertEquals(2, replies.size());
    for (JsonObject reply : replies) {
      assertFalse(reply.get("success").getAsBoolean());
      assertTrue(reply.get("payload").isJsonNull());
      assertTrue(reply.getAsJsonObject("error").has(CommLink.ERROR_TYPE));
    }
    assertEquals("Command `nosuch` not supported!",
        replies.get(1).getAsJsonObject("error").get(CommLink.ERROR_MESSAGE).getAsString());
  }

  @Test(timeout = 30000)
  public void concurrentRepliesStayWholeAndStdoutStaysCaptured() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    // CommLink writes to its own stream, while System.out is swapped so the test can check that
    // printing leaves it in place.
    CommLink commLink = new CommLink(new PrintStream(console, true));
    PrintStream captured = new PrintStream(new ByteArrayOutputStream());
    System.setOut(captured);
    try {
      Thread[] threads = new Thread[4];
      for (int i = 0; i < threads.length; i++) {
        threads[i] = new Thread(() -> {
          for (int reply = 0; reply < 500; reply++) {
            // 4 threads × 500 calls give 2000 replies; replies mixed together would break the
            // count or the parsing.
            commLink.printResponse("{}");
          }
        });
        threads[i].start();
      }
      for (Thread thread : threads) {
        thread.join();
      }
      assertSame(captured, System.out);
    } finally {
      System.setOut(stdout);
    }
    assertEquals(2000, ConnectorIO.replies(console).size());
  }
}
