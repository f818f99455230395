// Stand-in for the database server: DDL on Java objects, run in the session's VM (standin.vm's
// loader defines this class, so that it works through the project's handles).
package standin.vm.ddl;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.KGEException;
import oracle.aurora.rdbms.ModifyPermissionException;
import oracle.aurora.rdbms.NameInUseException;
import oracle.aurora.rdbms.Resolver;
import oracle.aurora.rdbms.ResourceHandle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SourceHandle;
import oracle.aurora.rdbms.SynonymHandle;
import oracle.aurora.rdbms.WouldReplaceException;
import oracle.aurora.sqljdecl.SqljDecl;

import standin.db.JavaDdlStatement;
import standin.db.JavaDictionary;
import standin.db.JavaResolution;

/**
 * The statements of JavaDdlStatement, done through ClassHandle, SourceHandle, ResourceHandle and
 * SynonymHandle; "NameFromLastDDL"(0) gives the name of the object the session's last create
 * made. A class that does not resolve leaves its errors in ALL_ERRORS.
 */
public class JavaObjects
{
    private static String lastName;     // this VM's, so the session's

    public static String nameFromLastDdl(int which)
    {
        return lastName;
    }

    public static void run(Connection conn, String text, Object[] binds) throws SQLException
    {
        JavaDdlStatement st = JavaDdlStatement.parse(text);
        if (st == null)
            throw new SQLException("ORA-00900: invalid SQL statement", "42000", 900);
        try
        {
            switch (st.verb)
            {
            case "create":
                create(conn, st, binds);
                break;
            case "alter":
                alter(st);
                break;
            case "drop":
                lookup(st.schema, st.name, type(st.kind)).drop();
                break;
            case "grant":
            case "revoke":
            {
                Handle h = lookup(st.schema, st.name, type(st.kind));
                Schema grantee = schema(st.grantee);
                if (st.verb.equals("grant"))
                    h.grantExecutePrivilege(grantee);
                else
                    h.revokeExecutePrivilege(grantee);
                break;
            }
            case "synonym":
            {
                Schema target = st.targetSchema == null ? Schema.currentSchema() : schema(st.targetSchema);
                Handle h = Handle.lookup(st.targetName, target, 29);
                if (h == null)
                    throw new SQLException("ORA-04043: object " + st.targetName + " does not exist", "42000", 4043);
                SynonymHandle.create(st.name, Schema.publicSchema, st.targetName, target, st.replace);
                break;
            }
            case "dropsynonym":
                lookup("PUBLIC", st.name, 5).drop();
                break;
            }
            // Only a statement that completes commits here, and only after it has run, whereas
            // Oracle also commits implicitly before a DDL statement runs.
            conn.commit();      // DDL commits
        }
        catch (NameInUseException e)
        {
            throw new SQLException("ORA-00955: name is already used by an existing object: " + e.getMessage(), "42000", 955);
        }
        catch (WouldReplaceException e)
        {
            throw new SQLException("ORA-29537: class or resource cannot be created or dropped directly: "
                                   + e.getMessage(), "42000", 29537);
        }
        catch (ModifyPermissionException e)
        {
            throw new SQLException("ORA-01031: insufficient privileges: " + e.getMessage(), "42000", 1031);
        }
        catch (KGEException e)
        {
            throw new SQLException("ORA-29532: Java call terminated by uncaught Java exception: " + e, "42000", 29532);
        }
    }

    private static void create(Connection conn, JavaDdlStatement st, Object[] binds) throws SQLException
    {
        byte[] data = content(conn, st, binds);
        Schema s = st.schema == null ? Schema.currentSchema() : schema(st.schema);
        Resolver r = resolver(st.resolver);
        boolean definer = Boolean.TRUE.equals(st.definer);
        String name = st.name;
        if (name == null && st.kind.equals("source"))
            name = sourceName(data);
        if (name == null && !st.kind.equals("class"))
            throw new SQLException("ORA-29500: NAMED keyword is required in CREATE JAVA " + st.kind.toUpperCase(),
                                   "42000", 29500);
        // a member of a jar loaded with flag 4 is made under its plain name, then renamed: an object
        // of the plain name is set aside meanwhile, the jar's own one is replaced
        String[] jar = JavaDictionary.loadingJar();
        String plain = name, pre = null;
        if (jar != null && (Integer.parseInt(jar[2]) & 4) != 0)
        {
            plain = name == null ? new org.objectweb.asm.ClassReader(data).getClassName() : name;
            pre = plain.startsWith("///") ? null : "///" + jar[1] + "///" + plain;
        }
        if (pre != null)
        {
            rename(conn, s, type(st.kind), plain, "//aside//" + plain);
            rename(conn, s, type(st.kind), pre, plain);
        }
        Handle h;
        try
        {
            if (st.kind.equals("class"))
                h = ClassHandle.create(data, s, r, definer, st.replace, false, st.resolve);
            else if (st.kind.equals("source"))
                h = SourceHandle.create(data, name, s, r, definer, st.replace, st.resolve);
            else
                h = ResourceHandle.create(data, name, s, st.replace);
        }
        catch (RuntimeException e)
        {
            if (pre != null)
            {
                rename(conn, s, type(st.kind), plain, pre);
                rename(conn, s, type(st.kind), "//aside//" + plain, plain);
            }
            throw e;
        }
        String made = h.name();
        if (jar != null)
        {
            // a member of the jar being loaded; with flag 4 its name is "///jar///name"
            if ((Integer.parseInt(jar[2]) & 4) != 0 && !made.startsWith("///"))
                made = "///" + jar[1] + "///" + made;
            // a renamed class no longer names itself among the classes it refers to
            String refs = null;
            if (h.type() == 29 && !made.equals(h.name()))
                refs = String.join("\n", JavaResolution.references(data)) + "\n";
            try (java.sql.PreparedStatement p = conn.prepareStatement(
                     "update SYS.JAVAOBJ$ set JAR = ?, NAME = ?, REFS = coalesce(?, REFS)"
                     + " where OWNER# = ? and NAME = ? and TYPE# = ?"))
            {
                p.setString(1, jar[1]);
                p.setString(2, made);
                p.setString(3, refs);
                p.setInt(4, s.ownerNumber());
                p.setString(5, h.name());
                p.setInt(6, h.type());
                p.executeUpdate();
            }
            h = Handle.lookup(made, s, h.type());
            if (pre != null)
                rename(conn, s, h.type(), "//aside//" + plain, plain);
        }
        JavaDictionary.setMd5(s.toString(), made, h.type(), data);
        if (st.resolve)
            h.resolve();
        lastName = made;
    }

    private static void alter(JavaDdlStatement st) throws SQLException
    {
        Handle h = lookup(st.schema, st.name, type(st.kind));
        if (st.resolver != null)
            h.setResolver(resolver(st.resolver));
        if (st.definer != null)
            h.setDefiners(st.definer.booleanValue());
        if (st.resolve)
            h.resolve();
    }

    /** The contents: the row of the subquery, a bind (? is the first, :n the n-th) or a literal. */
    private static byte[] content(Connection conn, JavaDdlStatement st, Object[] binds) throws SQLException
    {
        Object o;
        if (st.text != null)
            o = st.text;
        else if (st.subquery != null)
            try (Statement q = conn.createStatement(); ResultSet rs = q.executeQuery(st.subquery))
            {
                if (!rs.next())
                    throw new SQLException("ORA-01403: no data found", "02000", 1403);
                o = rs.getBytes(1);
            }
        else if (st.value.startsWith("'"))
            o = st.value.substring(1, st.value.length() - 1).replace("''", "'");
        else
        {
            int n = st.value.equals("?") ? 0 : Integer.parseInt(st.value.substring(1)) - 1;
            o = n < binds.length ? binds[n] : null;
        }
        if (o == null)
            throw new SQLException("ORA-01008: not all variables bound", "07000", 1008);
        return o instanceof byte[] ? (byte[]) o : o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** the name of the first type a source declares */
    private static String sourceName(byte[] data) throws SQLException
    {
        try
        {
            return SqljDecl.run("source", new StringReader(new String(data, StandardCharsets.UTF_8))).getFirstName();
        }
        catch (Exception | Error e)
        {
            throw new SQLException("ORA-29535: source requires recompilation: " + e.getMessage(), "42000", 29535);
        }
    }

    private static Resolver resolver(String spec) throws SQLException
    {
        if (spec == null)
            return null;
        try
        {
            return new Resolver(spec);
        }
        catch (Exception e)
        {
            throw new SQLException("ORA-29533: invalid resolver " + spec + ": " + e.getMessage(), "42000", 29533);
        }
    }

    private static void rename(Connection conn, Schema s, int type, String from, String to) throws SQLException
    {
        try (java.sql.PreparedStatement p = conn.prepareStatement(
                 "update SYS.JAVAOBJ$ set NAME = ? where OWNER# = ? and NAME = ? and TYPE# = ?"))
        {
            p.setString(1, to);
            p.setInt(2, s.ownerNumber());
            p.setString(3, from);
            p.setInt(4, type);
            p.executeUpdate();
        }
    }

    private static int type(String kind)
    {
        return kind.equals("source") ? 28 : kind.equals("class") ? 29 : 30;
    }

    private static Handle lookup(String schema, String name, int type) throws SQLException
    {
        Schema s = schema == null ? Schema.currentSchema() : schema(schema);
        Handle h = Handle.lookup(name, s, type, !name.startsWith("///"));
        if (h == null)
            throw new SQLException("ORA-04043: object " + name + " does not exist", "42000", 4043);
        return h;
    }

    private static Schema schema(String name) throws SQLException
    {
        Schema s = Schema.lookup(name);
        if (s == null)
            s = Schema.lookupRole(name);
        if (s == null)
            throw new SQLException("ORA-01917: user or role '" + name + "' does not exist", "42000", 1917);
        return s;
    }
}
