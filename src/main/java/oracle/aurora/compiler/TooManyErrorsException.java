package oracle.aurora.compiler;

/** Thrown by an ErrorReporter when the error limit is reached, to abort
  * the compilation.
  * @see CountingErrorReporter
  */
public class TooManyErrorsException extends Exception {
    /**
     * No message or cause; the type alone tells the caller to stop.
     */
    public TooManyErrorsException() {
    }
}
