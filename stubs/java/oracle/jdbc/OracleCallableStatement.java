// Stand-in for the database vendor's client library: the vendor's callable statement type.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

/**
 * Stand-in for the database vendor's client library: the vendor's callable statement type.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
    NUMBER getNUMBER(int index) throws SQLException;
}
