// Stand-in for the database vendor's client library: a character value held as bytes in a character set.
package oracle.sql;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Stand-in for the database vendor's client library: a character value held as bytes in a
 * character set (UTF-8 by default). Only the members the callers use.
 */
public class CHAR extends Datum
{
    public static final CharacterSet DEFAULT_CHARSET = new CharacterSet(StandardCharsets.UTF_8);

    private final byte[] bytes;
    private final CharacterSet charset;

    public CHAR(String s, CharacterSet cs) throws SQLException
    {
        charset = (cs == null ? DEFAULT_CHARSET : cs);
        bytes = (s == null ? null : s.getBytes(charset.charset));
    }

    public CHAR(byte[] b, CharacterSet cs)
    {
        charset = (cs == null ? DEFAULT_CHARSET : cs);
        bytes = b;
    }

    /** The bytes themselves, not a copy. */
    public byte[] shareBytes()
    {
        return bytes;
    }

    public String toString()
    {
        return (bytes == null ? null : new String(bytes, charset.charset));
    }

    public boolean equals(Object o)
    {
        return (o instanceof CHAR) && Arrays.equals(bytes, ((CHAR) o).bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }
}
