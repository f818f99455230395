// Stand-in for the database vendor's client library: the pooled-connection data source.
package oracle.jdbc.pool;

import java.sql.SQLException;

/**
 * Stand-in for the database vendor's client library: the pooled-connection data source, built
 * and connected as an OracleDataSource (the stand-in keeps no pool).
 */
public class OracleConnectionPoolDataSource extends OracleDataSource
{
    public OracleConnectionPoolDataSource() throws SQLException
    {
    }
}
