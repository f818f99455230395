/*
 * Resolves message patterns by key from a resource bundle named after a package and fills them
 * with arguments through java.text.MessageFormat. Every public m and k overload boxes its
 * arguments with obj and calls format, which asks lookup for the pattern and then formats it. The
 * m overloads use the key itself as the fallback pattern, while the k overloads take a separate
 * default text. When the bundle cannot be loaded, every lookup falls back to that default, so
 * messages still come out in the default text.
 */
package oracle.aurora.util.msg;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg
{
    /**
     * Stays null when no "<pkg>.Messages" bundle is found; lookup checks for null and uses the
     * caller's default instead.
     */
    private ResourceBundle bundle;

    public Msg(String pkg)
    {
        try
        {
            // For pkg "a.b" this loads bundle "a.b.Messages". A MissingResourceException is
            // swallowed, so construction does not fail when the bundle is missing.
            bundle = ResourceBundle.getBundle(pkg + ".Messages");
        }
        catch(MissingResourceException e)
        {
        }
    }

    /**
     * Returns a copy of s in which space, tab, newline, carriage return, both quote characters and
     * backslash are each replaced by a backslash escape; for example, the text a b becomes a\ b
     * and a tab becomes the two characters \t. Other characters pass through unchanged, and a null
     * s throws NullPointerException.
     */
    String cleanup(String s)
    {
        StringBuffer buf = new StringBuffer();
        
        for(int xChar = 0;xChar < s.length();xChar++)
        {
            char c = s.charAt(xChar);

            switch(c)
            {
            case ' ':
                buf.append("\\ ");
                break;

            case '\t':
                buf.append("\\t");
                break;

            case '\n':
                buf.append("\\n");
                break;

            case '\r':
                buf.append("\\r");
                break;

            case '\'':
                buf.append("\\'");
                break;

            case '"':
                buf.append("\\\"");
                break;

            case '\\':
                buf.append("\\\\");
                break;

            default:
                buf.append(c);
            }
        }

        return(buf.toString());
    }

    /**
     * Returns the bundle's string for key, or defaultValue when there is no bundle, when key is
     * null or when the bundle has no such key; a null defaultValue then yields null.
     */
    String lookup(String key, String defaultValue)
    {
        String fmt = null;

        if(bundle != null && key != null)
        {
            try
            {
                fmt = bundle.getString(key);
            }
            catch(MissingResourceException e)
            {
            }
        }

        if(fmt == null)
        {
            fmt = defaultValue;
        }
        
        return(fmt);
    }

    String format(String key, String defaultValue, Object[] args)
    {
        String m = lookup(key, defaultValue);

        try
        {
            // MessageFormat replaces {0}, {1} and so on with the args. A malformed pattern, such
            // as one with an unclosed brace, throws and sends control to the plain fallback below.
            return(MessageFormat.format(m, args));
        }
        catch(Exception ex)
        {
            // The fallback output is the raw pattern, then ": ", then the args joined by ", " with
            // null args left blank; for example, pattern "bad {" with args x, null, 5 gives "bad
            // {: x, , 5".
            StringBuffer buf = new StringBuffer(m).append(": ");

            for(int xArg = 0;xArg < args.length;xArg++)
            {
                if(args[xArg] != null)
                {
                    buf.append(args[xArg]);
                }
                if(xArg != args.length - 1)
                {
                    buf.append(", ");
                }
            }

            return(buf.toString());
        }
    }

    /**
     * Shared zero-length argument array for the overloads that take no arguments; nothing writes
     * to it.
     */
    static final String[] empty = new String[0];
    
    Object obj(String value)
    {
        return(value);
    }

    /**
     * Boxes a long as a Long so MessageFormat formats it as a number with the locale's grouping;
     * for example, 12345 prints as 12,345 in an English locale.
     */
    Object obj(long n)
    {
        return(new Long(n));
    }

    /**
     * Uses the key as both the bundle key and the fallback pattern, so without a bundle entry
     * m("Loaded {0} classes", 3) still yields "Loaded 3 classes".
     */
    public String m(String key)
    {
        return(format(key, key, empty));
    }

    public String m(String key, String a0)
    {
        return(format(key, key, new Object[] {obj(a0)}));
    }

    public String m(String key, long a0)
    {
        return(format(key, key, new Object[] {obj(a0)}));
    }

    public String m(String key, String a0, String a1)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1)}));
    }

    public String m(String key, String a0, long a1)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1)}));
    }

    public String m(String key, long a0, String a1)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1)}));
    }

    public String m(String key, long a0, long a1)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1)}));
    }

    public String m(String key, String a0, String a1, String a2)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String m(String key, String a0, String a1, long a2)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String m(String key, String a0, long a1, String a2)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String m(String key, String a0, long a1, long a2)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String m(String key, long a0, String a1, String a2)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String m(String key, long a0, String a1, long a2)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String m(String key, long a0, long a1, String a2)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String m(String key, long a0, long a1, long a2)
    {
        return(format(key, key, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    /**
     * Works like m, but falls back to value when the bundle lacks key, so the key can be a short
     * identifier that differs from the default text.
     */
    public String k(String key, String value)
    {
        return(format(key, value, empty));
    }

    public String k(String key, String value, String a0)
    {
        return(format(key, value, new Object[] {obj(a0)}));
    }

    public String k(String key, String value, long a0)
    {
        return(format(key, value, new Object[] {obj(a0)}));
    }

    public String k(String key, String value, String a0, String a1)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1)}));
    }

    public String k(String key, String value, String a0, long a1)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1)}));
    }

    public String k(String key, String value, long a0, String a1)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1)}));
    }

    public String k(String key, String value, long a0, long a1)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1)}));
    }

    public String k(String key, String value, String a0, String a1, String a2)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String k(String key, String value, String a0, String a1, long a2)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String k(String key, String value, String a0, long a1, String a2)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String k(String key, String value, String a0, long a1, long a2)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String k(String key, String value, long a0, String a1, String a2)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String k(String key, String value, long a0, String a1, long a2)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String k(String key, String value, long a0, long a1, String a2)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }

    public String k(String key, String value, long a0, long a1, long a2)
    {
        return(format(key, value, new Object[] {obj(a0), obj(a1), obj(a2)}));
    }
}
