package oracle.aurora.rdbms;

/**
 * The schema object is no longer of the type the handle was made for.
 */
public class ObjectTypeChangedException extends KGEException
{
  /**
   * The no-argument form passes no detail message to KGEException.
   */
  public ObjectTypeChangedException() { super(); }
  /**
   * s is handed unchanged to KGEException's constructor as its message.
   */
  public ObjectTypeChangedException(String s) { super(s); }
}
