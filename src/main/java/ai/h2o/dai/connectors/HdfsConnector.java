/*
 * Starts the HDFS connector: main runs the shared stdin loop, which builds a fresh HdfsAgent for
 * each request line, and Auth turns the request's authType text into the login mode HdfsAgent
 * uses.
 */
package ai.h2o.dai.connectors;

public class HdfsConnector extends AbstractConnector {

  public enum Auth {
    PRINCIPAL,
    KEYTAB,
    KEYTAB_WITH_IMPERSONATION,
    NOAUTH;
    public static Auth getFileSystemType(String argAuthType) {
      Auth authType = null;
      // Matching ignores case, e.g. "KeyTab" gives KEYTAB; unrecognised text falls back to NOAUTH,
      // and null throws here.
      switch (argAuthType.toLowerCase()) {
        case "principal":
          authType = PRINCIPAL;
          break;
        case "keytab":
          authType = KEYTAB;
          break;
        case "keytabimpersonation":
          authType = KEYTAB_WITH_IMPERSONATION;
          break;
        case "noauth":
          authType = NOAUTH;
          break;
        default:
          authType = NOAUTH;
          break;
      }
      return authType;
    }
  }

  @Override
  Agent createAgent(CommLink commLink) {
    return new HdfsAgent(commLink);
  }

  public static void main(String[] args) {
    new HdfsConnector().process();
  }
}
