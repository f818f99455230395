package oracle.aurora.vm;

import java.util.Locale;

/**
 * Per-locale data kept across calls.
 */
public interface CachedLocales {
    public Object get(Locale locale);
    public Object put(Locale locale, Object value);
}
