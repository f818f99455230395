// Stand-in for the database vendor's NLS locale mapper, as used by oracle.aurora.rdbms.EnvironmentSpecificImpl
// and oracle.aurora.vm.HotLoader: maps the database's language, territory and character set names to
// Java locales and charsets and back.
package oracle.gss.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class NLSLocale {
    private static final String[] LANGUAGES = {
        "AMERICAN", "en", "ENGLISH", "en", "GERMAN", "de", "FRENCH", "fr", "ITALIAN", "it",
        "SPANISH", "es", "PORTUGUESE", "pt", "DUTCH", "nl", "DANISH", "da", "SWEDISH", "sv",
        "NORWEGIAN", "no", "FINNISH", "fi", "POLISH", "pl", "CZECH", "cs", "HUNGARIAN", "hu",
        "RUSSIAN", "ru", "GREEK", "el", "TURKISH", "tr", "JAPANESE", "ja", "KOREAN", "ko",
        "SIMPLIFIED CHINESE", "zh", "ARABIC", "ar", "HEBREW", "iw",
    };
    private static final String[] TERRITORIES = {
        "AMERICA", "US", "UNITED KINGDOM", "GB", "GERMANY", "DE", "FRANCE", "FR", "ITALY", "IT",
        "SPAIN", "ES", "PORTUGAL", "PT", "BRAZIL", "BR", "THE NETHERLANDS", "NL", "DENMARK", "DK",
        "SWEDEN", "SE", "NORWAY", "NO", "FINLAND", "FI", "POLAND", "PL", "CZECH REPUBLIC", "CZ",
        "HUNGARY", "HU", "RUSSIA", "RU", "GREECE", "GR", "TURKEY", "TR", "JAPAN", "JP",
        "KOREA", "KR", "CHINA", "CN", "CANADA", "CA", "AUSTRIA", "AT", "SWITZERLAND", "CH",
        "ISRAEL", "IL", "AUSTRALIA", "AU",
    };
    private static final String[] CHARSETS = {
        "AL32UTF8", "UTF-8", "UTF8", "UTF-8", "US7ASCII", "US-ASCII", "WE8ISO8859P1", "ISO-8859-1",
        "WE8ISO8859P15", "ISO-8859-15", "WE8MSWIN1252", "windows-1252", "EE8ISO8859P2", "ISO-8859-2",
        "CL8ISO8859P5", "ISO-8859-5", "JA16SJIS", "Shift_JIS", "JA16EUC", "EUC-JP",
        "ZHS16GBK", "GBK", "KO16MSWIN949", "x-windows-949", "AL16UTF16", "UTF-16",
    };

    private static NLSLocale instance;

    private final Map<String, String> nlsToJava = new HashMap<>();
    private final Map<String, String> javaToNls = new HashMap<>();

    private NLSLocale() {
        put("L:", LANGUAGES);
        put("T:", TERRITORIES);
        put("C:", CHARSETS);
    }

    private void put(String kind, String[] pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            nlsToJava.put(kind + pairs[i], pairs[i + 1]);
            javaToNls.putIfAbsent(kind + pairs[i + 1].toUpperCase(), pairs[i]);
        }
    }

    public static synchronized NLSLocale getInstance() {
        if (instance == null) instance = new NLSLocale();
        return instance;
    }

    private static String key(String kind, String name) {
        return kind + (name == null ? "" : name.trim().toUpperCase());
    }

    /** The Java charset of a database character set name, or null. */
    public String getJavaCharset(String nlsCharset) {
        return nlsToJava.get(key("C:", nlsCharset));
    }

    public String getJavaLanguage(String nlsLanguage) {
        return nlsToJava.get(key("L:", nlsLanguage));
    }

    public String getJavaTerritory(String nlsTerritory) {
        return nlsToJava.get(key("T:", nlsTerritory));
    }

    /** The Java locale of a database language and territory; unknown parts are left empty. */
    public Locale getJavaLocale(String nlsLanguage, String nlsTerritory) {
        String l = getJavaLanguage(nlsLanguage);
        String t = getJavaTerritory(nlsTerritory);
        return new Locale(l == null ? "" : l, t == null ? "" : t);
    }

    /** The database language of a Java locale or language code, or null. */
    public Object getNLSLanguage(Locale locale) {
        return getNLSLanguage(locale.getLanguage());
    }

    public String getNLSLanguage(String javaLanguage) {
        return javaToNls.get(key("L:", javaLanguage));
    }

    /** The database territory of a Java locale or country code, or null. */
    public Object getNLSTerritory(Locale locale) {
        return getNLSTerritory(locale.getCountry());
    }

    public String getNLSTerritory(String javaTerritory) {
        return javaToNls.get(key("T:", javaTerritory));
    }

    private Enumeration<String> names(String kind, String[] pairs, int at) {
        Vector<String> v = new Vector<>();
        for (int i = at; i < pairs.length; i += 2) if (!v.contains(pairs[i])) v.add(pairs[i]);
        return v.elements();
    }

    public Enumeration<String> enumNLSLocales() { return names("L:", LANGUAGES, 0); }

    public Enumeration<String> enumJavaLocales() { return names("L:", LANGUAGES, 1); }

    public Enumeration<String> enumNLSCharsets() { return names("C:", CHARSETS, 0); }

    public Enumeration<String> enumJavaCharsets() { return names("C:", CHARSETS, 1); }

    /** The IANA names of the Java charsets. */
    public Enumeration<String> enumIANACharsets() {
        Vector<String> v = new Vector<>();
        for (int i = 1; i < CHARSETS.length; i += 2) {
            String n = java.nio.charset.Charset.forName(CHARSETS[i]).name();
            if (!v.contains(n)) v.add(n);
        }
        return v.elements();
    }
}
