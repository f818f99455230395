// Stand-in for the database vendor's client library: the XA data source.
package oracle.jdbc.xa.client;

import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

/**
 * Stand-in for the database vendor's client library: the XA data source, built and connected as
 * an OracleDataSource (the stand-in has no distributed transactions).
 */
public class OracleXADataSource extends OracleConnectionPoolDataSource
{
    public OracleXADataSource() throws SQLException
    {
    }
}
