/*
 * Builds messages of the form "prefix type: msg" and prints them to standard error, ending each
 * with the platform line separator.
 */
package oracle.aurora.util;

public class ErrorFormatter
{
  // shared buffer used by formatMessage()
  private static StringBuffer sb = new StringBuffer();
  // The printMessage() methods append a line separator automatically
  private static String lineSep = System.getProperty("line.separator");
  // Can be changed via setMessagePrefix()
  protected static String messagePrefix = "AuroraServer";
  
  /**
   * Synchronized because every call reuses the one static buffer. For example, ("AuroraServer",
   * "WARNING", "x") gives "AuroraServer WARNING: x", and (null, null, "x") gives just "x".
   */
  public static synchronized String formatMessage (String prefix, String type, String msg)
    {
    sb.setLength(0);
    if (prefix != null)
      {
      sb.append(prefix);
      if (type != null)
        sb.append(" ");
      }
    if (type != null)
      sb.append(type);
    if (prefix != null || type != null)
      sb.append(": ");
    sb.append(msg);
    return sb.toString();
  }
  
  public static void printMessage (String msg) 
  {
    System.err.print(msg + lineSep);
  }
  
  public static void printMessage (String type, String msg)
  {
    System.err.print(formatMessage(messagePrefix, type, msg) + lineSep);
  }
}
