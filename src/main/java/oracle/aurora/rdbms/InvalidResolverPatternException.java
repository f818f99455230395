package oracle.aurora.rdbms;

/**
 * A resolver spec or term that does not follow the "(pattern schema)..." form.
 */
public class InvalidResolverPatternException extends Exception
{
  /**
   * Checked, so callers that parse resolver patterns must handle or declare it.
   */
  public InvalidResolverPatternException() { super(); }
  public InvalidResolverPatternException(String s) { super(s); }
}
