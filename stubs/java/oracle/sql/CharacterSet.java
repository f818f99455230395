// Stand-in for the database vendor's client library: the character set of a CHAR value.
package oracle.sql;

import java.nio.charset.Charset;

/**
 * Stand-in for the database vendor's client library: the character set of a CHAR value,
 * backed by a java.nio Charset.
 */
public class CharacterSet
{
    final Charset charset;

    CharacterSet(Charset charset)
    {
        this.charset = charset;
    }

    public String toString()
    {
        return charset.name();
    }
}
