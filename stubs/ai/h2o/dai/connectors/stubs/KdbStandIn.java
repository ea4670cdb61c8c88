/*
 * kdb+ stand-in for trying and testing the kdb+ connector on a machine with no kdb+ (a licensed
 * binary): a small server speaking kdb+ IPC through the client library's own server side. Each
 * NAME.csv in its folder is table NAME, all columns symbols; it answers `NAME` or
 * `select from NAME` with that table, the empty query with an empty answer, and anything else with
 * a kdb+ error. One connection at a time.
 */
package ai.h2o.dai.connectors.stubs;

import com.kx.c;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KdbStandIn implements Runnable {
  private static final Pattern TABLE_QUERY = Pattern.compile("(?:select\\s+from\\s+)?(\\w+)");

  private final ServerSocket server;
  private final File folder;
  private final String credentials;

  /** credentials is "user:password", or null to let any client in. */
  public KdbStandIn(ServerSocket server, File folder, String credentials) {
    this.server = server;
    this.folder = folder;
    this.credentials = credentials;
  }

  @Override
  public void run() {
    while (!server.isClosed()) {
      c connection = null;
      try {
        connection = new c(server, credentials == null ? null : credentials::equals);
        while (true) {
          Object[] message = connection.readMsg();
          String query = new String((char[]) message[1]).trim();
          if (query.isEmpty()) {
            connection.kr(new char[0]);
            continue;
          }
          c.Flip table = table(query);
          if (table == null) {
            connection.ke(query);
          } else {
            connection.kr(table);
          }
        }
      } catch (Exception closedOrRefused) {
        // the client went away or was refused access: wait for the next one
      } finally {
        try {
          if (connection != null) {
            connection.close();
          }
        } catch (IOException ignored) {
          // already closed
        }
      }
    }
  }

  private c.Flip table(String query) throws IOException {
    Matcher matcher = TABLE_QUERY.matcher(query);
    if (!matcher.matches()) {
      return null;
    }
    File csv = new File(folder, matcher.group(1) + ".csv");
    if (!csv.isFile()) {
      return null;
    }
    List<String> lines = Files.readAllLines(csv.toPath());
    lines.removeIf(String::isEmpty);
    String[] columns = lines.get(0).split(",", -1);
    String[][] values = new String[columns.length][lines.size() - 1];
    for (int row = 1; row < lines.size(); row++) {
      String[] cells = lines.get(row).split(",", -1);
      for (int col = 0; col < columns.length; col++) {
        values[col][row - 1] = cells[col];
      }
    }
    return new c.Flip(columns, values);
  }

  /** Arguments: the port, the folder of tables, and optionally user:password. */
  public static void main(String[] args) throws IOException {
    KdbStandIn standIn = new KdbStandIn(new ServerSocket(Integer.parseInt(args[0])), new File(args[1]),
        args.length > 2 ? args[2] : null);
    System.out.println("kdb+ stand-in on port " + args[0]);
    standIn.run();
  }
}
