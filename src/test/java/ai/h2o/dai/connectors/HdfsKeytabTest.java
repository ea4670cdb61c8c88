/*
 * Checks keytab login for ls: one principal is created in a MiniKdc and written to a keytab, and
 * core-site.xml switches Hadoop to Kerberos. Two requests then use that keytab, one as the
 * principal that is in it and one as a principal that is not. Only the first must succeed.
 */
package ai.h2o.dai.connectors;

import static ai.h2o.dai.connectors.ConnectorIO.replies;
import static ai.h2o.dai.connectors.ConnectorIO.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.hadoop.minikdc.MiniKdc;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Keytab login against a MiniKdc; it runs in a JVM of its own, since the login is process-wide. */
public class HdfsKeytabTest {
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 60000)
  public void keytabLoginListsAndAPrincipalNotInTheKeytabIsRefused() throws Exception {
    // MiniKdc runs with its default configuration and works in a folder under the temp folder.
    MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), tmp.newFolder("kdc"));
    kdc.start();
    try {
      File keytab = tmp.newFile("alice.keytab");
      // Only alice's keys go into the keytab; bob is never created.
      kdc.createPrincipal(keytab, "alice");
      File coreSite = tmp.newFile("core-site.xml");
      Files.write(coreSite.toPath(), ("<configuration><property><name>hadoop.security.authentication</name>"
          + "<value>kerberos</value></property></configuration>").getBytes());
      File listed = tmp.newFolder("listed");
      Files.write(new File(listed, "a.txt").toPath(), "hello".getBytes());
      StringBuilder input = new StringBuilder();
      for (String user : new String[] {"alice", "bob"}) {
        // Both requests name the same keytab. srcPath is the listed folder's file: URI with "a"
        // appended, and alice's reply must list exactly one entry.
        input.append(request("command", "ls", "authType", "keytab", "coreSiteXmlPath", coreSite.getPath(),
            "keyTabPath", keytab.getPath(), "appUser", user + "@" + kdc.getRealm(), "srcPath", listed.toURI() + "a"));
      }
      List<JsonObject> replies = replies(ConnectorIO.process(new HdfsConnector(), input.toString()));

      assertEquals(2, replies.size());
      assertTrue(replies.get(0).get("success").getAsBoolean());
      assertEquals(1, replies.get(0).getAsJsonObject("payload").getAsJsonArray("fileList").size());
      assertFalse(replies.get(1).get("success").getAsBoolean());
    } finally {
      // Stopped in finally, so a failed assertion does not leave the KDC running.
      kdc.stop();
    }
  }
}
