package oracle.aurora.rdbms;

/**
 * The current user may not change the object.
 */
public class ModifyPermissionException extends KGEException
{
  /**
   * The no-argument form passes no detail message to KGEException.
   */
  public ModifyPermissionException() { super(); }
  /**
   * s is handed unchanged to KGEException's constructor as its message.
   */
  public ModifyPermissionException(String s) { super(s); }
}
