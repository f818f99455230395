/*
 * Writes tool messages to one PrintWriter and keeps error and warning counts plus a
 * connection-failure flag. Verbose messages print only when enabled, and optional time prefixes
 * show the seconds since the previous line and since the first line. SQL exceptions are sorted by
 * ORA code into interruption, connection failure, warning or error before they are counted.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DecimalFormat;

class ToolLog {
  private PrintWriter writer;
  private boolean verbose;
  private boolean debug;

  private boolean addTime;
  private long startTime;
  private long lastTime;

  int errorCount;
  int warningCount;
        boolean connectionFailure;

  public ToolLog (PrintWriter writer, boolean verbose, boolean debug) {
    this.writer = writer;
    this.verbose = verbose;
    this.debug = debug;
  }

  public ToolLog (PrintStream w, boolean verbose, boolean debug) {
    this (new PrintWriter (w, true), verbose, debug);
  }

 public ToolLog (OutputStream w, boolean verbose, boolean debug) {
   this (new PrintWriter (w, true), verbose, debug);
  }

  public void setTime (boolean time) { addTime = time; }

  /**
   * startTime is fixed by the first timed line; lines at 0, 1500 and 4000 ms after it get [0.0
   * sec, 0.0 sec], [1.5 sec, 1.5 sec] and [2.5 sec, 4.0 sec].
   */
  private void println (String m) {
    if (addTime) {
      if (startTime == 0) { startTime = System.currentTimeMillis(); }
      long nowTime = System.currentTimeMillis() - startTime;
      double dt1 = (double)(nowTime - lastTime) / 1000.0;
      double dt2 = (double)nowTime / 1000.0;
      m = "[" + dt1 + " sec, " + dt2 + " sec] " + m;
      lastTime = nowTime;
    }
    writer.println (m);
    writer.flush();
  }

  public void msg (String m) { if (verbose) { println (m); } }
  public void warn (String m) { println ("Warning: " + m); }
  public void warn (Exception e, String m) { err (e, m, true); }

  public void err (String m) {
    // A message containing ORA-29552 counts as a warning and any other as an error, yet it prints
    // with no prefix either way.
    if (checkCode(m,29552)) {
      warningCount++;
    } else {
      errorCount++;
    }
    println (m);
  }

  public void err (Exception e, String m) { err (e, m, false); }

  public void err (Exception e, String m, boolean warning) {
    if (e instanceof SQLException) {
      SQLException xe = (SQLException)e;
      // Code 1013 anywhere in the chain aborts with a ConnectionError instead of logging; 3113,
      // 3114 or a code of 0 set the connection-failure flag but are still logged and counted;
      // 29552 turns the entry into a warning.
      if (checkCode(xe,1013)) {
        throw new ConnectionError("interrupted by user");
      } else if (checkCode(xe,3113) 
          || checkCode(xe,3114) 
          || xe.getErrorCode() == 0) {
        connectionFailure = true;
      } else 
          if (checkCode(xe,29552)) {
        warning = true;
      }
    }

    String wem = (warning ? "Warning" : "Error");
    println (wem + " while " + m);
    // A SQL error with a nonzero code prints its message; anything else prints toString, which
    // includes the class name.
    if (e instanceof SQLException && ((SQLException)e).getErrorCode() != 0) {
      println ("    " + e.getMessage());
    } else {
      println ("    Exception " + e.toString());
    }
    if (debug) {
      Exception e1 = e;
      // In debug mode, a ToolsException's chained cause has its trace printed in place of the
      // wrapper's when there is one.
      if (e instanceof ToolsException) {
        Throwable t = ((ToolsException)e).getChain();
        if (t != null) e1 = (Exception)t;
      }
      e1.printStackTrace (writer);
    }
    if (!warning) { errorCount++; } else { warningCount++; }
    writer.flush();
  }

  public boolean checkCode(SQLException x, int code) {
    boolean s = false;
    SQLException pre = x;
    int c = 0;
    // Walks the getNextException chain, matching the numeric code or the ORA text of each message,
    // and stops at 100 links so a looping chain cannot hang.
    while (x != null && !s && c < 100) {
      s = (x.getErrorCode() == code 
           || checkCode(x.getMessage(),code) ) ;
      c++;
      x = x.getNextException();
    }
    if (c > 100) {
      System.out.println("loop in SQLException next chain");
      int i = 0;
      x = pre;
      while (i < 100 && x != null) {
        System.out.println("    " + x);
        x = x.getNextException();
        i++;
      }
    }
    return s;
  }

  public boolean checkCode(String s, int code) {
    // The code is zero-padded to five digits, e.g. 1013 becomes ORA-01013, and matched anywhere in
    // the text; null never matches.
    String pattern = "ORA-" + new DecimalFormat("00000").format(code);
    boolean t = s!=null && s.indexOf(pattern)>=0;
    return t;
  }

  public int getErrorCount() { return errorCount; }
  public int getWarningCount() { return warningCount; }
  public boolean   getConnectionFailure()        { return connectionFailure; }
  public void      setConnectionFailure(boolean cf) 
                       { connectionFailure = cf; }
}
