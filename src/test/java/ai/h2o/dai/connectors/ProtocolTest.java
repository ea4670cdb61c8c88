package ai.h2o.dai.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;

public class ProtocolTest {

  @Test(timeout = 10000)
  public void eachBadLineGetsOneErrorReplyAndEndOfInputEnds() {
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
}
