/*
 * Stand-in for the host database's OJDS namespace store: the ojds$ tables with the root context
 * (node 1, owned by SYS, read/write/execute for PUBLIC), and the PL/SQL packages ojds_context
 * (bindings, nodes, rights), ojds_namespace (the entry points of oracle.aurora.jndi.ojds.Server)
 * and dbms_debug_jdwp (a plain TCP connection to the debugger), done with plain SQL on the
 * session's connection.
 */
package standin.db;

import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Ojds {

    /** Setup.SQL: the tables, the sequences and the root context (repeatable). */
    static final String[] SQL = {
        "create table if not exists ojds$inode$ (node number primary key, owner varchar2(128),"
            + " creation_ts timestamp, last_modified timestamp, class_name varchar2(4000),"
            + " class_factory varchar2(4000), class_factory_location varchar2(4000),"
            + " is_context number(1) default 0, shared number(1) default 0)",
        "create table if not exists ojds$bindings$ (parent number not null, child number not null,"
            + " id varchar2(4000) not null, binding_type number, primary key (parent, id))",
        "create table if not exists ojds$permissions$ (node number, schema varchar2(128), type number)",
        "create table if not exists ojds$refaddr$ (node number, ref_seq number, ref_kind number,"
            + " ref_type varchar2(4000), ref_string varchar2(4000), ref_bytes raw(2000), ref_minor_seq number)",
        "create table if not exists ojds$attributes$ (node number, id varchar2(4000), data blob,"
            + " primary key (node, id))",
        "create table if not exists ojds$shared$obj$ (node number, timestamp timestamp,"
            + " key varchar2(128), byte_size number)",
        "create sequence if not exists ojds$shared$obj$seq$",
        "create sequence if not exists ojds$node$seq$ start with 2",
        "merge into ojds$inode$ key (node) values (1, 'SYS', current_timestamp, current_timestamp,"
            + " null, null, null, 1, 0)",
        "merge into ojds$bindings$ key (parent, id) values (1, 1, '.', 1)",
        "merge into ojds$bindings$ key (parent, id) values (1, 1, '..', 1)",
        "merge into ojds$permissions$ key (node, schema, type) values (1, 'PUBLIC', 0)",
        "merge into ojds$permissions$ key (node, schema, type) values (1, 'PUBLIC', 1)",
        "merge into ojds$permissions$ key (node, schema, type) values (1, 'PUBLIC', 2)",
    };

    /** The call specs, for CallSpecs. */
    static final String[][] SPECS = {
        {"ojds_context.mkcontext", "standin.db.Ojds.mkcontext"},
        {"ojds_context.mkreference", "standin.db.Ojds.mkreference"},
        {"ojds_context.addperm", "standin.db.Ojds.addperm"},
        {"ojds_context.link", "standin.db.Ojds.link"},
        {"ojds_context.relink", "standin.db.Ojds.relink"},
        {"ojds_context.unlink", "standin.db.Ojds.unlink"},
        {"ojds_context.rmEmptyCtx", "standin.db.Ojds.rmEmptyCtx"},
        {"ojds_namespace.write", "oracle.aurora.jndi.ojds.Server.write"},
        {"ojds_namespace.execute", "oracle.aurora.jndi.ojds.Server.execute"},
        {"ojds_namespace.read", "standin.db.Ojds.read"},
        {"dbms_debug_jdwp.connect_tcp", "standin.db.Ojds.connect_tcp"},
        {"dbms_debug_jdwp.disconnect", "standin.db.Ojds.disconnect"},
    };

    private static final int CONTEXT = 1;

    // ojds_context

    /** A new context node under parent, with its "." and ".." bindings; it gets its name by link. */
    public static long mkcontext(long parent, String owner) throws SQLException {
        Connection c = StandinDb.session.get();
        long node = nextNode(c);
        inode(c, node, owner, true);
        update(c, "insert into ojds$bindings$ (parent, child, id, binding_type) values (?, ?, ?, ?)", node, node, ".", CONTEXT);
        update(c, "insert into ojds$bindings$ (parent, child, id, binding_type) values (?, ?, ?, ?)", node, parent, "..", CONTEXT);
        return node;
    }

    public static long mkreference(String owner) throws SQLException {
        Connection c = StandinDb.session.get();
        long node = nextNode(c);
        inode(c, node, owner, false);
        return node;
    }

    public static void addperm(long node, long type, String schema) throws SQLException {
        Connection c = StandinDb.session.get();
        update(c, "insert into ojds$permissions$ (node, schema, type) values (?, ?, ?)", node, schema, type);
    }

    /** Binds id in parent; a name already bound fails with the host's code 1. */
    public static void link(long parent, long child, String id, long type) throws SQLException {
        Connection c = StandinDb.session.get();
        if (count(c, "select count(*) from ojds$bindings$ where parent = ? and id = ?", parent, id) > 0)
            throw new SQLException("ORA-00001: unique constraint (OJDS$BINDINGS$) violated", "23000", 1);
        update(c, "insert into ojds$bindings$ (parent, child, id, binding_type) values (?, ?, ?, ?)", parent, child, id, type);
    }

    /** Binds id in parent, replacing what it was bound to. */
    public static void relink(long parent, String id, long child, long type) throws SQLException {
        Connection c = StandinDb.session.get();
        Long old = child(c, parent, id);
        update(c, "delete from ojds$bindings$ where parent = ? and id = ?", parent, id);
        update(c, "insert into ojds$bindings$ (parent, child, id, binding_type) values (?, ?, ?, ?)", parent, child, id, type);
        if (old != null) release(c, old);
    }

    public static void unlink(long parent, String id) throws SQLException {
        Connection c = StandinDb.session.get();
        Long old = child(c, parent, id);
        update(c, "delete from ojds$bindings$ where parent = ? and id = ?", parent, id);
        if (old != null) release(c, old);
    }

    /** Removes a context holding nothing but "." and ".."; returns 1, removing nothing, otherwise. */
    public static long rmEmptyCtx(long node) throws SQLException {
        Connection c = StandinDb.session.get();
        if (count(c, "select count(*) from ojds$bindings$ where parent = ? and id not in ('.', '..')", node) > 0)
            return 1;
        update(c, "delete from ojds$bindings$ where parent = ?", node);
        drop(c, node);
        return 0;
    }

    // dbms_debug_jdwp

    private static final Map<Connection, Socket> debuggers = new ConcurrentHashMap<>();

    /** Connects the session to the debugger listening at host:port. */
    public static void connect_tcp(String host, long port) throws Exception {
        disconnect();
        debuggers.put(StandinDb.session.get(), new Socket(host, (int) port));
    }

    public static void disconnect() throws Exception {
        Socket s = debuggers.remove(StandinDb.session.get());
        if (s != null) s.close();
    }

    // ojds_namespace

    /** The next chunk of Server's answer; the empty chunk at its end is NULL, as an empty RAW is. */
    public static byte[] read() throws Exception {
        byte[] b = (byte[]) Class.forName("oracle.aurora.jndi.ojds.Server", true, StandinDb.loader)
            .getMethod("read").invoke(null);
        return b.length == 0 ? null : b;
    }

    // helpers

    /** A reference node bound nowhere any more is dropped with its addresses, rights and attributes. */
    private static void release(Connection c, long node) throws SQLException {
        if (count(c, "select count(*) from ojds$bindings$ where child = ?", node) == 0
                && count(c, "select count(*) from ojds$inode$ where node = ? and is_context = 0", node) > 0)
            drop(c, node);
    }

    private static void drop(Connection c, long node) throws SQLException {
        for (String t : new String[] {"ojds$inode$", "ojds$permissions$", "ojds$refaddr$", "ojds$attributes$", "ojds$shared$obj$"})
            update(c, "delete from " + t + " where node = ?", node);
    }

    private static void inode(Connection c, long node, String owner, boolean context) throws SQLException {
        update(c, "insert into ojds$inode$ (node, owner, creation_ts, last_modified, is_context, shared)"
            + " values (?, ?, current_timestamp, current_timestamp, ?, 0)", node, owner, context ? 1 : 0);
    }

    private static long nextNode(Connection c) throws SQLException {
        return count(c, "select ojds$node$seq$.nextval from dual");
    }

    private static Long child(Connection c, long parent, String id) throws SQLException {
        try (PreparedStatement p = prepare(c, "select child from ojds$bindings$ where parent = ? and id = ?", parent, id);
             ResultSet r = p.executeQuery()) {
            return r.next() ? r.getLong(1) : null;
        }
    }

    private static long count(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement p = prepare(c, sql, args); ResultSet r = p.executeQuery()) {
            r.next();
            return r.getLong(1);
        }
    }

    private static void update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement p = prepare(c, sql, args)) {
            p.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement p = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) p.setObject(i + 1, args[i]);
        return p;
    }
}
