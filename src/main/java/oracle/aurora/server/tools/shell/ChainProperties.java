/*
 * Layers lookups over a chain of tables: the object's own entries are checked first, then each
 * table given to the constructor or to add, in the order attached. The first non-null value wins.
 * getProperty also accepts chained tables that are plain Hashtables rather than Properties, and
 * its default applies only when every layer misses.
 */
package oracle.aurora.server.tools.shell;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ChainProperties extends Properties {

    /**
     * Holds the chained tables in lookup order, with the constructor's table always first.
     */
    private Vector _properties = new Vector();

    public ChainProperties(Hashtable properties) {
        _properties.addElement(properties);
    }

    public void add(Properties properties) {
        _properties.addElement(properties);
    }

    public Object get(Object key) {
        Object result = super.get(key);
        if (result != null)
            return result;

        for (Enumeration properties = _properties.elements();
                               properties.hasMoreElements(); ) {
            Hashtable props = (Hashtable) properties.nextElement();
            result = props.get(key);
            if (result != null)
                break;
        }
        return result;
    }

    public String getProperty(String name) {
        return getProperty(name, null);
    }
    public String getProperty(String name, String defaultValue) {
        String result = super.getProperty(name);
        if (result != null)
            return result;

        for (Enumeration properties = _properties.elements();
                               properties.hasMoreElements(); ) {
            Object element = properties.nextElement();
            try {
                Properties props = (Properties) element;
                result = props.getProperty(name);
            } catch (ClassCastException e) {
                // Entries in a plain Hashtable are read with get and cast to String, so a
                // non-String value there fails with ClassCastException.
                Hashtable props = (Hashtable) element;
                result = (String) props.get(name);
            }
            if (result != null)
                break;
        }
        return result == null ? defaultValue : result;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());

        for (Enumeration properties = _properties.elements();
                               properties.hasMoreElements(); )
            sb.append(properties.nextElement());

        return sb.toString();
    }
}
