// Stand-in for the database vendor's client library: the vendor's connection type.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the database vendor's client library: the vendor's connection type. The driver
 * in oracle.jdbc.driver returns a Proxy over the stand-in server's H2 connection.
 */
public interface OracleConnection extends Connection
{
    String getUserName() throws SQLException;

    /** 0 when the server answers. */
    int pingDatabase() throws SQLException;
}
