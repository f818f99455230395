package oracle.aurora.util;

import java.io.PrintStream;
import java.security.PrivilegedAction;

  /** This action redirects System.out and System.err to the given streams.
    */

public class RedirectIO implements PrivilegedAction {

  private final PrintStream out;
  private final PrintStream err;

  public RedirectIO(PrintStream out, PrintStream err) {
    this.out = out;
    this.err = err;
  }

  /**
   * Replaces the process-wide streams; meant to run through AccessController.doPrivileged.
   */
  public Object run() {
    System.setOut(out);
    System.setErr(err);
    return null;
  }
}
