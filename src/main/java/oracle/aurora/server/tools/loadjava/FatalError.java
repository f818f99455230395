package oracle.aurora.server.tools.loadjava;

/**
 * The run was cancelled; ends the run.
 */
public class FatalError extends ToolsError {
  /**
   * s is handed unchanged to ToolsError as the message.
   */
  public FatalError (String s) { super (s); }
}
