// Stand-in for the database server (the host): an H2 TCP server in Oracle mode.
package standin.db;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.h2.tools.Server;

/**
 * Stand-in for the database server (the host): an H2 TCP server in Oracle mode.
 * <pre>
 *   stubs/standin-db [--port N] [--dir D] [--user name/password ...]
 * </pre>
 * <ul>
 * <li>A database per sid, in D/SID.mv.db (default port 1521, default D ./standin-data). Remote
 * clients cannot create databases: the driver (oracle.jdbc.driver.OracleDriver) asks for a new
 * sid through STANDIN_OPEN in the control database D/standin$control, which opens it here. Every
 * database is kept open by the server's own admin connection (user STANDIN_ADMIN, password in
 * D/standin.key).
 * <li>Users: the --user options, in every database, each with its own schema (the current schema
 * of its sessions). A wrong password is refused (ORA-01017 at the client).
 * <li>On first open a database runs Setup.SQL (tables and views the project reads).
 * <li>PL/SQL: the alias STANDIN_CALL runs Dispatcher.call, which looks up CallSpecs. Each call
 * spec "pkg.fn" is also the H2 function PKG.FN, for SQL such as "select pkg.fn(?) from dual".
 * </ul>
 * Hooks for the other parts of the stand-in:
 * <ul>
 * <li>{@link #session}: during a call, the session's own H2 connection (its user is the current
 * schema); jdbc:oracle:kprb: and OracleDriver.defaultConnection() return it, wrapped.
 * <li>{@link #loader}: the class loader every call-spec target class (and every class H2 loads
 * for a function) is loaded through (default: the normal loader); the stand-in VM sets its own.
 * <li>{@link #javaDdl}: the handler of DDL on Java objects (create/alter/drop java, grant/revoke
 * ... on java); null gives ORA-03001.
 * </ul>
 */
public class StandinDb
{
    /** The session connection of the call running in this thread. */
    public static final InheritableThreadLocal<Connection> session = new InheritableThreadLocal<Connection>();

    /** The class loader of call-spec targets. */
    public static volatile ClassLoader loader = StandinDb.class.getClassLoader();

    /** The handler of DDL on Java objects, or null. */
    public static volatile JavaDdl javaDdl;

    public interface JavaDdl
    {
        /** Runs the statement text with its IN binds (index 0 is bind 1) on the session connection. */
        void run(Connection conn, String text, Object[] binds) throws SQLException;
    }

    public static final String ADMIN = "STANDIN_ADMIN";

    private static File dir;
    private static String key;
    private static final Map<String, String> users = new LinkedHashMap<String, String>();
    private static final Map<String, Connection> open = new HashMap<String, Connection>();

    public static void main(String[] args) throws Exception
    {
        int port = 1521;
        dir = new File("standin-data");
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("--port") && i + 1 < args.length)
                port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--dir") && i + 1 < args.length)
                dir = new File(args[++i]);
            else if (args[i].equals("--user") && i + 1 < args.length && args[i + 1].indexOf('/') > 0)
            {
                String[] up = args[++i].split("/", 2);
                users.put(up[0].toUpperCase(), up[1]);
            }
            else
            {
                System.err.println("usage: standin-db [--port N] [--dir D] [--user name/password ...]");
                System.exit(2);
            }
        }
        System.setProperty("oracle.jserver.version", "standin");
        System.setProperty("oracle.aurora.vm.environment.name", "rdbms");
        standin.vm.Vm.install();
        new oracle.jdbc.driver.OracleDriver();   // registers jdbc:oracle:kprb: for DriverManager
        org.h2.util.JdbcUtils.addClassFactory(new org.h2.util.Utils.ClassFactory()
        {
            public boolean match(String name)
            {
                return true;
            }

            public Class<?> loadClass(String name) throws ClassNotFoundException
            {
                return Class.forName(name, false, loader);
            }
        });
        dir = dir.getAbsoluteFile();
        dir.mkdirs();
        File k = new File(dir, "standin.key");
        if (!k.exists())
        {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            Files.write(k.toPath(), new java.math.BigInteger(1, b).toString(36).getBytes(StandardCharsets.UTF_8));
        }
        key = new String(Files.readAllBytes(k.toPath()), StandardCharsets.UTF_8).trim();
        open(oracle.jdbc.driver.OracleDriver.CONTROL);
        for (String f : dir.list())
            if (f.endsWith(".mv.db"))
                open(f.substring(0, f.length() - ".mv.db".length()));
        Server tcp = Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", dir.getPath(),
                                           "-ifExists").start();
        System.out.println("standin-db: listening on port " + tcp.getPort() + ", databases in " + dir
                           + ", users " + users.keySet());
        System.out.flush();
    }

    /** A call spec added while databases are open becomes their SQL function too. */
    static synchronized void aliasAdded(String name, String target)
    {
        for (Map.Entry<String, Connection> e : open.entrySet())
            if (!e.getKey().equals(oracle.jdbc.driver.OracleDriver.CONTROL))
                try (Statement s = e.getValue().createStatement())
                {
                    CallSpecs.createAlias(s, name, target);
                }
                catch (SQLException ex)
                {
                    throw new IllegalStateException(ex);
                }
    }

    /** Opens the database of a sid (the alias STANDIN_OPEN), with the users and Setup.SQL. */
    public static synchronized void open(String sid) throws SQLException
    {
        if (open.containsKey(sid) || !sid.matches("[\\w$#.]+"))
            return;
        boolean control = sid.equals(oracle.jdbc.driver.OracleDriver.CONTROL);
        Connection c = DriverManager.getConnection("jdbc:h2:" + new File(dir, sid).getPath()
                                                   + (control ? "" : ";MODE=Oracle;DEFAULT_CONNECTION=TRUE"), ADMIN, key);
        try (Statement s = c.createStatement())
        {
            for (Map.Entry<String, String> u : users.entrySet())
            {
                String q = '"' + u.getKey().replace("\"", "\"\"") + '"';
                // Each user is made an H2 admin, so it holds every right in every schema. In
                // Oracle, a user holds only what was granted to it.
                s.execute("create user if not exists " + q + " password '' admin");
                try (PreparedStatement p = c.prepareStatement("alter user " + q + " set password ?"))
                {
                    p.setString(1, u.getValue());
                    p.execute();
                }
                s.execute("create schema if not exists " + q + " authorization " + q);
            }
            if (control)
                s.execute("create alias if not exists PUBLIC.STANDIN_OPEN for 'standin.db.StandinDb.open'");
            else
            {
                s.execute("create schema if not exists SYS");
                s.execute("create alias if not exists PUBLIC.STANDIN_CALL for 'standin.db.Dispatcher.call'");
                for (String sql : Setup.SQL)
                    s.execute(sql);
                CallSpecs.createAliases(s);
            }
        }
        open.put(sid, c);
    }
}
