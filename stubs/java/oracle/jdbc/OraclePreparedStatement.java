// Stand-in for the database vendor's client library: the vendor's prepared statement type.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

/**
 * Stand-in for the database vendor's client library: the vendor's prepared statement type.
 */
public interface OraclePreparedStatement extends PreparedStatement
{
    void setNUMBER(int index, NUMBER value) throws SQLException;

    /** No effect in the stand-in. */
    void setCheckBindTypes(boolean check);

    /** No effect in the stand-in. */
    void setRowPrefetch(int rows) throws SQLException;
}
