/*
 * Checked tool failure with an optional cause, which asException stores as an Exception so
 * getChain can hand it back.
 */
package oracle.aurora.server.tools.loadjava;

/**
 * Checked failure of a tool run; keeps the exception that caused it.
 */
public class ToolsException extends Exception {
  private Exception chain;

  public ToolsException (String msg) { super (msg); }

  public ToolsException (String msg, Throwable chain) {
    super (msg);
    this.chain = asException(chain);
  }

  public ToolsException (Throwable chain) {
    super (chain.toString());
    this.chain = asException(chain);
  }

  static Exception asException (Throwable t) {
    // A null cause stays null, and an Error or other Throwable that is no Exception is wrapped in
    // a new Exception.
    return (t == null || t instanceof Exception) ? (Exception) t : new Exception(t);
  }

  public Exception getChain () { return chain; }
}
