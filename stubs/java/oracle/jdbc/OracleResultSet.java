// Stand-in for the database vendor's client library: the vendor's result set type.
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Stand-in for the database vendor's client library: the vendor's result set type.
 */
public interface OracleResultSet extends ResultSet
{
    NUMBER getNUMBER(int column) throws SQLException;

    BLOB getBLOB(int column) throws SQLException;
}
