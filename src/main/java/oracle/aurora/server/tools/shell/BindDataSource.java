/*
 * Parses a bindds command line into public fields, then builds and binds a JDBC data source from
 * them. parseArgs takes the name first, passes -rebind and the grant options to the inherited
 * parseBindOption, and stores the value of each remaining option. invoke picks the data source
 * class from dstype, sets only the properties that were given, and hands the object to the
 * inherited bind, which binds it under the name and applies any grants.
 */
package oracle.aurora.server.tools.shell;

import java.sql.SQLException;

import javax.naming.NamingException;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.xa.client.OracleXADataSource;

/**
 * "bindds name [-rebind] [-g|-grant s1,s2...] [-rg|-recursiveGrant s1,s2...] [-dstype pool|xa]
 *  [-url jdbc_url] [-host host] [-port port] [-sid sid] [-driver kprb|oci8|thin] [-u|-user user[/password]]"
 *
 * Binds an OracleDataSource (an OracleConnectionPoolDataSource for pool, an OracleXADataSource
 * for xa) built from the options.
 */
public class BindDataSource extends BindURL
{
    public String dstype;
    public String host;
    public String port;
    public String sid;
    public String driver;
    public String user;
    public String password;

    public BindDataSource() {}

    public void invoke() throws NamingException {
        OracleDataSource ds = null;
        try {
            // With no -dstype a plain OracleDataSource is made, and any value other than "pool"
            // gives an XA data source.
            ds = (dstype == null ? new OracleDataSource()
                  : dstype.equals("pool") ? new OracleConnectionPoolDataSource() : new OracleXADataSource());
            if (url != null) ds.setURL(url);
            if (driver != null) ds.setDriverType(driver);
            if (host != null) ds.setServerName(host);
            // A port that is not a number, such as "15x1", throws NumberFormatException and is
            // reported as CANNOT_CREATE_OBJECT for the name.
            if (port != null) ds.setPortNumber(Integer.parseInt(port));
            if (sid != null) ds.setDatabaseName(sid);
            if (user != null) ds.setUser(user);
            if (password != null) ds.setPassword(password);
        } catch (NumberFormatException e) {
            fail1("CANNOT_CREATE_OBJECT", name + ": " + e.getMessage());
        } catch (SQLException e) {
            fail1("CANNOT_CREATE_OBJECT", name + ": " + e.getMessage());
        }
        bind(ds);
    }

    protected void parseArgs(String[] argv) throws NamingException {
        if (argv.length == 0 || argv[0].startsWith("-")) error(usage());
        name = wd.parse(argv[0]);
        for (int i = 1; i < argv.length; i++) {
            // parseBindOption returns the index of the last argument it used, so i steps past a
            // grant list. A result of -1 means the option is handled below.
            int used = parseBindOption(argv, i);
            if (used >= 0) {
                i = used;
                continue;
            }
            String a = argv[i];
            // The next argument is taken as the value only if it exists and does not start with
            // '-', so in "-host -port 1521" host gets no value and fails as MISSING_HOST.
            String v = (last(argv, i + 1) || argv[i + 1].startsWith("-") ? null : argv[++i]);
            if (a.equals("-dstype")) {
                if (v == null) fail0("MISSING_DSTYPE");
                if (!v.equals("pool") && !v.equals("xa")) error(usage());
                dstype = v;
            } else if (a.equals("-url")) {
                if (v == null) fail0("MISSING_URL");
                url = v;
            } else if (a.equals("-host")) {
                if (v == null) fail0("MISSING_HOST");
                host = v;
            } else if (a.equals("-port")) {
                if (v == null) fail0("MISSING_PORT");
                port = v;
            } else if (a.equals("-sid")) {
                if (v == null) fail0("MISSING_SID");
                sid = v;
            } else if (a.equals("-driver")) {
                if (v == null) fail0("MISSING_DRIVER");
                driver = v;
            } else if (a.equals("-u") || a.equals("-user")) {
                // "u/pw" splits at the first slash into user "u" and password "pw". "u" alone sets
                // no password, and "u/" fails as a missing password.
                if (v == null || v.startsWith("/")) fail0("MISSING_USERNAME");
                int slash = v.indexOf('/');
                user = (slash < 0 ? v : v.substring(0, slash));
                if (slash >= 0 && slash == v.length() - 1) fail0("MISSING_PASSWORD");
                if (slash >= 0) password = v.substring(slash + 1);
            } else error(usage());
        }
        // Without a URL, a driver type is needed to build the connection.
        if (url == null && driver == null) fail0("MISSING_DRIVER");
    }
}
