package ai.h2o.dai.connectors;

public class KdbConnector extends AbstractConnector {

  @Override
  Agent createAgent(CommLink commLink) {
    return new KdbAgent(commLink);
  }

  public static void main(String[] args) {
    // Runs the stdin command loop with a fresh KdbAgent for each request.
    new KdbConnector().process();
  }
}
