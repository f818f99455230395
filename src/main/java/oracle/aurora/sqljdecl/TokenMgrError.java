package oracle.aurora.sqljdecl;

/**
 * A Java or SQLJ source holds text that is no token (an open comment, string or
 * character literal).
 */
public class TokenMgrError extends Error
{
  /**
   * An Error rather than a ParseException, so it passes methods that declare only ParseException.
   */
  public TokenMgrError(String message) { super(message); }
}
