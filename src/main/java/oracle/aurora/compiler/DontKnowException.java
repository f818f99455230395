package oracle.aurora.compiler;

/** Thrown by a finder that cannot answer a query, as opposed to answering no.
  */
public class DontKnowException extends Exception {
    /**
     * The message goes unchanged to Exception as its detail message.
     */
    public DontKnowException(String msg) {
	super(msg);
    }
}
