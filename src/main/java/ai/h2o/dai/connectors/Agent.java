package ai.h2o.dai.connectors;

import java.io.IOException;
import java.util.HashMap;

/**
 * Interface for implementers to support action commands
 */
public interface Agent {
  /**
   * Must write its reply through CommLink; params holds the whole request, including "command".
   */
  void execute(String command, HashMap<String, String> params) throws IOException;
}
