// Stand-in for the database vendor's client library: a data source that builds the driver URL.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

/**
 * Stand-in for the database vendor's client library: a data source that builds the driver URL
 * from its parts (jdbc:oracle:TYPE:@host:port:database, or @//host:port/service when a service
 * name is set) unless a URL is set, and connects through oracle.jdbc.driver.OracleDriver.
 */
public class OracleDataSource implements java.io.Serializable
{
    private String user;
    private String password;
    private String driverType = "thin";
    private String serverName = "localhost";
    private int portNumber = 1521;
    private String databaseName;
    private String serviceName;
    private String url;
    private Properties connectionProperties = new Properties();

    public OracleDataSource() throws SQLException
    {
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setDriverType(String type)
    {
        driverType = type;
    }

    public void setServerName(String name)
    {
        serverName = name;
    }

    public void setPortNumber(int port)
    {
        portNumber = port;
    }

    public void setDatabaseName(String name)
    {
        databaseName = name;
    }

    public void setServiceName(String name)
    {
        serviceName = name;
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public void setConnectionProperties(Properties p) throws SQLException
    {
        connectionProperties = p;
    }

    /**
     * Ignored here; the vendor's data source gives up connecting after that many seconds.
     */
    public void setLoginTimeout(int seconds) throws SQLException
    {
    }

    public Connection getConnection() throws SQLException
    {
        String u = url;
        if (u == null)
            u = "jdbc:oracle:" + driverType + ":@" + (serviceName != null
                ? "//" + serverName + ":" + portNumber + "/" + serviceName
                : serverName + ":" + portNumber + ":" + databaseName);
        Properties p = new Properties();
        p.putAll(connectionProperties);
        if (user != null)
            p.put("user", user);
        if (password != null)
            p.put("password", password);
        return new OracleDriver().connect(u, p);
    }
}
