package oracle.aurora.util;

import java.util.StringTokenizer;

/**
 * Conversions between plain types.
 */
public class TypeUtil {
    /**
     * Splits s at any of the characters of delim; empty tokens are dropped.
     */
    public static String[] stringToArray(String s, String delim) {
        StringTokenizer st = new StringTokenizer(s, delim);
        // Counted before any token is read, so the array fits exactly. An empty s, or one of only
        // delimiters, gives length 0.
        String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++)
            result[i] = st.nextToken();
        return result;
    }
}
