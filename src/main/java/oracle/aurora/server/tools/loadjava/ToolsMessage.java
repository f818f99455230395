/*
 * A ToolsError subtype built from a message string alone.
 */
package oracle.aurora.server.tools.loadjava;

public class ToolsMessage extends ToolsError {
  public ToolsMessage (String s) { super (s); }
}
