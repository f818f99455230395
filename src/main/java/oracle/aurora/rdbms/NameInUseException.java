package oracle.aurora.rdbms;

/**
 * An object of that name already exists.
 */
public class NameInUseException extends KGEException
{
  /**
   * The no-argument form passes no detail message to KGEException.
   */
  public NameInUseException() { super(); }
  /**
   * s is handed unchanged to KGEException's constructor as its message.
   */
  public NameInUseException(String s) { super(s); }
}
