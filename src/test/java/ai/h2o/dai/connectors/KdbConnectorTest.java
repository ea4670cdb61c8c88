package ai.h2o.dai.connectors;

import static ai.h2o.dai.connectors.ConnectorIO.replies;
import static ai.h2o.dai.connectors.ConnectorIO.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.h2o.dai.connectors.stubs.KdbStandIn;

import com.google.gson.JsonObject;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KdbConnectorTest {
  /**
   * Written as trades.csv, and expected back line for line in the output CSV.
   */
  static final List<String> TRADES = Arrays.asList("sym,price,size", "abc,1.5,100", "def,2.25,300");

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  ServerSocket server;

  @Before
  public void startKdb() throws Exception {
    Files.write(new File(tmp.getRoot(), "trades.csv").toPath(), TRADES);
    server = new ServerSocket(0);
    Thread thread = new Thread(new KdbStandIn(server, tmp.getRoot(), "trader:secret"));
    thread.setDaemon(true);
    thread.start();
  }

  @After
  public void stopKdb() throws Exception {
    server.close();
  }

  /**
   * Gson writes every value as a JSON string, the port included.
   */
  String query(String password, String sql, File csv) {
    return request("command", "query", "hostname", "localhost", "port", String.valueOf(server.getLocalPort()),
        "username", "trader", "password", password, "kdbcmdsql", sql, "csvfile", csv.getPath());
  }

  @Test(timeout = 30000)
  public void queryWritesTheTableToCsv() throws Exception {
    File csv = new File(tmp.getRoot(), "out.csv");
    List<JsonObject> replies = replies(ConnectorIO.process(new KdbConnector(), query("secret", "select from trades", csv)));

    assertEquals(1, replies.size());
    assertTrue(replies.get(0).get("success").getAsBoolean());
    assertEquals(TRADES, Files.readAllLines(csv.toPath()));
  }

  @Test(timeout = 30000)
  public void aNumericPortIsReadAndAValueWithAQuoteIsQuoted() throws Exception {
    Files.write(new File(tmp.getRoot(), "pipes.csv").toPath(), Arrays.asList("sym,size", "12\" pipe,1"));
    File csv = new File(tmp.getRoot(), "out.csv");
    String port = String.valueOf(server.getLocalPort());
    List<JsonObject> replies = replies(ConnectorIO.process(new KdbConnector(),
        query("secret", "pipes", csv).replace('"' + port + '"', port)));

    assertTrue(replies.get(0).get("success").getAsBoolean());
    // The value holding a quote is wrapped in quotes, with its inner quote doubled.
    assertEquals(Arrays.asList("sym,size", "\"12\"\" pipe\",1"), Files.readAllLines(csv.toPath()));
  }

  @Test(timeout = 30000)
  public void aFailingQueryAndWrongCredentialsGetErrorReplies() {
    File csv = new File(tmp.getRoot(), "out.csv");
    List<JsonObject> replies = replies(ConnectorIO.process(new KdbConnector(),
        query("secret", "nosuch", csv) + query("wrong", "trades", csv)));

    assertEquals(2, replies.size());
    assertFalse(replies.get(0).get("success").getAsBoolean());
    assertEquals("nosuch", replies.get(0).getAsJsonObject("error").get(CommLink.ERROR_MESSAGE).getAsString());
    assertFalse(replies.get(1).get("success").getAsBoolean());
  }
}
