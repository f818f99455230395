package oracle.aurora.vm;

/**
 * A failure reported by the environment the VM runs in (e.g. the database kernel).
 */
public class EnvironmentException extends RuntimeException {
    /**
     * Unchecked, so methods need not declare it.
     */
    public EnvironmentException() { super(); }
    public EnvironmentException(String s) { super(s); }
}
