// Stand-in for the database vendor's locale mapper, as used by oracle.aurora.vm.HotLoader: tells
// whether one database character set (by id) holds every character of another.
package oracle.i18n.util;

public class LocaleMapper {
    /** Unicode sets, by id: 871 UTF8, 873 AL32UTF8, 2000 AL16UTF16; 1 is US7ASCII. */
    private static final int[] UNICODE = { 871, 873, 2000 };

    public static boolean isSupersetOf(int charsetId, int otherId) {
        if (charsetId == otherId || otherId == 1) return true;
        for (int u : UNICODE) if (u == charsetId) return true;
        return false;
    }
}
