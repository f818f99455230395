// Stand-in for the database vendor's client library: an exact SQL number, held as a BigDecimal.
package oracle.sql;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Stand-in for the database vendor's client library: an exact SQL number, held as a BigDecimal.
 * Only the members the callers use.
 */
public class NUMBER extends Datum
{
    private final BigDecimal value;

    public NUMBER(int i)
    {
        value = BigDecimal.valueOf(i);
    }

    public NUMBER(long l)
    {
        value = BigDecimal.valueOf(l);
    }

    public NUMBER(BigDecimal d)
    {
        value = d;
    }

    public static NUMBER zero()
    {
        return new NUMBER(0);
    }

    public long longValue() throws SQLException
    {
        return value.longValue();
    }

    public BigDecimal bigDecimalValue()
    {
        return value;
    }

    public boolean equals(Object o)
    {
        return (o instanceof NUMBER) && value.compareTo(((NUMBER) o).value) == 0;
    }

    public int hashCode()
    {
        return value.stripTrailingZeros().hashCode();
    }

    public String toString()
    {
        return value.toPlainString();
    }
}
