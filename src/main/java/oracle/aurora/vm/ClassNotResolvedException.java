package oracle.aurora.vm;

/**
 * The class exists but could not be resolved, so it was not loaded.
 */
public class ClassNotResolvedException extends ClassNotFoundException {
    /**
     * Extends ClassNotFoundException, so handlers for that exception also catch this.
     */
    public ClassNotResolvedException() { super(); }
    public ClassNotResolvedException(String s) { super(s); }
}
