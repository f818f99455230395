package oracle.aurora.util.tools;

/**
   Thrown to abort a tool's run after a failure it cannot go on from
   (a lost connection, a user interrupt).
*/
public class AbortException extends ToolError {
    public AbortException(Throwable cause, String msg) {
        // This constructor takes the cause first, while ToolError takes the message first.
        super(msg, cause);
    }
}
