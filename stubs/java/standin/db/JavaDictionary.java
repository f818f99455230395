// Stand-in for the database server: what loadjava and dropjava ask of the host about Java objects.
package standin.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.h2.tools.SimpleResultSet;
import org.objectweb.asm.ClassReader;

/**
 * Stand-in for the database server: what loadjava and dropjava ask of the host about Java
 * schema objects, read from the stand-in VM's object store (SYS.JAVAOBJ$, SYS.USER$,
 * SYS.JAVAEXEC$, see standin.vm.Store):
 * <ul>
 * <li>the rows of the views ALL_OBJECTS/USER_OBJECTS and ALL_TAB_PRIVS/USER_TAB_PRIVS (Setup);
 * the errors of objects that did not resolve, in SYS.JAVAERR$ (ALL_ERRORS, USER_ERRORS);
 * <li>dbms_java_misc.handleMd5: the MD5 of what a stored object was made from (SYS.JAVAMD5$), by
 * which loadjava skips unchanged ones;
 * <li>dbms_java_misc.start_loading_jar, finish_loading_jar, jar_status, drop_jar: jars kept
 * whole in SYS.JAVAJAR$ (loadjava -jarsasdbobjects); the objects created while a jar is loading
 * are its members (JAVAOBJ$.JAR) and are dropped with it;
 * <li>the call specs of loadjava and dropjava inside the server (dbms_java.loadjava, dropjava),
 * and the handler of DDL on Java objects (standin.vm.ddl.JavaObjects, run in the session's VM).
 * </ul>
 * Status codes of the jar functions: 0 done, jar_status 1 found and 3 not found, -1 failed with
 * the text in the last argument.
 */
public class JavaDictionary
{
    static void install()
    {
        CallSpecs.add("NameFromLastDDL", "standin.vm.ddl.JavaObjects.nameFromLastDdl");
        CallSpecs.add("dbms_java_misc.handlemd5", "standin.db.JavaDictionary.handleMd5");
        CallSpecs.add("dbms_java_misc.start_loading_jar", "standin.db.JavaDictionary.startLoadingJar");
        CallSpecs.add("dbms_java_misc.finish_loading_jar", "standin.db.JavaDictionary.finishLoadingJar");
        CallSpecs.add("dbms_java_misc.jar_status", "standin.db.JavaDictionary.jarStatus");
        CallSpecs.add("dbms_java_misc.drop_jar", "standin.db.JavaDictionary.dropJar");
        CallSpecs.add("dbms_java.loadjava", "oracle.aurora.server.tools.loadjava.LoadJavaMain.serverMain");
        CallSpecs.add("dbms_java.dropjava", "oracle.aurora.server.tools.loadjava.DropJavaMain.serverMain");
        StandinDb.javaDdl = (conn, text, binds) -> {
            try
            {
                Class.forName("standin.vm.ddl.JavaObjects", true, StandinDb.loader)
                    .getMethod("run", Connection.class, String.class, Object[].class).invoke(null, conn, text, binds);
            }
            catch (InvocationTargetException ex)
            {
                Throwable t = ex.getCause();
                if (t instanceof SQLException)
                    throw (SQLException) t;
                throw new SQLException("ORA-29532: Java call terminated by uncaught Java exception: " + t, "65000",
                                       29532, t);
            }
            catch (ReflectiveOperationException ex)
            {
                throw new SQLException("ORA-29540: class standin.vm.ddl.JavaObjects does not exist", "65000", 29540, ex);
            }
        };
    }

    private static Connection conn() throws SQLException
    {
        return new oracle.jdbc.driver.OracleDriver().defaultConnection();
    }

    private static final String OWNER = "(select USER# from SYS.USER$ where NAME = ?)";

    /** The store's tables are made on the VM's first use: before that, there is nothing. */
    private static boolean noStore(SQLException ex)
    {
        return ex.getErrorCode() == 942 || ex.getErrorCode() == 42102 || ex.getErrorCode() == 42104;
    }

    // ---- views

    private static final String[] TYPES = { "5", "SYNONYM", "28", "JAVA SOURCE", "29", "JAVA CLASS",
                                            "30", "JAVA RESOURCE", "56", "JAVA DATA" };

    /** The rows of ALL_OBJECTS: OWNER, OBJECT_NAME, OBJECT_TYPE, STATUS, LAST_DDL_TIME. */
    public static ResultSet objects(Connection c) throws SQLException
    {
        // Only these five columns are given. Oracle's ALL_OBJECTS also has OBJECT_ID, CREATED,
        // TIMESTAMP and more.
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("OWNER", Types.VARCHAR, 128, 0);
        rs.addColumn("OBJECT_NAME", Types.VARCHAR, 4000, 0);
        rs.addColumn("OBJECT_TYPE", Types.VARCHAR, 20, 0);
        rs.addColumn("STATUS", Types.VARCHAR, 7, 0);
        rs.addColumn("LAST_DDL_TIME", Types.TIMESTAMP, 0, 0);
        if (c.getMetaData().getURL().equals("jdbc:columnlist:connection"))
            return rs;
        // Every stored object is listed, whoever the session's user is. Oracle's ALL_OBJECTS lists
        // only the objects accessible to the current user.
        try (PreparedStatement p = c.prepareStatement(
                 "select u.NAME, o.NAME, o.TYPE#, o.STATUS, o.MTIME from SYS.JAVAOBJ$ o join SYS.USER$ u on u.USER# = o.OWNER#");
             ResultSet r = p.executeQuery())
        {
            while (r.next())
            {
                String type = null;
                for (int i = 0; i < TYPES.length; i += 2)
                    if (TYPES[i].equals(r.getString(3)))
                        type = TYPES[i + 1];
                // resources and data need no resolving: they are always valid
                boolean valid = r.getInt(4) == 1 || r.getInt(3) == 30 || r.getInt(3) == 56;
                rs.addRow(r.getString(1), r.getString(2), type, valid ? "VALID" : "INVALID", r.getTimestamp(5));
            }
        }
        catch (SQLException ex)
        {
            if (!noStore(ex))
                throw ex;
        }
        return rs;
    }

    /** The rows of ALL_TAB_PRIVS: GRANTEE, TABLE_SCHEMA, TABLE_NAME, GRANTOR, PRIVILEGE. */
    public static ResultSet privs(Connection c) throws SQLException
    {
        // Oracle's ALL_TAB_PRIVS also has GRANTABLE and HIERARCHY columns, which this stub leaves
        // out.
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("GRANTEE", Types.VARCHAR, 128, 0);
        rs.addColumn("TABLE_SCHEMA", Types.VARCHAR, 128, 0);
        rs.addColumn("TABLE_NAME", Types.VARCHAR, 4000, 0);
        rs.addColumn("GRANTOR", Types.VARCHAR, 128, 0);
        rs.addColumn("PRIVILEGE", Types.VARCHAR, 40, 0);
        if (c.getMetaData().getURL().equals("jdbc:columnlist:connection"))
            return rs;
        try (PreparedStatement p = c.prepareStatement(
                 "select g.NAME, u.NAME, o.NAME from SYS.JAVAEXEC$ x join SYS.JAVAOBJ$ o on o.OBJ# = x.OBJ#"
                 + " join SYS.USER$ u on u.USER# = o.OWNER# join SYS.USER$ g on g.USER# = x.GRANTEE#");
             ResultSet r = p.executeQuery())
        {
            // GRANTOR is always the object's owner here, while Oracle records the user who made
            // the grant.
            while (r.next())
                rs.addRow(r.getString(1), r.getString(2), r.getString(3), r.getString(2), "EXECUTE");
        }
        catch (SQLException ex)
        {
            if (!noStore(ex))
                throw ex;
        }
        return rs;
    }

    /** Replaces the errors of an object (ALL_ERRORS) by these lines. */
    public static void setErrors(String owner, String name, int type, List<String> lines) throws SQLException
    {
        Connection c = conn();
        String kind = (type == 28 ? "JAVA SOURCE" : type == 29 ? "JAVA CLASS" : "JAVA RESOURCE");
        try (PreparedStatement d = c.prepareStatement("delete from SYS.JAVAERR$ where OWNER = ? and NAME = ? and TYPE = ?"))
        {
            d.setString(1, owner);
            d.setString(2, name);
            d.setString(3, kind);
            d.executeUpdate();
        }
        try (PreparedStatement i = c.prepareStatement("insert into SYS.JAVAERR$ values (?, ?, ?, ?, 0, 0, ?)"))
        {
            for (int n = 0; n < lines.size(); n++)
            {
                i.setString(1, owner);
                i.setString(2, name);
                i.setString(3, kind);
                i.setInt(4, n + 1);
                i.setString(5, lines.get(n));
                i.executeUpdate();
            }
        }
    }

    // ---- MD5

    public static byte[] handleMd5(String name, int type) throws SQLException
    {
        return handleMd5(null, name, type);
    }

    /**
     * Keeps the MD5 of the contents an object was created from (the store may add to a class),
     * with the object's time: it holds until the object changes.
     */
    public static void setMd5(String owner, String name, int type, byte[] data) throws SQLException
    {
        try (PreparedStatement p = conn().prepareStatement(
                 "merge into SYS.JAVAMD5$ key (OWNER, NAME, TYPE) select ?, ?, ?, ?, MTIME from SYS.JAVAOBJ$"
                 + " where OWNER# = " + OWNER + " and NAME = ? and TYPE# = ?"))
        {
            p.setString(1, owner);
            p.setString(2, name);
            p.setInt(3, type);
            p.setBytes(4, MessageDigest.getInstance("MD5").digest(data));
            p.setString(5, owner);
            p.setString(6, name);
            p.setInt(7, type);
            p.executeUpdate();
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new SQLException(ex.toString(), ex);
        }
    }

    /** The MD5 the object of the schema (null: the current one) was created from, or null. */
    public static byte[] handleMd5(String schema, String name, int type) throws SQLException
    {
        Connection c = conn();
        try (PreparedStatement p = c.prepareStatement(
                 "select m.MD5 from SYS.JAVAMD5$ m join SYS.JAVAOBJ$ o on o.NAME = m.NAME and o.TYPE# = m.TYPE"
                 + " and o.MTIME = m.MTIME where m.OWNER = ? and o.OWNER# = " + OWNER + " and m.NAME = ? and m.TYPE = ?"))
        {
            String owner = (schema != null ? schema : c.getMetaData().getUserName());
            p.setString(1, owner);
            p.setString(2, owner);
            p.setString(3, name);
            p.setInt(4, type);
            ResultSet r = p.executeQuery();
            return r.next() ? r.getBytes(1) : null;
        }
        catch (SQLException ex)
        {
            if (noStore(ex))
                return null;
            throw ex;
        }
    }

    // ---- jars

    /** Per session, the jars being loaded, innermost first: {schema, jar name, flags}. */
    private static final Map<Object, Deque<String[]>> loading = new WeakHashMap<>();

    private static Deque<String[]> loading() throws SQLException
    {
        Object key = conn();
        try
        {
            key = StandinDb.session.get().unwrap(org.h2.jdbc.JdbcConnection.class).getSession();
        }
        catch (Exception ex)
        {
            // no H2 session: one state per connection
        }
        synchronized (loading)
        {
            return loading.computeIfAbsent(key, k -> new ArrayDeque<>());
        }
    }

    /** {schema, jar name, flags} of the jar being loaded in this session, or null. */
    public static String[] loadingJar() throws SQLException
    {
        return loading().peek();
    }

    /**
     * start_loading_jar(jar, schema, path, flags, content, msg): keeps the jar and makes it the
     * one being loaded (flags: 1 new, 2 go on with it after a nested jar, 4 prefix names, 8 nested).
     */
    public static int startLoadingJar(String jar, String schema, String path, int flags, byte[] content, String[] msg)
        throws SQLException
    {
        Deque<String[]> l = loading();
        if ((flags & 2) != 0)
        {
            if (l.isEmpty() || !l.peek()[1].equals(jar))
            {
                msg[0] = "jar " + jar + " is not being loaded";
                return -1;
            }
            return 0;
        }
        if (content == null)
        {
            msg[0] = "no content for jar " + jar;
            return -1;
        }
        Connection c = conn();
        try (PreparedStatement d = c.prepareStatement("delete from SYS.JAVAJAR$ where OWNER = ? and NAME = ?");
             PreparedStatement i = c.prepareStatement("insert into SYS.JAVAJAR$ values (?, ?, ?, ?, ?, ?)"))
        {
            d.setString(1, schema);
            d.setString(2, jar);
            d.executeUpdate();
            i.setString(1, schema);
            i.setString(2, jar);
            i.setString(3, path);
            i.setInt(4, flags);
            i.setBytes(5, content);
            i.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            i.executeUpdate();
        }
        l.push(new String[] { schema, jar, String.valueOf(flags) });
        return 0;
    }

    /** finish_loading_jar(flags, msg): the jar being loaded is done; an outer one goes on. */
    public static int finishLoadingJar(int flags, String[] msg) throws SQLException
    {
        if (loading().poll() == null)
        {
            msg[0] = "no jar is being loaded";
            return -1;
        }
        return 0;
    }

    /** jar_status(jar, schema, msg): 1 if the schema keeps the jar, else 3. */
    public static int jarStatus(String jar, String schema, String[] msg) throws SQLException
    {
        try (PreparedStatement p = conn().prepareStatement("select NAME from SYS.JAVAJAR$ where OWNER = ? and NAME = ?"))
        {
            p.setString(1, schema);
            p.setString(2, jar);
            return p.executeQuery().next() ? 1 : 3;
        }
    }

    /**
     * drop_jar(jar, schema, msg): drops the jar and the objects loaded from it: those noted as
     * its members, and those its entries name (also when loaded inside the server).
     */
    public static int dropJar(String jar, String schema, String[] msg) throws SQLException
    {
        if (jarStatus(jar, schema, msg) != 1)
        {
            msg[0] = "jar " + jar + " does not exist in " + schema;
            return -1;
        }
        Connection c = conn();
        byte[] data;
        try (PreparedStatement p = c.prepareStatement("select DATA from SYS.JAVAJAR$ where OWNER = ? and NAME = ?"))
        {
            p.setString(1, schema);
            p.setString(2, jar);
            ResultSet r = p.executeQuery();
            r.next();
            data = r.getBytes(1);
        }
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data)))
        {
            for (ZipEntry e; (e = z.getNextEntry()) != null;)
            {
                String n = e.getName();
                if (e.isDirectory() || n.endsWith(".java") || n.endsWith(".sqlj"))
                    continue;
                int type = n.endsWith(".class") ? 29 : 30;
                if (type == 29)
                    n = new ClassReader(z.readAllBytes()).getClassName();
                drop(c, "NAME in (?, ?) and TYPE# = ?", schema, n, "///" + jar + "///" + n, type);
            }
        }
        catch (IOException | RuntimeException ex)
        {
            msg[0] = "reading jar " + jar + ": " + ex;
            return -1;
        }
        drop(c, "JAR = ?", schema, jar);
        try (PreparedStatement p = c.prepareStatement("delete from SYS.JAVAJAR$ where OWNER = ? and NAME = ?"))
        {
            p.setString(1, schema);
            p.setString(2, jar);
            p.executeUpdate();
        }
        return 0;
    }

    /** deletes the schema's objects that match, with their grants */
    private static void drop(Connection c, String where, Object... args) throws SQLException
    {
        String objects = "select OBJ# from SYS.JAVAOBJ$ where OWNER# = " + OWNER + " and " + where;
        for (String sql : new String[] { "delete from SYS.JAVAEXEC$ where OBJ# in (" + objects + ")",
                                         "delete from SYS.JAVAOBJ$ where OBJ# in (" + objects + ")" })
            try (PreparedStatement p = c.prepareStatement(sql))
            {
                for (int i = 0; i < args.length; i++)
                    p.setObject(i + 1, args[i]);
                p.executeUpdate();
            }
            catch (SQLException ex)
            {
                if (!noStore(ex))
                    throw ex;
            }
    }
}
