package oracle.aurora.util;

/**
 * Thrown when several applicable methods are maximally specific and
 * none of them is more specific than the others.
 */
public class NoUnambiguousMethodException extends Exception {
    public NoUnambiguousMethodException(String msg) {
        // The message names the call and two conflicting methods.
        super(msg);
    }
}
