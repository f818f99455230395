package oracle.aurora.rdbms;

/**
 * Creating the object would replace an existing one, which was not allowed.
 */
public class WouldReplaceException extends KGEException
{
  public WouldReplaceException() { super(); }
  public WouldReplaceException(String s) { super(s); }
}
