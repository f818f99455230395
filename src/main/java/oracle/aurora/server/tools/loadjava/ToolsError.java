package oracle.aurora.server.tools.loadjava;

/**
 * Unchecked failure that ends a tool run.
 */
public class ToolsError extends RuntimeException {
  /**
   * The message is the whole report; no cause is kept.
   */
  public ToolsError (String s) { super (s); }
}
