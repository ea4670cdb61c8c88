/*
 * Tests HdfsConnector's ls and cp commands against a MiniDFSCluster started once for the whole
 * class. The cluster is filled from a local folder holding a 5-byte text file, a 5000-byte random
 * file and an empty subfolder. Requests go in as JSON lines through ConnectorIO and replies come
 * back as JSON objects. A cp reply only acknowledges the request, so the tests poll a progress
 * JSON file, named by the request key, to see when the copy has ended. The static cluster, data
 * folder and hdfsData URI are shared by all tests, so startHdfs runs before any of them and
 * stopHdfs after all.
 */
package ai.h2o.dai.connectors;

import static ai.h2o.dai.connectors.ConnectorIO.replies;
import static ai.h2o.dai.connectors.ConnectorIO.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.h2o.dai.connectors.stubs.HdfsStandIn;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HdfsConnectorTest {
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();

  static MiniDFSCluster cluster;
  static File data;
  static String hdfsData;

  @BeforeClass
  public static void startHdfs() throws Exception {
    data = tmp.newFolder("data");
    Files.write(new File(data, "a.txt").toPath(), "hello".getBytes());
    byte[] bytes = new byte[5000];
    // The seed of 1 gives b.bin the same bytes on every run, and its 5000-byte size is what the ls
    // and cp assertions expect.
    new Random(1).nextBytes(bytes);
    Files.write(new File(data, "b.bin").toPath(), bytes);
    // sub stays empty: ls must show it as a directory of size 0, and a folder copy must not create
    // it locally.
    new File(data, "sub").mkdir();
    cluster = HdfsStandIn.start(0, data);
    // /data.txt shares the /data prefix, so the copy of the bare path /data can show that it does
    // not pick up this sibling.
    cluster.getFileSystem().create(new Path("/data.txt")).close();
    // Ends in a slash, so expected names are built as hdfsData plus the entry name, for example
    // hdfsData + "a.txt".
    hdfsData = cluster.getURI() + "/data/";
  }

  @AfterClass
  public static void stopHdfs() {
    cluster.shutdown();
  }

  /**
   * Builds one cp request line with noauth and an empty coreSiteXmlPath; the key names both the
   * progress folder and the progress file under the temp root.
   */
  static String cp(String src, String dst, String key) {
    return request("command", "cp", "authType", "noauth", "coreSiteXmlPath", "", "srcPath", src,
        "dstPath", dst, "key", key, "tmpFolderPath", tmp.getRoot().getPath());
  }

  /** Waits for the copy's progress file to count every byte, and returns it. */
  static JsonObject awaitProgress(String key) throws Exception {
    // For key "one" this is <tmp>/one/one_download_status.tmp, which is why each test creates a
    // folder named by its key first.
    File progress = new File(new File(tmp.getRoot(), key), key + "_download_status.tmp");
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      // A missing or half-written file fails to parse or lacks a field; the exception is swallowed
      // and the file is read again 100 ms later, for up to 30 s.
      try {
        JsonObject status = JsonParser.parseString(new String(Files.readAllBytes(progress.toPath()))).getAsJsonObject();
        if (status.get("totalCurrFileSize").getAsLong() == status.get("totalFileSize").getAsLong()) {
          return status;
        }
      } catch (Exception notWrittenYet) {
        // read again
      }
    }
    throw new AssertionError("copy did not finish: " + progress);
  }

  static void assertSameBytes(File expected, File actual) throws Exception {
    assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
  }

  @Test(timeout = 60000)
  public void lsListsNameTypeAndSize() {
    List<JsonObject> replies = replies(ConnectorIO.process(new HdfsConnector(), request("command", "ls",
        "authType", "noauth", "coreSiteXmlPath", "", "srcPath", hdfsData)));

    assertEquals(1, replies.size());
    assertTrue(replies.get(0).get("success").getAsBoolean());
    JsonArray files = replies.get(0).getAsJsonObject("payload").getAsJsonArray("fileList");
    // Three entries in order a.txt, b.bin, sub/: each directory gets a trailing slash and size 0,
    // and sizes are compared as strings.
    assertEquals(3, files.size());
    String[][] expected = {{hdfsData + "a.txt", "f", "5"}, {hdfsData + "b.bin", "f", "5000"}, {hdfsData + "sub/", "d", "0"}};
    for (int i = 0; i < expected.length; i++) {
      JsonObject file = files.get(i).getAsJsonObject();
      assertEquals(expected[i][0], file.get("name").getAsString());
      assertEquals(expected[i][1], file.get("type").getAsString());
      assertEquals(expected[i][2], file.get("size").getAsString());
    }
  }

  @Test(timeout = 60000)
  public void cpCopiesAFileAndAFolderWithProgress() throws Exception {
    tmp.newFolder("one");
    tmp.newFolder("all");
    tmp.newFolder("bare");
    File dst = tmp.newFolder("dst");
    File bare = tmp.newFolder("bareDst");
    File single = new File(tmp.getRoot(), "b.bin");
    // The three requests share one input and get one acknowledgement each; the copies themselves
    // are checked through their progress files.
    List<JsonObject> replies = replies(ConnectorIO.process(new HdfsConnector(),
        cp(hdfsData + "b.bin", single.getPath(), "one") + cp(hdfsData, dst.getPath(), "all")
        + cp(cluster.getURI() + "/data", bare.getPath(), "bare")));

    assertEquals(3, replies.size());
    assertTrue(replies.get(0).get("success").getAsBoolean() && replies.get(1).get("success").getAsBoolean());
    assertEquals(5000, awaitProgress("one").get("totalFileSize").getAsLong());
    assertSameBytes(new File(data, "b.bin"), single);
    JsonObject all = awaitProgress("all");
    // 5 + 5000 = 5005 bytes; the empty sub adds nothing.
    assertEquals(5005, all.get("totalFileSize").getAsLong());
    assertTrue(all.getAsJsonArray("listFileStatus").get(1).getAsJsonObject().getAsJsonPrimitive("fileSize").isNumber());
    assertSameBytes(new File(data, "a.txt"), new File(dst, "a.txt"));
    assertSameBytes(new File(data, "b.bin"), new File(dst, "b.bin"));
    assertFalse(new File(dst, "sub").exists());
    // The bare /data copies the same 5005 bytes of folder contents straight into bareDst, so b.bin
    // lands at bareDst/b.bin.
    assertEquals(5005, awaitProgress("bare").get("totalFileSize").getAsLong());
    assertSameBytes(new File(data, "b.bin"), new File(bare, "b.bin"));
    assertFalse(new File(bare, "data.txt").exists());
  }

  @Test(timeout = 60000)
  public void cpOfAMissingPathAnswersSuccessThenAnError() throws Exception {
    tmp.newFolder("missing");
    ByteArrayOutputStream out = ConnectorIO.process(new HdfsConnector(),
        cp(hdfsData + "nosuch.csv", tmp.getRoot().getPath(), "missing"));
    // The error reply can arrive after process has returned, so the buffer is re-read until two
    // replies appear, bounded by the 60 s timeout.
    while (replies(out).size() < 2) {
      Thread.sleep(100);
    }

    List<JsonObject> replies = replies(out);
    assertTrue(replies.get(0).get("success").getAsBoolean());
    assertFalse(replies.get(1).get("success").getAsBoolean());
    // The error type is the simple class name of the exception.
    assertEquals("FileNotFoundException", replies.get(1).getAsJsonObject("error").get(CommLink.ERROR_TYPE).getAsString());
  }
}
