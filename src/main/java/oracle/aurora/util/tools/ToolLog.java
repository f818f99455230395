package oracle.aurora.util.tools;

import java.io.PrintWriter;
import java.sql.SQLException;

import oracle.aurora.util.IndentPrintWriter;

/**
   Class for logging information for a tool.
*/
public class ToolLog {
    /*
       Verbosity level: unconditional
    */
    public final static int UNCOND = 0;

    /*
       Verbosity level: fatal error
    */
    public final static int FATAL  = 1;

    /**
       Verbosity level: error
    */
    public final static int ERR = 2;

    /**
       Verbosity level: warning
    */
    public final static int WARN   = 3;

    /**
       Verbosity level: info
    */
    public final static int INFO   = 4;

    /**
       Verbosity level: debug messages
    */
    public final static int DEBUG  = 5;


    /**
       Options for logging
    */
    private ToolLogOptions opts;

    /**
       Start time for reporting elapsed time
    */
    private long startTime;

    /**
       Last time
    */
    private long lastTime;

    /**
       Maximum log level to report
    */
    private int maxLevel = WARN;

    /**
       Construct with default log options
    */
    public ToolLog() {
        this(new ToolLogOptions());
    }

    /**
       Construct a log

       @param opts options to use for reporting information
     */
    public ToolLog(ToolLogOptions opts) {
        this.opts = opts;
        // Debug takes precedence over verbose; if neither is set, output is limited to WARN and
        // more severe messages.
        if (opts.getDebug()) {
            maxLevel = DEBUG;
        } else if (opts.getVerbose()) {
            maxLevel = INFO;
        }
    }

    /**
       Get options for this object
       @return current ToolLogOptions
     */
    public ToolLogOptions getOpts() {
        return this.opts;
    }

    /**
       Get where messages are sent

       @return current writer
     */
    public IndentPrintWriter getWriter() {
        return opts.getWriter();
    }


    /**
       Output a string message at the given level

       @param level level of the message
       @param msg message to output
     */
    public void println(int level, String msg) {
        if (level <= this.maxLevel) {
            println(msg);
        }
    }

    /**
       Output a string message

       @param msg message to output
     */
    void println(String msg) {
        String tMsg = null;
        if (getOpts().getBoolean("-time")) {
            // The clock starts at the first timed message, so elapsed times are measured from
            // then, not from construction.
            if (this.startTime == 0) {
                this.startTime = System.currentTimeMillis();
            }
            long t = System.currentTimeMillis() - this.startTime;
            // Shows time since the previous timed message and total time since the start: at
            // t=2500 with lastTime=1000 it prints "[1.5 sec, 2.5 sec]".
            tMsg = "[" + (t-this.lastTime)/1000.0
                + " sec, " + t/1000.0 + " sec] " + msg;
            this.lastTime = t;
        }
        if (tMsg != null) {
            // The timing prefix is pushed onto the writer for this one line, and the finally block
            // always pops it, even if printing throws.
            getWriter().prePush(tMsg);
        }
        try {
            // The writer prints the plain message; the timing text reaches the output only through
            // the prefix pushed above.
            getWriter().println(msg);
            getWriter().flush();
        } finally {
            if (tMsg != null) {
                getWriter().pop();
            }
        }
    }

    /**
       Output a message (shorthand for println(INFO))

       @param m message to output
     */
    public void msg(String m) {
        println(INFO, m);
    }

    /**
       Output a warning message (shorthand for println(WARN))

       @param m message to output
     */
    public void warn(String m) {
        println(WARN, m);
    }

    /**
       Output a warning message for an exception.

       @param ex exception to print
       @param when message describing when the exception
       took place
     */
    public void warn(Exception ex, String when) {
        err(WARN, ex, when);
    }

   /**
       Output an error message

       @param m message to output
     */
    public void err(String m) {
        println(ERR, m);
    }

  /**
       Output a fatal error message

       @param m message to output
     */
    public void failErr(String m) {
        println(FATAL, m);
    }

    /**
       Output an error message for an exception.

       @param ex exception to print
       @param what message describing when the exception
       took place
     */
    public void err(Exception ex, String what) {
        err(ERR, ex, what);
    }

    /**
       Output an error message for an exception.

       @param level verbosity level to output
       @param ex exception to print
       @param what message describing when the exception
       took place
     */
    void err(int level, Exception ex, String what) {
        // These aborts happen only when "-sqlaborts" is set; otherwise interrupts and lost
        // connections are logged like any other error.
        if (ex instanceof SQLException && getOpts().getBoolean("-sqlaborts")) {
            SQLException sex = (SQLException)ex;
            if (Jdbc.isUserInterrupt(sex)) {
                throw new AbortException(sex, "interrupted by user");
            } else if (Jdbc.isLostConnection(sex)) {
                throw new AbortException(sex, "lost connection");
            }
        }

        // The description bypasses the level filter, so it prints even when the exception line
        // below is filtered out.
        println(what);
        println(level, "Exception " + ex.toString());
        // Stack traces need both the "-debug" option and a DEBUG max level.
        if (getOpts().getBoolean("-debug") && maxLevel >= DEBUG) {
            Throwable exForTrace = ex;
            if (ex instanceof ToolException
                && ((ToolException)ex).getChain() != null) {
                // When an exception wraps another, the wrapped one's trace is printed, since it
                // shows the original failure site.
                exForTrace = ((ToolException)ex).getChain();
            } else if (ex instanceof ToolError
                     && ((ToolError)ex).getChain() != null) {
                exForTrace = ((ToolError)ex).getChain();
            }
            exForTrace.printStackTrace(getWriter());
        }
        getWriter().flush();
    }

    /**
       Set the writer to be used for output

       @param output writer to send output to
     */
    public void setWriter(PrintWriter output) {
        getOpts().setOut(output);
    }
}
