// Stand-in database server part: PL/SQL packages of Java call specs.
package standin.db;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in database server part: PL/SQL packages of Java call specs, one row per subprogram in
 * SYS.STANDIN_PACKAGE$ (made on first use).
 * <pre>
 * create [or replace] package [schema.]name [authid definer|current_user] as|is
 *   procedure name [(arg [in] type, ...)] as|is language java name 'class.method(type, ...)';
 *   function name [(arg [in] type, ...)] return type as|is language java name 'class.method(type, ...) return type';
 *   ...
 * end [name];
 * drop package [schema.]name
 * </pre>
 * A call of package.subprogram or schema.package.subprogram (the dispatcher's) runs the named
 * public static method, loaded through StandinDb.loader (the session's VM), with the PL/SQL
 * values converted to its parameter types; a String[] parameter (main) takes all the values.
 * Overloads are told apart by the number of arguments, then by which converts. Unquoted names
 * are upper case; a call matches a name as written or in upper case.
 */
public class Packages
{
    /**
     * Only package specifications made of Java call specs are recognised. Oracle also takes
     * package bodies and full PL/SQL code, which this stub rejects with PLS-00103.
     */
    static final Pattern DDL = Pattern.compile("\\s*(create(\\s+or\\s+replace)?|drop)\\s+package\\b",
                                               Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final String NAME = "(\"[^\"]+\"|[A-Za-z][\\w$#]*)";
    /**
     * The authid clause is matched but has no effect here, unlike Oracle's definer or invoker
     * rights. The name after end is not checked against the package name, whereas Oracle rejects a
     * mismatch.
     */
    private static final Pattern CREATE = Pattern.compile(
        "\\s*create(\\s+or\\s+replace)?\\s+package\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME
        + "(?:\\s+authid\\s+\\w+)?\\s+(?:as|is)\\s(.*)\\bend(?:\\s+" + NAME + ")?\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DROP = Pattern.compile(
        "\\s*drop\\s+package\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME + "\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SUBPROGRAM = Pattern.compile(
        "\\s*(procedure|function)\\s+" + NAME + "\\s*(?:\\(([^)]*)\\))?\\s*(?:return\\s+\\w+\\s*)?"
        + "(?:as|is)\\s+language\\s+java\\s+name\\s+'([^']*)'\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern JAVA = Pattern.compile(
        "\\s*([\\w$.]+)\\.([\\w$]+)\\s*\\(([^)]*)\\)\\s*(return\\s+\\S+\\s*)?");

    private static final String TABLE = "SYS.STANDIN_PACKAGE$";

    /** Runs create [or replace] package or drop package on the session connection, and commits. */
    static void ddl(Connection conn, String text) throws SQLException
    {
        try (Statement s = conn.createStatement())
        {
            s.execute("create table if not exists " + TABLE + " (OWNER varchar(128), PACKAGE varchar(128),"
                      + " SEQ int, NAME varchar(128), ARGS int, JAVA varchar(4000))");
        }
        Matcher m = CREATE.matcher(text);
        boolean create = m.matches();
        if (!create && !(m = DROP.matcher(text)).matches())
            throw new SQLException("ORA-06550: PLS-00103: package text not understood (stand-in: call specs only): "
                                   + text, "65000", 6550);
        int g = create ? 2 : 1;
        String owner = (m.group(g) == null ? conn.getMetaData().getUserName() : ident(m.group(g)));
        String pkg = ident(m.group(g + 1));
        List<String[]> subs = new ArrayList<String[]>();
        if (create)
            for (String item : m.group(4).split(";"))
            {
                if (item.trim().isEmpty())
                    continue;
                Matcher s = SUBPROGRAM.matcher(item);
                if (!s.matches() || !JAVA.matcher(s.group(4)).matches())
                    throw new SQLException("ORA-06550: PLS-00103: not a Java call spec (stand-in): " + item.trim(),
                                           "65000", 6550);
                // Only the count of declared parameters is kept. Their PL/SQL types and modes, and
                // the return type, are dropped, so values are converted to the Java parameter
                // types alone rather than through the declared PL/SQL types as in Oracle.
                int args = (s.group(3) == null || s.group(3).trim().isEmpty() ? 0 : s.group(3).split(",").length);
                subs.add(new String[] { ident(s.group(2)), String.valueOf(args), s.group(4) });
            }
        int found;
        try (PreparedStatement q = conn.prepareStatement("select count(*) from " + TABLE
                                                         + " where OWNER = ? and PACKAGE = ?"))
        {
            q.setString(1, owner);
            q.setString(2, pkg);
            ResultSet r = q.executeQuery();
            r.next();
            found = r.getInt(1);
        }
        if (!create && found == 0)
            throw new SQLException("ORA-04043: object " + pkg + " does not exist", "42000", 4043);
        if (create && found > 0 && m.group(1) == null)
            throw new SQLException("ORA-00955: name is already used by an existing object", "42000", 955);
        try (PreparedStatement d = conn.prepareStatement("delete from " + TABLE + " where OWNER = ? and PACKAGE = ?"))
        {
            d.setString(1, owner);
            d.setString(2, pkg);
            d.executeUpdate();
        }
        try (PreparedStatement i = conn.prepareStatement("insert into " + TABLE + " values (?, ?, ?, ?, ?, ?)"))
        {
            for (int n = 0; n < subs.size(); n++)
            {
                i.setString(1, owner);
                i.setString(2, pkg);
                i.setInt(3, n);
                i.setString(4, subs.get(n)[0]);
                i.setInt(5, Integer.parseInt(subs.get(n)[1]));
                i.setString(6, subs.get(n)[2]);
                i.executeUpdate();
            }
        }
        conn.commit();   // DDL commits
    }

    private static String ident(String name)
    {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
    }

    /** {ARGS, JAVA} of the subprograms that package.name or schema.package.name names */
    private static List<String[]> subprograms(Connection conn, String name) throws SQLException
    {
        List<String[]> subs = new ArrayList<String[]>();
        String[] n = name.split("\\.");
        if (n.length < 2 || n.length > 3)
            return subs;
        String owner = (n.length == 3 ? n[0] : conn.getMetaData().getUserName());
        String pkg = n[n.length - 2], sub = n[n.length - 1];
        try (PreparedStatement p = conn.prepareStatement("select ARGS, JAVA from " + TABLE + " where OWNER in (?, ?)"
                                                         + " and PACKAGE in (?, ?) and NAME in (?, ?) order by SEQ"))
        {
            String[] v = { owner, owner.toUpperCase(), pkg, pkg.toUpperCase(), sub, sub.toUpperCase() };
            for (int i = 0; i < v.length; i++)
                p.setString(i + 1, v[i]);
            ResultSet r = p.executeQuery();
            while (r.next())
                subs.add(new String[] { r.getString(1), r.getString(2) });
        }
        catch (SQLException ex)
        {
            if (ex.getErrorCode() != 42102 && ex.getErrorCode() != 42104)   // no table: no packages yet
                throw ex;
        }
        return subs;
    }

    /** True if the name is a subprogram of a package. */
    static boolean declares(Connection conn, String name) throws SQLException
    {
        return !subprograms(conn, name).isEmpty();
    }

    /** Calls the subprogram with these PL/SQL values; the Java result, or null. */
    static Object call(Connection conn, String name, Object[] values) throws SQLException
    {
        for (String[] s : subprograms(conn, name))
        {
            if (Integer.parseInt(s[0]) != values.length)
                continue;
            Matcher j = JAVA.matcher(s[1]);
            j.matches();
            Method method;
            try
            {
                Class<?> c = StandinDb.loader.loadClass(j.group(1));   // as the VM has it now, not as first named
                String[] names = (j.group(3).trim().isEmpty() ? new String[0] : j.group(3).split(","));
                Class<?>[] types = new Class<?>[names.length];
                for (int i = 0; i < names.length; i++)
                    types[i] = type(names[i].trim());
                method = c.getMethod(j.group(2), types);
            }
            catch (ClassNotFoundException | LinkageError ex)
            {
                throw new SQLException("ORA-29540: class " + j.group(1) + " does not exist", "65000", 29540, ex);
            }
            catch (NoSuchMethodException ex)
            {
                throw new SQLException("ORA-29531: no method " + j.group(2) + " in class " + j.group(1), "65000", 29531);
            }
            if (!Modifier.isStatic(method.getModifiers()))
                throw new SQLException("ORA-29531: no method " + j.group(2) + " in class " + j.group(1), "65000", 29531);
            Class<?>[] types = method.getParameterTypes();
            Object[] a;
            try
            {
                if (types.length == 1 && types[0] == String[].class)
                {
                    String[] strings = new String[values.length];
                    for (int i = 0; i < values.length; i++)
                        strings[i] = (String) Dispatcher.convert(values[i], String.class);
                    a = new Object[] { strings };
                }
                else
                {
                    a = new Object[types.length];
                    for (int i = 0; i < a.length; i++)
                        a[i] = Dispatcher.convert(values[i], types[i]);
                }
            }
            catch (SQLException | RuntimeException ex)
            {
                continue;   // another overload may take these values
            }
            try
            {
                return method.invoke(null, a);
            }
            catch (InvocationTargetException ex)
            {
                Throwable t = ex.getCause();
                // A SQLException whose message carries an ORA- code passes through unchanged,
                // whereas Oracle reports any uncaught Java exception, SQLException included, as
                // ORA-29532.
                if (t instanceof SQLException && String.valueOf(t.getMessage()).contains("ORA-"))
                    throw (SQLException) t;
                throw new SQLException("ORA-29532: Java call terminated by uncaught Java exception: " + t, "65000",
                                       29532, t);
            }
            catch (IllegalAccessException ex)
            {
                throw new SQLException("ORA-29532: " + ex, "65000", 29532, ex);
            }
        }
        throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call to '"
                               + name.toUpperCase() + "'", "65000", 6550);
    }

    private static Class<?> type(String name) throws ClassNotFoundException
    {
        if (name.endsWith("[]"))
            return Array.newInstance(type(name.substring(0, name.length() - 2).trim()), 0).getClass();
        switch (name)
        {
        case "int": return int.class;
        case "long": return long.class;
        case "short": return short.class;
        case "byte": return byte.class;
        case "float": return float.class;
        case "double": return double.class;
        case "boolean": return boolean.class;
        case "char": return char.class;
        default: return Class.forName(name, false, StandinDb.loader);
        }
    }
}
