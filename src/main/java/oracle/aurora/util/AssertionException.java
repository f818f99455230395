package oracle.aurora.util;

/**
 * Thrown when an Assertion fails.
 */
public class AssertionException extends RuntimeException {
    /**
     * Unchecked, so callers of an assertion need not declare it.
     */
    public AssertionException(String msg) {
        super(msg);
    }
}
