package oracle.aurora.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts for the classes of one package, looked up in the
 * bundle <package>.LocalStrings. A key the bundle lacks (or a missing
 * bundle) gives the default text.
 */
public class LocalStringManagerImpl {
    private ResourceBundle bundle;

    public LocalStringManagerImpl(Class cls) {
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        // The trailing dot is kept, so a.b.C gives a.b.LocalStrings and a class in the default
        // package gives LocalStrings.
        String pkg = (dot < 0) ? "" : name.substring(0, dot + 1);
        try {
            bundle = ResourceBundle.getBundle(pkg + "LocalStrings");
        } catch (MissingResourceException e) {
            // Not an error: every lookup then returns its default text.
            bundle = null;
        }
    }

    public String getLocalString(String key, String dflt) {
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
            }
        }
        return dflt;
    }

    /**
     * The text is a MessageFormat pattern: {0} stands for args[0].
     */
    public String getLocalString(String key, String dfltPattern, Object[] args) {
        // The default is formatted too, so its quotes and braces must follow MessageFormat's
        // rules.
        return MessageFormat.format(getLocalString(key, dfltPattern), args);
    }
}
