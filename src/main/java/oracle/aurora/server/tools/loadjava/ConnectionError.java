package oracle.aurora.server.tools.loadjava;

/**
 * The database connection is lost or cannot be opened; ends the run.
 */
public class ConnectionError extends ToolsError {
  /**
   * s is handed unchanged to ToolsError as the message.
   */
  public ConnectionError (String s) { super (s); }
}
