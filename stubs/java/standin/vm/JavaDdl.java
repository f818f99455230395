// Stand-in for the host's DDL on Java objects: create, alter, drop, grant and revoke on Java
// sources, classes and resources, done through the project's handles (oracle.aurora.rdbms).
package standin.vm;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.KGEException;
import oracle.aurora.rdbms.ModifyPermissionException;
import oracle.aurora.rdbms.NameInUseException;
import oracle.aurora.rdbms.ResourceHandle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SourceHandle;

/**
 * The statements (names in double quotes keep their case, "SCHEMA"."name" names another schema):
 * <pre>
 *   create [or replace] [and resolve|and compile] [noforce] java source named NAME as TEXT
 *   create [or replace] [and resolve|and compile] [noforce] java {source|resource} named NAME using BIND
 *   create [or replace] [and resolve|and compile] [noforce] java class [schema S] using BIND
 *   alter java {source|class} NAME {resolve|compile}
 *   drop java {source|class|resource} NAME
 *   {grant|revoke} execute on java {source|class|resource} NAME {to|from} USER
 * </pre>
 * BIND is ? or :name (a byte array or text) or a quoted literal.
 */
public class JavaDdl
{
    private static final String NAME = "((?:\"[^\"]+\"|[\\w$#/.]+)(?:\\s*\\.\\s*(?:\"[^\"]+\"|[\\w$#/.]+))?)";
    private static final Pattern CREATE = Pattern.compile(
        "\\s*create\\s+(or\\s+replace\\s+)?(and\\s+(resolve|compile)\\s+)?(noforce\\s+)?java\\s+(source|resource|class)"
        + "(?:\\s+named\\s+" + NAME + ")?(?:\\s+schema\\s+" + NAME + ")?\\s+(as|using)\\s+(.*?)\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ALTER = Pattern.compile(
        "\\s*alter\\s+java\\s+(source|class)\\s+" + NAME + "\\s+(resolve|compile)\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DROP = Pattern.compile(
        "\\s*drop\\s+java\\s+(source|class|resource)\\s+" + NAME + "\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern GRANT = Pattern.compile(
        "\\s*(grant|revoke)\\s+execute\\s+on\\s+java\\s+(source|class|resource)\\s+" + NAME + "\\s+(?:to|from)\\s+"
        + NAME + "\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static void run(String text, Object[] binds) throws SQLException
    {
        try
        {
            Matcher m;
            if ((m = CREATE.matcher(text)).matches())
                create(m, binds);
            else if ((m = ALTER.matcher(text)).matches())
            {
                Handle h = lookup(m.group(2), type(m.group(1)));
                if (h.resolve() != 1)
                    throw new SQLException("ORA-24344: success with compilation error", "42000", 24344);
            }
            else if ((m = DROP.matcher(text)).matches())
                lookup(m.group(2), type(m.group(1))).drop();
            else if ((m = GRANT.matcher(text)).matches())
            {
                Handle h = lookup(m.group(3), type(m.group(2)));
                Schema grantee = schema(unquote(m.group(4)));
                if (m.group(1).equalsIgnoreCase("grant"))
                    h.grantExecutePrivilege(grantee);
                else
                    h.revokeExecutePrivilege(grantee);
            }
            else
                throw new SQLException("ORA-00900: invalid SQL statement", "42000", 900);
        }
        catch (NameInUseException e)
        {
            throw new SQLException("ORA-00955: name is already used by an existing object: " + e.getMessage(), "42000", 955);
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

    private static void create(Matcher m, Object[] binds) throws SQLException
    {
        boolean replace = m.group(1) != null;
        boolean resolve = m.group(2) != null;
        String kind = m.group(5).toLowerCase();
        Schema schema = m.group(7) != null ? schema(unquote(m.group(7))) : null;
        String name = null;
        if (m.group(6) != null)
        {
            String[] q = qualified(m.group(6));
            if (q[0] != null)
                schema = schema(q[0]);
            name = q[1];
        }
        byte[] data;
        if (m.group(8).equalsIgnoreCase("as"))
            data = m.group(9).getBytes(StandardCharsets.UTF_8);
        else
            data = value(m.group(9), binds);
        if (!kind.equals("class") && name == null)
            throw new SQLException("ORA-29500: NAMED keyword is invalid in CREATE JAVA CLASS / required here", "42000", 29500);
        if (kind.equals("class"))
            ClassHandle.create(data, schema, null, false, replace, false, resolve);
        else if (kind.equals("source"))
            SourceHandle.create(data, name, schema, null, false, replace, resolve);
        else
            ResourceHandle.create(data, name, schema, replace);
    }

    /** The bytes of a bind (? in order, or :n) or of a quoted literal. */
    private static byte[] value(String v, Object[] binds) throws SQLException
    {
        Object o;
        if (v.startsWith("'") && v.endsWith("'") && v.length() > 1)
            o = v.substring(1, v.length() - 1).replace("''", "'");
        else if (v.equals("?") || v.startsWith(":"))
            o = binds.length > 0 ? binds[0] : null;
        else
            throw new SQLException("ORA-00900: invalid SQL statement", "42000", 900);
        if (o instanceof byte[])
            return (byte[])o;
        if (o == null)
            throw new SQLException("ORA-01008: not all variables bound", "07000", 1008);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static int type(String kind)
    {
        kind = kind.toLowerCase();
        return kind.equals("source") ? 28 : kind.equals("class") ? 29 : 30;
    }

    private static Handle lookup(String qualifiedName, int type) throws SQLException
    {
        String[] q = qualified(qualifiedName);
        Schema s = q[0] == null ? Schema.currentSchema() : schema(q[0]);
        Handle h = Handle.lookup(q[1], s, type, true);
        if (h == null)
            throw new SQLException("ORA-04043: object " + q[1] + " does not exist", "42000", 4043);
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

    /** {schema or null, name}; unquoted names are upper case, except names with / or . */
    private static String[] qualified(String n)
    {
        Matcher m = Pattern.compile("(\"[^\"]+\"|[\\w$#]+)\\s*\\.\\s*(\"[^\"]+\")").matcher(n);
        if (m.matches())
            return new String[] { unquote(m.group(1)), unquote(m.group(2)) };
        return new String[] { null, unquote(n) };
    }

    private static String unquote(String n)
    {
        n = n.trim();
        if (n.startsWith("\"") && n.endsWith("\""))
            return n.substring(1, n.length() - 1);
        return n.indexOf('/') >= 0 || n.indexOf('.') >= 0 ? n : n.toUpperCase();
    }
}
