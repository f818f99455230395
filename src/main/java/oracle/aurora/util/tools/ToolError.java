package oracle.aurora.util.tools;

/**
   Unchecked error of the tools: it stops the run. It may carry the
   exception that caused it (its "chain").
*/
public class ToolError extends RuntimeException {
    /**
     * Not passed to RuntimeException as its cause, so getCause returns null; only getChain reports
     * it.
     */
    private Throwable chain;

    public ToolError(String msg) {
        super(msg);
    }

    public ToolError(String msg, Throwable chain) {
        super(msg);
        this.chain = chain;
    }

    /**
       @return the exception this one wraps, or null
    */
    public Throwable getChain() {
        return chain;
    }
}
