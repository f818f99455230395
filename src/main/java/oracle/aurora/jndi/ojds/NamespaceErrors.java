/*
 * Formats error messages by key from the Messages bundle, which is loaded on first use and kept in
 * a static field.
 */
package oracle.aurora.jndi.ojds;

import java.text.MessageFormat;
import java.util.ResourceBundle;

class NamespaceErrors
{
  private static ResourceBundle   bundle;
  private static final String     messageFile =
  "oracle.aurora.jndi.ojds.Messages";

  static String msg(String key)
  {
    return msg(key, new Object[0]);
  }

  static String msg(String key, Object[] args)
  {
    // If loading fails, bundle stays null, so the next call tries again.
    if (bundle == null)
    {
      try {
        bundle = ResourceBundle.getBundle(messageFile);
      } 
      catch (Exception e) {
        return "Message file '" +messageFile+ "' is missing.";
      }
    }
    
    try {
      return MessageFormat.format(bundle.getString(key), args);
    }
    catch (Exception e) {
      // A missing key or a bad pattern gives a fallback naming the key, followed by each argument.
      String msg = "Message [" +key+ "] not found in '" 
        +messageFile+ "':";
      for (int i=0; i<args.length; i++) msg += (" " + args[i]);
      return msg;
    }
  }

  static String msg(String key, Object val1)
  {
    // A null value is dropped rather than formatted, so {0} stays in the text unfilled.
    return
      val1 == null
        ? msg(key, new Object[0])
        : msg(key, new Object[] { val1 });
  }
}
