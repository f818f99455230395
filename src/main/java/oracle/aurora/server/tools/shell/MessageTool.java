package oracle.aurora.server.tools.shell;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.aurora.util.tools.ToolException;

/*
 * This class provides Tools as well as the internal shell commands
 * with methods for getting the message bundle for the tool and use
 * the contents of the bundle to support the shell's header help and
 * usage commands.  The bundle has this form:
 *
 *    static final Object[][] contents =
 *      {
 *        { <classname>.version,     <short string> },
 *        { <classname>.usage,       <short info>   },
 *        { <classname>.help,        <long info>    },
 *        { <classname>.description, <long string>  },
 *      };
 *
 * where <classname> is the tool's fully qualified classname.  The
 * bundle itself is by default named "Message" in the package of
 * the tool, falling back to the shell's default bundle.
 *
 * The version, usage, help and description methods are used to
 * define the contents shown on the tool.
 *
 * The messages returned by tool can be standard messages used
 * by more than one tool, or can include embedded substitution
 * variables.  As such, they are keyed by names that are either
 * the fully qualified names of the tool (such as with version,
 * usage, etc.) or another name to be used directly by the caller.
 */
public class MessageTool
{
  // -------------------------------------------------------------------------
  // bundle stuff

  private ResourceBundle bundle;

  /**
   * Simple name of the bundle looked up in each tool's own package.
   */
  public static final String LOCAL_BUNDLE_NAME = "Message";

  /**
   * Fallback used when a tool's package has no bundle of its own; it names the Message class of
   * this package.
   */
  public static final String DEFAULT_MESSAGE_BUNDLE =
    "oracle.aurora.server.tools.shell." + LOCAL_BUNDLE_NAME;

  /**
   * Static, so loaded bundles are shared by every tool instance for the life of the class; entries
   * are never removed.
   */
  private static final Hashtable toolsBundles = new Hashtable();

  /**
   * Return a description of what the program does.
   *
   */

  public String description() throws ToolException {
      // Key is the runtime class name, so a subclass looks up its own entry, not MessageTool's.
      return msg(this.getClass().getName() + ".description");
  }

  protected void error(String message) throws ToolException
  {
    throw new ToolException(message);
  }


  protected String getMessage(String key)
       {

          // msg turns a missing key into diagnostic text, so this catch is reached only when
          // neither the tool bundle nor the default bundle can be loaded.
          try {
             return msg(key, null);
          } catch (ToolException e) {
               System.out.println(e.getMessage());
          }

          return "No Message Found";

      }

protected String getMessage1(String key, String info)
       {
          Object[] args = new Object[1];
          // A null argument is shown as the text "null" in the message.
          args[0]= (info == null ? "null" : info);

          try {
             return msg(key, args);
          } catch (ToolException e) {
               System.out.println(e.getMessage());
          }

          return "No Message Found";

      }

protected String getMessage2(String key, String info, String info2)
       {
          Object[] args = new Object[2];
          args[0]= (info == null ? "null" : info);
          args[1]= (info2 == null ? "null" : info2);

          try {
             return msg(key, args);
          } catch (ToolException e) {
               System.out.println(e.getMessage());
          }

          return "No Message Found";

      }

 protected String getMessage3(String key, String info, String info2, String info3)
       {
          Object[] args = new Object[3];
          args[0]= (info == null ? "null" : info);
          args[1]= (info2 == null ? "null" : info2);
          args[2]= (info3 == null ? "null" : info3);

          try {
             return msg(key, args);
          } catch (ToolException e) {
               System.out.println(e.getMessage());
          }

          return "No Message Found";

      }


  protected void fail0(String key)
  throws ToolException
    {
    // Passing null args still runs the pattern through MessageFormat, so quotes in the text are
    // processed and placeholders stay as written, e.g. "{0}".
    String message = msg (key, null);
    throw new ToolException (message);
  }

  protected void fail1(String key, String info)
  throws ToolException
    {
    Object[] args = new Object[1];
    // Null is replaced by the text "null" before formatting, the same as in getMessage1.
    args[0] = (info == null ? "null" : info);
    String message = msg (key, args);
    throw new ToolException (message);
  }

  protected void fail2(String key, String info, String info2)
  throws ToolException
    {
    Object[] args = new Object[2];
    args[0] = (info == null ? "null" : info);
    args[1] = (info2 == null ? "null" : info2);
    String message = msg (key, args);
    throw new ToolException (message);
  }

  protected void fail3(String key, String info, String info2, String info3)
  throws ToolException
    {
    Object[] args = new Object[3];
    args[0] = (info == null ? "null" : info);
    args[1] = (info2 == null ? "null" : info2);
    args[2] = (info3 == null ? "null" : info3);
    String message = msg (key, args);
    throw new ToolException (message);
  }

  /**
   * Returns the local message bundle for this tool.  It
   * will have a default name based on the classname of
   * the particular tool.  This can be overridden.
   *
   */

  protected ResourceBundle getBundle()
  throws ToolException {
    // Loaded once per instance; any failure on the tool's own bundle, not only a missing one,
    // falls back to the default bundle.
    if(bundle == null) {
          try {
              bundle = getBundle(getBundleName());
          } catch(Exception e1) {
              try {
	            bundle = getBundle(MessageTool.DEFAULT_MESSAGE_BUNDLE);
              } catch(Exception e) {
      	      // Only reached when both lookups fail; callers then get a ToolException instead of a
      	      // message.
      	      throw new ToolException("Tools default bundle '"
     	        + MessageTool.DEFAULT_MESSAGE_BUNDLE + "' is missing.");
              }
	    }
    }
    return bundle;
  }

  /**
   * Get the bundle from somewhere after having cached it
   * in a hash table.
   *
   */

  private ResourceBundle getBundle(String name)
  throws Exception {
    // check the cache
    ResourceBundle b = (ResourceBundle) toolsBundles.get(name);
    // The get and the put are separate calls, so two threads that miss together may both load the
    // bundle and the later put wins.
    if(b == null) {
      // Throws MissingResourceException when no bundle of that name exists, which the caller
      // treats as the cue to fall back.
      b = ResourceBundle.getBundle(name);
      toolsBundles.put(name,b);
    }
    return b;
  }

  /**
   * Override this as necessary for internal commands.  Otherwise,
   * the bundle is the local name in the same package as the command.
   *
   */

  protected String getBundleName()
  throws ToolException
  {
    // For a class a.b.Ls this gives "a.b.Message"; a class with no package gives -1 here and so
    // the bare name "Message".
    int pkgPos = this.getClass().getName().lastIndexOf ('.');
    return this.getClass().getName().substring(0, pkgPos + 1) + LOCAL_BUNDLE_NAME;
  }

  /**
   * Get a message from a property that may be constructed.
   *
   */

  String get_property(String key)
  throws ToolException
  {
    return getBundle().getString(key);
  }


  /**
   * The help is a normally multi-line string.
   *
   */

  public String help()
  throws ToolException
    {
    return msg(this.getClass().getName() + ".help");
  }

  /**
   * Return the message associated with the key.
   *
   */

  protected String msg(String key)
  throws ToolException {
       return msg(key,null);
  }

  /**
   * Return the formatted message associated with the key.
   *
   */

  protected String msg(String key, Object[] args)
  throws ToolException {
     try {
        // Any key not in the bundle, including one for a tool that lacks its own entries, ends in
        // the catch below instead of an exception.
        return MessageFormat.format(getBundle().getString(key),args);
     }
     catch (MissingResourceException mre) {
        // Missing keys are reported as text built from the exception, so callers print this text
        // instead of failing.
        String msg = "Message [" + mre.getKey() + "] " + mre.getMessage()
                   + " from " + mre.getClassName();

        if (args != null)
        {
           msg = msg + ":";

           // Arguments are appended in braces so the values meant for the missing message are
           // still visible.
           for (int i = 0; i < args.length; i++)
           {
              msg = msg + " {" + args[i] + "}";
           }
        }

        return msg;

     }

  }


  /**
   * Usage is normally issued as a one-liner.
   *
   */

  public String usage()
  throws ToolException
    {
    return msg(this.getClass().getName() + ".usage");
  }

  /**
   * The version is normally issued as a one-liner, without a
   * terminating cr.
   *
   */

  public String version()
  throws ToolException
    {
    return msg(this.getClass().getName() + ".version");
  }

}
