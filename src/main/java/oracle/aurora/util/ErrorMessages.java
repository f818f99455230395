package oracle.aurora.util;

/**
 *
 * WARNING: This class writes on stderr.
 *
 */

public class ErrorMessages extends ErrorFormatter
{

  /**
   * Created lazily by localStrings(), so merely loading the class does not construct the string
   * manager.
   */
  private static LocalStringManagerImpl localStrings;
  
  public static void error(String msg) 
  {
    printMessage(localStrings().getLocalString("utils.error", "ERROR"), msg);
  }
  
  
  public static void error(String msg, Throwable t) 
  {
    printMessage(localStrings().getLocalString("utils.error", "ERROR"), msg);
    t.printStackTrace();
  }
  
  /**
   * fatalError reports an unrecoverable error and exits with the
   * given exit code.
   *
   */
  
  public static void fatalError(String msg, int exit_code) 
  {
    printMessage(localStrings().getLocalString("utils.fatal", "UNRECOVERABLE ERROR"), msg);
    // This ends the JVM, so code after a fatalError call never runs.
    System.exit(exit_code);
  }
  
  /**
   * fatalError prints a stack trace and exits with the given exit
   * code.  It is basically an unrecoverable error handler.
   *
   */
  
  public static void fatalError(String msg, Throwable t, int exit_code) 
  {
    printMessage(localStrings().getLocalString("utils.fatal", "UNRECOVERABLE ERROR"), msg);
    t.printStackTrace();
    System.exit(exit_code);
  }
  
  /**
   * The check and the assignment are not synchronized, so two threads can each create an instance;
   * the later one is kept.
   */
  protected static LocalStringManagerImpl localStrings() {
    if (ErrorMessages.localStrings == null)
      ErrorMessages.localStrings = new LocalStringManagerImpl(ErrorMessages.class);
    return ErrorMessages.localStrings;
  }
  
  public static void message(String msg) 
  {
    // A null type leaves only the prefix, giving "prefix: msg".
    printMessage(null, msg);
  }
  
  public static void setMessagePrefix (String prefix)
  {
    // This changes the shared field, so it affects every later printMessage call made through
    // ErrorFormatter.
    messagePrefix = prefix;
  }
  
  public static void warning(String msg) 
  {
    printMessage(localStrings().getLocalString("utils.warning", "WARNING"), msg);
  }
  
  public static void warning(String msg, Throwable t) 
  {
    printMessage(localStrings().getLocalString("utils.warning", "WARNING"), msg);
    t.printStackTrace();
  }
  
}
