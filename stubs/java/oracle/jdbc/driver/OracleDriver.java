// Stand-in for the database vendor's JDBC driver, connecting to the stand-in server.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

/**
 * Stand-in for the database vendor's JDBC driver, connecting to the stand-in server
 * (standin.db.StandinDb).
 * <ul>
 * <li>URLs: jdbc:oracle:thin|oci8|oci:[user/password]@host:port:sid, the same with
 * {@code @//host:port/sid}, and jdbc:oracle:kprb:[@] (the server-side default connection).
 * <li>A client connection is an H2 connection to jdbc:h2:tcp://host:port/SID;MODE=Oracle whose
 * current schema is the user's, wrapped in a Proxy (see Wrap). When the server has not opened
 * the sid's database yet, the driver asks it to (STANDIN_OPEN in the server's control database)
 * and connects again.
 * <li>kprb and defaultConnection(): the session connection of the call that runs in the server
 * (standin.db.StandinDb.session); outside a call they fail with ORA-01012 (not logged on).
 * </ul>
 */
public class OracleDriver implements Driver
{
    static
    {
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static final Pattern URL =
        Pattern.compile("jdbc:oracle:(thin|oci8|oci|kprb):(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DB =
        Pattern.compile("(?:([^/@]+)(?:/([^@]*))?)?@(?://)?([^:/@]+):(\\d+)[:/]([\\w$#.]+)");

    /** The name of the server's control database, which opens the sid databases. */
    public static final String CONTROL = "standin$control";

    public OracleDriver()
    {
    }

    /**
     * Fixed text in this stub; the real driver gives the time it was built.
     */
    public static String getCompileTime()
    {
        return "stand-in";
    }

    /** For the stand-in console: does the text go to the server's PL/SQL dispatcher? */
    public static boolean isPlsql(String sql)
    {
        return PlsqlCall.isPlsql(sql);
    }

    /** For the stand-in console: the number of binds (? and :name) outside quotes. */
    public static int countBinds(String sql)
    {
        return Wrap.countBinds(sql);
    }

    /**
     * The server's classes are shared by all its sessions (in the host each session has its own
     * statics), so a default connection that a class keeps works on the session of the call that
     * uses it.
     */
    public Connection defaultConnection() throws SQLException
    {
        session();
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                                                   new Class<?>[] { OracleConnection.class }, (proxy, m, a) -> {
            try
            {
                return m.invoke(session(), a);
            }
            catch (InvocationTargetException ex)
            {
                throw ex.getCause();
            }
        });
    }

    private static Connection session() throws SQLException
    {
        Connection c = standin.db.StandinDb.session.get();
        if (c == null)  // in a function that H2 calls from SQL
            c = new org.h2.Driver().connect("jdbc:default:connection", new Properties());
        if (c == null)
            throw new SQLException("ORA-01012: not logged on (no server-side session)", "08003", 1012);
        return Wrap.connection(c, true);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && URL.matcher(url).matches();
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        if (info == null)
            info = new Properties();
        Matcher u = URL.matcher(url);
        u.matches();
        if (u.group(1).equalsIgnoreCase("kprb"))
            return defaultConnection();
        // Only user/password@host:port:sid and @//host:port/sid parse here. A TNS alias or a
        // (DESCRIPTION=...) descriptor, which the real driver resolves, fails with ORA-12154 in
        // this stub.
        Matcher m = DB.matcher(u.group(2));
        if (!m.matches())
            throw new SQLException("ORA-12154: TNS:could not resolve the connect identifier specified: "
                                   + u.group(2), "08001", 12154);
        String user = (m.group(1) != null ? m.group(1) : info.getProperty("user"));
        String password = (m.group(1) != null ? m.group(2) : info.getProperty("password"));
        if (user == null || user.isEmpty())
            throw new SQLException("ORA-01017: invalid username/password; logon denied", "28000", 1017);
        String base = "jdbc:h2:tcp://" + m.group(3) + ":" + m.group(4) + "/";
        String sid = m.group(5).toLowerCase();
        try
        {
            return Wrap.connection(open(base, sid, user, password), false);
        }
        catch (SQLException ex)
        {
            if (ex.getErrorCode() != 90146 && ex.getErrorCode() != 90149 && ex.getErrorCode() != 90013)
                throw Wrap.error(ex);
        }
        // The server has not opened this sid's database yet: ask it to.
        try (Connection control = open(base, CONTROL, user, password))
        {
            java.sql.PreparedStatement ps = control.prepareStatement("call STANDIN_OPEN(?)");
            ps.setString(1, sid);
            ps.execute();
            return Wrap.connection(open(base, sid, user, password), false);
        }
        catch (SQLException ex)
        {
            throw Wrap.error(ex);
        }
    }

    private static Connection open(String base, String sid, String user, String password)
        throws SQLException
    {
        String schema = user.toUpperCase();
        Properties p = new Properties();
        p.put("user", user);
        p.put("password", password == null ? "" : password);
        String url = base + sid + ";MODE=Oracle;NON_KEYWORDS=VALUE;SCHEMA=" + schema
            + ";SCHEMA_SEARCH_PATH=" + schema + ",SYS,PUBLIC";
        if (sid.equals(CONTROL))
            url = base + sid;
        return new org.h2.Driver().connect(url, p);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    /**
     * Always 1 in this stub; the real driver reports its own release number.
     */
    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    /**
     * False in this stub, unlike the real driver, which reports true.
     */
    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
