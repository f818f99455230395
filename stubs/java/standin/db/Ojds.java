// Stand-in database server part: the host's work behind the OJDS namespace, on the ojds$ tables.
package standin.db;

import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in database server part: the host's work behind the OJDS namespace, on the ojds$ tables
 * that Setup creates (root context node 1, owned by SYS, read/write/execute for PUBLIC). The
 * call specs of the PL/SQL packages ojds_context (nodes, bindings, rights), ojds_namespace.read
 * (the chunks of oracle.aurora.jndi.ojds.Server's answer; write, execute and read with Server's
 * statics kept per session) and dbms_debug_jdwp (a plain TCP
 * connection of the session to the debugger), done with plain SQL on the session's connection;
 * install() adds these call specs.
 */
public class Ojds
{
    private static final int CONTEXT = 1;

    static void install()
    {
        for (String p : new String[] { "mkcontext", "mkreference", "addperm", "link", "relink", "unlink", "rmEmptyCtx" })
            CallSpecs.add("ojds_context." + p, "standin.db.Ojds." + p);
        CallSpecs.add("ojds_namespace.write", "standin.db.Ojds.write");
        CallSpecs.add("ojds_namespace.execute", "standin.db.Ojds.execute");
        CallSpecs.add("ojds_namespace.read", "standin.db.Ojds.read");
        CallSpecs.add("dbms_debug_jdwp.connect_tcp", "standin.db.Ojds.connect_tcp");
        CallSpecs.add("dbms_debug_jdwp.disconnect", "standin.db.Ojds.disconnect");
    }

    private static final String INSERT_BINDING =
        "insert into ojds$bindings$ (parent, child, id, binding_type) values (?, ?, ?, ?)";

    // ---- ojds_context

    /** A new context node below parent, with its "." and ".." bindings; link gives it a name. */
    public static long mkcontext(long parent, String owner) throws SQLException
    {
        Connection c = StandinDb.session.get();
        long node = inode(c, owner, true);
        update(c, INSERT_BINDING, node, node, ".", CONTEXT);
        update(c, INSERT_BINDING, node, parent, "..", CONTEXT);
        return node;
    }

    public static long mkreference(String owner) throws SQLException
    {
        return inode(StandinDb.session.get(), owner, false);
    }

    public static void addperm(long node, long type, String schema) throws SQLException
    {
        update(StandinDb.session.get(), "insert into ojds$permissions$ (node, schema, type) values (?, ?, ?)",
               node, schema, type);
    }

    /** Binds id in parent; a name already bound fails with the host's code 1. */
    public static void link(long parent, long child, String id, long type) throws SQLException
    {
        Connection c = StandinDb.session.get();
        if (child(c, parent, id) != null)
            throw new SQLException("ORA-00001: unique constraint (OJDS$BINDINGS$) violated", "23000", 1);
        update(c, INSERT_BINDING, parent, child, id, type);
    }

    /** Binds id in parent, replacing what it was bound to. */
    public static void relink(long parent, String id, long child, long type) throws SQLException
    {
        Connection c = StandinDb.session.get();
        Long old = child(c, parent, id);
        update(c, "delete from ojds$bindings$ where parent = ? and id = ?", parent, id);
        update(c, INSERT_BINDING, parent, child, id, type);
        if (old != null)
            release(c, old);
    }

    public static void unlink(long parent, String id) throws SQLException
    {
        Connection c = StandinDb.session.get();
        Long old = child(c, parent, id);
        update(c, "delete from ojds$bindings$ where parent = ? and id = ?", parent, id);
        if (old != null)
            release(c, old);
    }

    /** Removes a context that holds nothing but "." and ".." and returns 0; else returns 1. */
    public static long rmEmptyCtx(long node) throws SQLException
    {
        Connection c = StandinDb.session.get();
        if (count(c, "select count(*) from ojds$bindings$ where parent = ? and id not in ('.', '..')", node) > 0)
            return 1;
        update(c, "delete from ojds$bindings$ where parent = ?", node);
        drop(c, node);
        return 0;
    }

    // ---- ojds_namespace

    /** Server's buffers (its statics) are the session's own, as the host keeps a session's statics. */
    private static final String[] SERVER = { "oracle.aurora.jndi.ojds.Server" };

    public static void write(byte[] bytes) throws Exception
    {
        Ojvmjava.inSession(SERVER, "write", bytes);
    }

    public static boolean execute() throws Exception
    {
        return (Boolean) Ojvmjava.inSession(SERVER, "execute", null);
    }

    /** The next chunk of Server's answer; the empty one at its end is NULL, as an empty RAW is. */
    public static byte[] read() throws Exception
    {
        byte[] b = (byte[]) Ojvmjava.inSession(SERVER, "read", null);
        return (b.length == 0 ? null : b);
    }

    // ---- dbms_debug_jdwp

    private static final Map<Object, Socket> debuggers = new ConcurrentHashMap<Object, Socket>();   // by H2 session

    /**
     * Connects the session to the debugger listening at host:port; each may come as a quoted
     * literal (dbms_assert.enquote_literal's, as ojvmjava sends them).
     */
    public static void connect_tcp(String host, String port) throws Exception
    {
        // Only a plain socket is opened and kept, and nothing speaks JDWP on it. The real
        // connect_tcp attaches the session's VM to the debugger and also takes session, role and
        // option arguments, which this stub does not.
        disconnect();
        debuggers.put(Ojvmjava.session(), new Socket(host.replaceAll("^'(.*)'$", "$1"),
                                                     Integer.parseInt(port.replaceAll("^'(.*)'$", "$1").trim())));
    }

    public static void disconnect() throws Exception
    {
        Socket s = debuggers.remove(Ojvmjava.session());
        if (s != null)
            s.close();
    }

    // ---- helpers

    /** A reference node bound nowhere any more goes with its addresses, rights and attributes. */
    private static void release(Connection c, long node) throws SQLException
    {
        if (count(c, "select count(*) from ojds$bindings$ where child = ?", node) == 0
            && count(c, "select count(*) from ojds$inode$ where node = ? and is_context = 0", node) > 0)
            drop(c, node);
    }

    private static void drop(Connection c, long node) throws SQLException
    {
        for (String t : new String[] { "ojds$inode$", "ojds$permissions$", "ojds$refaddr$", "ojds$attributes$",
                                       "ojds$shared$obj$" })
            update(c, "delete from " + t + " where node = ?", node);
    }

    private static long inode(Connection c, String owner, boolean context) throws SQLException
    {
        long node = count(c, "select ojds$node$seq$.nextval from dual");
        update(c, "insert into ojds$inode$ (node, owner, creation_ts, last_modified, is_context, shared)"
               + " values (?, ?, current_timestamp, current_timestamp, ?, 0)", node, owner, (context ? 1 : 0));
        return node;
    }

    private static Long child(Connection c, long parent, String id) throws SQLException
    {
        try (PreparedStatement p = prepare(c, "select child from ojds$bindings$ where parent = ? and id = ?",
                                           parent, id);
             ResultSet r = p.executeQuery())
        {
            return (r.next() ? r.getLong(1) : null);
        }
    }

    private static long count(Connection c, String sql, Object... args) throws SQLException
    {
        try (PreparedStatement p = prepare(c, sql, args); ResultSet r = p.executeQuery())
        {
            r.next();
            return r.getLong(1);
        }
    }

    private static void update(Connection c, String sql, Object... args) throws SQLException
    {
        try (PreparedStatement p = prepare(c, sql, args))
        {
            p.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException
    {
        PreparedStatement p = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            p.setObject(i + 1, args[i]);
        return p;
    }
}
