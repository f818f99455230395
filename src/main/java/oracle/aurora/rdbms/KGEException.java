package oracle.aurora.rdbms;

import oracle.aurora.vm.EnvironmentException;

/**
 * An error signalled by the database kernel while working on a schema object.
 */
public class KGEException extends EnvironmentException
{
  /**
   * Kept here so amendMessageAndRethrow can extend it; the superclass message stays as first
   * given.
   */
  private String message;

  public KGEException() { super(); }

  public KGEException(String s)
  {
    super(s);
    message = s;
  }

  public String getMessage() { return message; }

  /**
   * Adds where the error was met to its message and throws it again.
   */
  public void amendMessageAndRethrow(String where)
  {
    // e.g. message "E1" and where "h.drop" give "E1 in h.drop"; with no message, just "h.drop".
    message = (message == null) ? where : message + " in " + where;
    // Never returns normally, so code after a call runs only when nothing was thrown.
    throw this;
  }
}
