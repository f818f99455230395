package oracle.aurora.rdbms;

/**
 * The class exists but the schema asking for it has no execute privilege on it.
 */
public class ExecutePermissionException extends ClassNotFoundException
{
  /**
   * A ClassNotFoundException, so callers catching that also get this one.
   */
  public ExecutePermissionException() { super(); }
  public ExecutePermissionException(String s) { super(s); }
}
