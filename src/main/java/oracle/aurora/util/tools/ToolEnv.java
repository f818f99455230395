package oracle.aurora.util.tools;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.text.DecimalFormat;

/**
   Class for providing a context for tools to execute in.  This
   class currently provides output handling to a specific writer.
*/

public class ToolEnv {
    /**
       Writer for output
    */
    private PrintWriter writer;

    /**
       Verbosity level: always print
    */
    public final static int ALWAYS = 0;

    /**
       Verbosity level: error
    */
    public final static int ERROR  = 1;

    /**
       Verbosity level: warning
    */
    public final static int WARN   = 2;

    /**
       Verbosity level: info
    */
    public final static int INFO   = 3;

    /**
       Verbosity level: debug messages
    */
    public final static int DEBUG  = 4;

    /**
       Maximum verbosity message level
    */
    public final static int MAX_LEVEL = DEBUG;


    /**
       Set when a lost connection has been detected
    */
    boolean connectionFailure = false;

    /**
       Verbosity level of this environment
    */
    private int verbose = WARN;

    /**
       Count of messages by verbosity level
    */
    private int[] count = new int[MAX_LEVEL+1];

    /**
       Construct an output environment for a given writer

       @param writer where output will be sent
       @param verbose verbosity bias (higher values ==> more output)
     */
    public ToolEnv(PrintWriter writer, int verbose) {
        this.writer = writer;
        this.verbose = verbose;
    }

    /**
       Construct an output environment for a given writer

       @param writer where output will be sent
     */
    public ToolEnv(PrintWriter writer) {
        this(writer, WARN);
    }

    /**
       Construct an output environment for a given writer

       @param writer where output will be sent
       @param verbose verbosity bias (higher values ==> more output)
     */
    public ToolEnv(Writer writer, int verbose) {
        this(new PrintWriter(writer, true), verbose);
    }

    /**
       Construct an output environment for a given writer

       @param writer where output will be sent
     */
    public ToolEnv(Writer writer) {
        this(writer, WARN);
    }

    /**
       Construct an output environment for a given OutputStream

       @param output where output will be sent
       @param verbose verbosity bias (higher values ==> more output)
     */
    public ToolEnv(OutputStream output, int verbose) {
        this(new PrintWriter(output, true), verbose);
    }
    /**
       Construct an output environment for a given OutputStream

       @param output where output will be sent
     */
    public ToolEnv(OutputStream output) {
        this(output, WARN);
    }

    /**
       Output a string message.  The message is filtered according to
       the verbosity of the object and the verbosity of the
       message's importance level.

       @param m message to output
       @param level verbosity (according to ERROR, WARN, etc.) of the message
     */
    public void out(String m, int level) {
        // Lower numbers are more important: a message prints when its level is at or below the
        // verbosity, so ALWAYS (0) prints at any setting of zero or more.
        if (level <= verbose) {
            writer.println(m);
        }
    }

    /**
       Update the count of messages at a given importance level

       @param level importance level of the message
     */
    public void countAs(int level) {
        // The level must be between 0 and MAX_LEVEL, or the array access throws.
        count[level]++;
    }

    /**
       Output a message (shorthand for out(m, INFO))

       @param m message to output
     */
    public void msg(String m) {
        out(m, INFO);
    }

    /**
       Output an error message (shorthand for out(m, ERROR) and countAs(ERROR))

       @param m message to output
     */
    public void err(String m) {
        out(m, ERROR);
        countAs(ERROR);
    }

    /**
       Output a warning message (shorthand for out(m, WARN) and countAs(WARN))

       @param m message to output
     */
    public void warn(String m) {
        out(m, WARN);
        countAs(WARN);
    }

    /**
       Output an exception message along with a text description of what
       is going on that reveals the error.

       @param ex exception that occurred
       @param what a short description of what was going on that caused the exception.
     */
    public void err(Exception ex, String what) {
        int level = ERROR;
        if (ex instanceof SQLException) {
            SQLException sex = (SQLException)ex;
            // Code 1013 turns into a ToolError, which stops the run instead of just counting an
            // error.
            if (checkCode(sex, 1013)) {
                throw new ToolError("interrupted by user");
            } else if (checkCode(sex,  3113) || checkCode(sex, 3114) || sex.getErrorCode() == 0) {
                connectionFailure = true;
            } else if (checkCode(sex, 29552)) {
                // warning
                level = WARN;
            }
        }

        String tag = ((level == WARN) ? "Warning" : "Error");
        out(tag + " while " + what, level);
        // SQL errors with a code print only their message; other exceptions print their full
        // toString.
        if (ex instanceof SQLException && ((SQLException)ex).getErrorCode() != 0) {
            out("    " + ex.getMessage(), level);
        } else {
            out("    Exception " + ex.toString(), level);
        }
        countAs(level);
        if (verbose >= DEBUG) {
            Exception exForTrace = ex;
            // When a ToolException wraps another exception, the wrapped one's stack trace is
            // printed, since it shows the original failure site.
            if (ex instanceof ToolException
                && ((ToolException)ex).getChain() != null) {
                exForTrace = ((ToolException)ex).getChain();
            }
            exForTrace.printStackTrace(writer);
        }
    }

    /**
       Output an error message for an exception (shorthand for err(ex, "unknown activity")

       @param ex exception that occurred
     */
    public void err(Exception ex) {
        err(ex, "unknown activity");
    }

    /**
       Check if a SQLException contains a code.

       @param ex exception with potential code
       @param code code to check for
       @return true if <i>code</I> is in <I>ex</I>'s chain
    */
    public boolean checkCode(SQLException ex, int code) {
        boolean result = false;
        boolean found = false;
        // The whole getNextException chain is searched, matching either the numeric code or the
        // "ORA-" text in each message.
        for (SQLException e = ex; (e != null) && !found; e = e.getNextException()) {
            found = (e.getErrorCode() == code) || checkCode(e.getMessage(), code);
        }
        return found;
    }

    /**
       Check if a message contains an ORA- error code.

       @param msg message with potential code
       @param code code to check for
       @return true if <i>code</I> is in <I>msg</I>
    */
    public boolean checkCode(String msg, int code) {
        // The code is zero-padded to five digits, so 1013 is searched for as "ORA-01013".
        DecimalFormat df = new DecimalFormat("00000");
        String pat = "ORA-" + df.format(code);
        return ((msg != null) && (msg.indexOf(pat) >= 0));
    }

    /**
       Get count of error messages so far.
       @return count of error messages so far
     */
    public int getErrorCount() {
        return count[ERROR];
    }

    /**
       Get count of warning messages so far.
       @return count of warning messages so far
     */
    public int getWarningCount() {
        return count[WARN];
    }
}
