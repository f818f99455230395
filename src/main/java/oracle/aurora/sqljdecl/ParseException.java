package oracle.aurora.sqljdecl;

/**
 * The declarations of a Java or SQLJ source could not be read.
 */
public class ParseException extends Exception
{
  /**
   * SqljDecl builds the message with the file name and line in front.
   */
  public ParseException(String message) { super(message); }
}
