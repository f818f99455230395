// Stand-in for the database vendor's character mapping tables, as used by
// oracle.aurora.rdbms.EnvironmentSpecificImplReadOnly and oracle.aurora.vm.HotLoader: table n maps
// the bytes of one database character set to Java characters, through its Java charset.
package oracle.i18n.text;

import java.nio.charset.Charset;

public class OraMapTable {
    /** The Java charsets of the tables, by number; 0 is the default table. */
    private static final String[] CHARSETS = {
        "UTF-8", "US-ASCII", "ISO-8859-1", "ISO-8859-15", "windows-1252", "ISO-8859-2",
        "ISO-8859-5", "ISO-8859-7", "ISO-8859-9", "Shift_JIS", "EUC-JP", "GBK", "Big5",
        "EUC-KR", "UTF-16", "UTF-16BE", "UTF-16LE", "windows-1250", "windows-1251", "KOI8-R",
    };
    private static final OraMapTable[] tables = new OraMapTable[CHARSETS.length];

    private final Charset charset;

    public OraMapTable() {
        this(Charset.forName(CHARSETS[0]));
    }

    private OraMapTable(Charset charset) {
        this.charset = charset;
    }

    /** Table n, made on first use; null past the last one. */
    public static synchronized OraMapTable getInstance(int n) {
        if (n < 0 || n >= tables.length) return null;
        if (tables[n] == null) tables[n] = new OraMapTable(Charset.forName(CHARSETS[n]));
        return tables[n];
    }

    public String toString() {
        return "OraMapTable(" + charset + ")";
    }
}
