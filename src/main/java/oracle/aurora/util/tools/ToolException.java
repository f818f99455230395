package oracle.aurora.util.tools;

import javax.naming.NamingException;

/**
   Checked exception of the tools. It may carry the exception that caused it
   (its "chain"), which is reported by getChain rather than by getCause.
*/
public class ToolException extends NamingException {
    /**
     * Not set as the NamingException root cause, so getRootCause and getCause do not report it;
     * only getChain does.
     */
    private Exception chain;

    public ToolException(String msg) {
        super(msg);
    }

    /**
       The message is empty; the wrapped exception tells what happened.
    */
    public ToolException(Throwable chain) {
        this("", chain);
    }

    public ToolException(String msg, Throwable chain) {
        super(msg);
        // Throwables that are not Exceptions, such as Errors, are wrapped in a new Exception. A
        // null chain stays null.
        this.chain = (chain instanceof Exception || chain == null)
            ? (Exception)chain : new Exception(chain);
    }

    /**
       @return the exception this one wraps, or null
    */
    public Exception getChain() {
        return chain;
    }
}
