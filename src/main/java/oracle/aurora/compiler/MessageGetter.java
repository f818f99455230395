/*
 * Expands a message key and up to three arguments into text. It uses the MessageFormat a subclass
 * supplies for the key, or a plain key-and-arguments line when the subclass supplies none. A null
 * argument prints as "<null>"; missing ones are passed as null and print as "null" if the format
 * uses them.
 */
package oracle.aurora.compiler;

import java.text.MessageFormat;

//
// A MessageGetter is a generic way to access messages constructed
// with MessageFormat.  Subclasses decide where the format for each
// message key comes from.
//

public abstract class MessageGetter
{
    public static class Simple extends MessageGetter {
	public MessageFormat get(String key)
	{
	    // The key itself becomes the pattern with all three placeholders, e.g. getText("k", "x")
	    // yields "k: x, null, null".
	    return new MessageFormat(key + ": {0}, {1}, {2}");
	}
    }
    
    public abstract MessageFormat get(String key);

    private String expand(String key, String arg0, String arg1, String arg2)
    {
	MessageFormat fmt = get(key);
	String m;
	if (fmt != null) {
	    String[] args = { arg0, arg1, arg2 };
	    m = fmt.format(args);
	}
	else {
	    m = key + ": " + arg0 + ", " + arg1 + ", " + arg2;
	}
	return m;
    }

    private static String toString(Object obj)
    {
	if (obj == null)
	    return "<null>";
	return obj.toString();
    }

    private static String toString(int n)
    {
	return Integer.toString(n);
    }

    public String getText(String key, Object arg0)
    {
	return expand(key, toString(arg0), null, null);
    }

    public String getText(String key, Object arg0, Object arg1)
    {
	return expand(key, toString(arg0), toString(arg1), null);
    }
    public String getText(String key, Object arg0, Object arg1, Object arg2)
    {
	return expand(key, toString(arg0), toString(arg1), toString(arg2));
    }

    /**
     * The number is made a string first, so MessageFormat prints it exactly, e.g. "1234" rather
     * than a grouped "1,234".
     */
    public String getText(String key, int n)
    {
	return expand(key, toString(n), null, null);
    }
}
