// Stand-in database server part: the PL/SQL dispatcher, the H2 alias STANDIN_CALL(text, binds).
package standin.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;

/**
 * Stand-in database server part: the PL/SQL dispatcher, the H2 alias STANDIN_CALL(text, binds).
 * binds is the serialized Object[] of the IN values by bind position (index 0 is bind 1); the
 * answer is the serialized Object[] of the OUT values by the same positions. During the call
 * StandinDb.session holds the session's connection.
 * <p>
 * It runs DDL on Java objects through StandinDb.javaDdl, create/drop package through Packages, and this PL/SQL subset:
 * "call f(...)", "{[? =] call f(...)}" and "[declare (name type [:= expr];)...] begin stmt...
 * end;". Statements: "null;", "commit;", "rollback;", "f(...);", "f;", "target := expr;" (a bind
 * or a local), "if expr [is [not] null] then stmt... [else stmt...] end if;" and "execute
 * immediate expr [into local];" (SQL on the session connection; DDL on Java objects goes to the
 * hook). An expression is a literal ('text', number, null, true, false), a bind (? or :name,
 * numbered by position in the text), a local, a call of a call spec (CallSpecs, Packages) or expr || expr.
 * Anything else is ORA-06550.
 */
public class Dispatcher
{
    private static final Pattern JAVA_DDL = Pattern.compile(
        "\\s*((create(\\s+or\\s+replace)?(\\s+and\\s+(compile|resolve))?(\\s+noforce)?|alter|drop)\\s+java\\b"
        + "|(grant|revoke)\\b.*\\bon\\s+java\\b|(grant|revoke)\\s+execute\\s+on\\s+\""
        + "|(create(\\s+or\\s+replace)?|drop)\\s+public\\s+synonym\\b)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static byte[] call(Connection conn, String text, byte[] bindBytes) throws SQLException
    {
        Object[] binds = (Object[]) read(bindBytes);
        Connection prev = StandinDb.session.get();
        StandinDb.session.set(conn);
        ClassLoader context = standin.vm.Vm.beginCall();
        try
        {
            if (JAVA_DDL.matcher(text).lookingAt())
            {
                javaDdl(conn, text, binds);
                return write(new Object[binds.length]);
            }
            if (Packages.DDL.matcher(text).lookingAt())
            {
                Packages.ddl(conn, text);
                return write(new Object[binds.length]);
            }
            Dispatcher d = new Dispatcher(conn, text, binds);
            d.block();
            return write(d.outs);
        }
        finally
        {
            if (prev == null)
                standin.vm.Vm.endOfCall();
            StandinDb.session.set(prev);
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    private static void javaDdl(Connection conn, String text, Object[] binds) throws SQLException
    {
        if (StandinDb.javaDdl == null)
            throw new SQLException("ORA-03001: unimplemented feature (stand-in: no handler for DDL on Java objects)",
                                   "0A000", 3001);
        StandinDb.javaDdl.run(conn, text, binds);
    }

    // ---- tokens

    private static final Pattern TOKEN = Pattern.compile(
        "\\s+|--[^\\n]*|/\\*.*?\\*/"                          // skipped
        + "|(\"[^\"]*\"|[A-Za-z][\\w$#]*(?:\\s*\\.\\s*(?:\"[^\"]*\"|[A-Za-z][\\w$#]*))*)" // 1 name
        + "|('(?:[^']|'')*')"                                 // 2 string
        + "|(\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?|\\.\\d+)"      // 3 number
        + "|(\\?|:\\w+)"                                      // 4 bind
        + "|(:=|\\|\\||=>|[-+*/(),;{}=])",                    // 5 symbol
        Pattern.DOTALL);

    private final Connection conn;
    private final String text;
    private final Object[] binds;
    private final Object[] outs;
    private final List<String> tokens = new ArrayList<String>();
    private final List<Integer> kinds = new ArrayList<Integer>();
    private final List<Integer> where = new ArrayList<Integer>();
    private final java.util.Map<String, Object> vars = new java.util.HashMap<String, Object>();
    private int pos;
    private int nbinds;

    private Dispatcher(Connection conn, String text, Object[] binds) throws SQLException
    {
        this.conn = conn;
        this.text = text;
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length())
        {
            if (!m.find(at) || m.start() != at)
                throw syntax(at, text.substring(at, Math.min(text.length(), at + 10)));
            for (int g = 1; g <= 5; g++)
                if (m.group(g) != null)
                {
                    tokens.add(m.group(g));
                    kinds.add(g);
                    where.add(at);
                }
            at = m.end();
        }
        int count = 0;
        for (int k : kinds)
            if (k == 4)
                count++;
        // Placeholders with no value sent are padded with null here. Oracle instead rejects the
        // statement with ORA-01008 (not all variables bound).
        this.binds = (binds.length >= count ? binds : java.util.Arrays.copyOf(binds, count));
        outs = new Object[this.binds.length];
    }

    private String peek()
    {
        return (pos < tokens.size() ? tokens.get(pos) : "");
    }

    private boolean is(String s)
    {
        return peek().equalsIgnoreCase(s) && kinds.get(pos) != 2;
    }

    private boolean take(String s)
    {
        if (!is(s))
            return false;
        pos++;
        return true;
    }

    private void expect(String s) throws SQLException
    {
        if (!take(s))
            throw syntax(pos < where.size() ? where.get(pos) : text.length(), peek());
    }

    private SQLException syntax(int at, String found)
    {
        int line = 1, col = 1;
        for (int i = 0; i < at; i++)
        {
            col++;
            if (text.charAt(i) == '\n')
            {
                line++;
                col = 1;
            }
        }
        return new SQLException("ORA-06550: line " + line + ", column " + col
                                + ": PLS-00103: Encountered the symbol \"" + (found.isEmpty() ? "end-of-file" : found)
                                + "\" (stand-in PL/SQL subset)", "65000", 6550);
    }

    // ---- statements: parsed first, then run

    private interface Step
    {
        Object run() throws SQLException;
    }

    private void block() throws SQLException
    {
        List<Step> steps = new ArrayList<Step>();
        if (take("{"))
        {
            Step target = null;
            if (pos < tokens.size() && kinds.get(pos) == 4)
            {
                target = bind();
                expect("=");
            }
            expect("call");
            steps.add(assign(target, expr()));
            expect("}");
        }
        else if (take("call"))
        {
            steps.add(expr());
            take(";");
        }
        else
        {
            if (take("declare"))
                while (!is("begin"))
                {
                    final String name = name();
                    vars.put(name, null);
                    // Only the local's name is kept: the declared type, any size or constraint,
                    // and NOT NULL or CONSTANT are skipped here. A local therefore takes whatever
                    // value is assigned to it, whereas Oracle PL/SQL converts an assigned value to
                    // the declared type or raises an error.
                    while (!is(":=") && !is(";") && pos < tokens.size())
                        pos++;
                    if (take(":="))
                        steps.add(assign(new Var(name), expr()));
                    expect(";");
                }
            expect("begin");
            steps.addAll(statements("end"));
            take(";");
        }
        if (pos < tokens.size())
            throw syntax(where.get(pos), peek());
        for (Step s : steps)
            s.run();
    }

    private List<Step> statements(String... ends) throws SQLException
    {
        List<Step> steps = new ArrayList<Step>();
        for (;;)
        {
            for (String e : ends)
                if (take(e))
                    return steps;
            steps.add(statement());
        }
    }

    private String name() throws SQLException
    {
        if (pos >= tokens.size() || kinds.get(pos) != 1)
            throw syntax(pos < where.size() ? where.get(pos) : text.length(), peek());
        return tokens.get(pos++).replaceAll("\\s+", "").replace("\"", "").toLowerCase();
    }

    private Step statement() throws SQLException
    {
        Step s;
        if (take("null"))
            s = () -> null;
        else if (take("commit"))
            s = () -> {
                conn.commit();
                return null;
            };
        else if (take("rollback"))
            s = () -> {
                conn.rollback();
                return null;
            };
        else if (take("if"))
        {
            final Step cond = condition();
            expect("then");
            final List<Step> then = statements("else", "end");
            final List<Step> other = (tokens.get(pos - 1).equalsIgnoreCase("else") ? statements("end")
                                      : new ArrayList<Step>());
            expect("if");
            s = () -> {
                // Only Boolean.TRUE takes the THEN branch; a null, a number or a string silently
                // takes the ELSE branch. Oracle PL/SQL requires a BOOLEAN condition and rejects
                // any other type at compile time.
                for (Step t : (Boolean.TRUE.equals(cond.run()) ? then : other))
                    t.run();
                return null;
            };
        }
        else if (take("execute"))
        {
            expect("immediate");
            final Step sql = expr();
            final Step into = (take("into") ? new Var(name()) : null);
            s = () -> {
                String q = String.valueOf(sql.run());
                if (JAVA_DDL.matcher(q).lookingAt())
                {
                    javaDdl(conn, q, new Object[0]);
                    return null;
                }
                try (Statement st = conn.createStatement())
                {
                    if (into == null)
                        st.execute(q);
                    else
                        try (java.sql.ResultSet rs = st.executeQuery(q))
                        {
                            // Only the first row is read and any further rows are ignored.
                            // Oracle's EXECUTE IMMEDIATE ... INTO raises ORA-01422 (exact fetch
                            // returns more than requested number of rows) when the query gives
                            // more than one row.
                            if (!rs.next())
                                throw new SQLException("ORA-01403: no data found", "02000", 1403);
                            vars.put(((Var) into).name, plain(rs.getObject(1)));
                        }
                }
                return null;
            };
        }
        else if (pos < tokens.size() && (kinds.get(pos) == 4 || vars.containsKey(tokens.get(pos).toLowerCase())))
        {
            Step target = (kinds.get(pos) == 4 ? bind() : new Var(name()));
            expect(":=");
            s = assign(target, expr());
        }
        else
            s = expr();
        expect(";");
        return s;
    }

    /** expr [is [not] null] */
    private Step condition() throws SQLException
    {
        final Step e = expr();
        if (!take("is"))
            return e;
        final boolean not = take("not");
        expect("null");
        return () -> (e.run() == null) != not;
    }

    private Step assign(final Step target, final Step value)
    {
        if (target == null)
            return value;
        return () -> {
            Object v = plain(value.run());
            if (target instanceof Var)
                vars.put(((Var) target).name, v);
            else
                outs[((Bind) target).n] = v;
            return null;
        };
    }

    private final class Var implements Step
    {
        final String name;

        Var(String name)
        {
            this.name = name;
        }

        public Object run()
        {
            return vars.get(name);
        }
    }

    private final class Bind implements Step
    {
        final int n = nbinds++;

        public Object run()
        {
            return binds[n];
        }
    }

    private Step bind()
    {
        pos++;
        return new Bind();
    }

    private Step expr() throws SQLException
    {
        Step left = term();
        while (take("||"))
        {
            final Step a = left, b = term();
            left = () -> {
                Object x = plain(a.run()), y = plain(b.run());
                return (x == null ? "" : str(x)) + (y == null ? "" : str(y));
            };
        }
        return left;
    }

    private Step term() throws SQLException
    {
        if (pos >= tokens.size())
            throw syntax(text.length(), "");
        String t = tokens.get(pos);
        int kind = kinds.get(pos);
        if (kind == 4)
            return bind();
        pos++;
        if (kind == 2)
        {
            final String s = t.substring(1, t.length() - 1).replace("''", "'");
            return () -> (s.isEmpty() ? null : s);
        }
        if (kind == 3)
        {
            final BigDecimal d = new BigDecimal(t);
            return () -> d;
        }
        if (kind == 1 && t.equalsIgnoreCase("null"))
            return () -> null;
        if (kind == 1 && (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")))
        {
            final Boolean b = Boolean.valueOf(t.toLowerCase());
            return () -> b;
        }
        if (kind != 1)
            throw syntax(where.get(pos - 1), t);
        final String name = t.replaceAll("\\s+", "").replace("\"", "");
        if (vars.containsKey(name.toLowerCase()))
            return new Var(name.toLowerCase());
        final List<Step> args = new ArrayList<Step>();
        if (take("("))
        {
            if (!take(")"))
            {
                do
                    args.add(expr());
                while (take(","));
                expect(")");
            }
        }
        return () -> invoke(name, args);
    }

    // ---- calls

    private Object invoke(String name, List<Step> args) throws SQLException
    {
        String target = CallSpecs.lookup(name);
        if (target == null && Packages.declares(conn, name))
        {
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++)
                values[i] = args.get(i).run();
            return Packages.call(conn, name, values);
        }
        if (target == null)
            throw new SQLException("ORA-06550: PLS-00201: identifier '" + name.toUpperCase() + "' must be declared",
                                   "65000", 6550);
        int dot = target.lastIndexOf('.');
        Method method = null;
        try
        {
            Class<?> c = Class.forName(target.substring(0, dot), true, StandinDb.loader);
            // The method is chosen by name and parameter count only. Among such overloads, the one
            // with the most array parameters that all receive binds wins, and a later method
            // replaces the current one only on a strictly higher score. Oracle instead binds a
            // call spec to the one exact Java signature written in its declaration.
            for (Method m : c.getMethods())
                if (m.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == args.size() && (method == null || outs(m, args) > outs(method, args)))
                    method = m;
        }
        catch (ClassNotFoundException | LinkageError ex)
        {
            throw new SQLException("ORA-29540: class " + target.substring(0, dot) + " does not exist", "65000", 29540, ex);
        }
        if (method == null)
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call to '"
                                   + name.toUpperCase() + "'", "65000", 6550);
        Class<?>[] types = method.getParameterTypes();
        Object[] a = new Object[types.length];
        for (int i = 0; i < a.length; i++)
        {
            Step s = args.get(i);
            if (types[i].isArray() && types[i] != byte[].class && s instanceof Bind)
            {
                a[i] = Array.newInstance(types[i].getComponentType(), 1);
                Array.set(a[i], 0, convert(s.run(), types[i].getComponentType()));
            }
            else
                a[i] = convert(s.run(), types[i]);
        }
        Object r;
        try
        {
            r = method.invoke(null, a);
        }
        catch (InvocationTargetException ex)
        {
            Throwable t = ex.getCause();
            if (t instanceof SQLException && String.valueOf(t.getMessage()).contains("ORA-"))
                throw (SQLException) t;
            throw new SQLException("ORA-29532: Java call terminated by uncaught Java exception: " + t, "65000", 29532, t);
        }
        catch (IllegalAccessException ex)
        {
            throw new SQLException("ORA-29532: " + ex, "65000", 29532, ex);
        }
        for (int i = 0; i < a.length; i++)
            if (types[i].isArray() && types[i] != byte[].class && args.get(i) instanceof Bind)
                outs[((Bind) args.get(i)).n] = plain(Array.get(a[i], 0));
        return r;
    }

    /** Of overloads with as many parameters: the OUT (array) parameters that get a bind; -1 if one gets none. */
    private static int outs(Method m, List<Step> args)
    {
        int n = 0;
        for (int i = 0; i < args.size(); i++)
            if (m.getParameterTypes()[i].isArray() && m.getParameterTypes()[i] != byte[].class)
                n = (n < 0 || !(args.get(i) instanceof Bind) ? -1 : n + 1);
        return n;
    }

    private static String str(Object v)
    {
        return (v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
    }

    /** A PL/SQL value as the Java type of a call-spec parameter. */
    static Object convert(Object v, Class<?> t) throws SQLException
    {
        v = plain(v);
        if (v == null)
        {
            if (!t.isPrimitive())
                return null;
            v = (t == boolean.class ? (Object) Boolean.FALSE : BigDecimal.ZERO);
        }
        if (t.isInstance(v))
            return v;
        if (t == String.class)
            return (v instanceof byte[] ? new String((byte[]) v) : str(v));
        if (t == NUMBER.class)
            return new NUMBER(number(v));
        if (t == CHAR.class)
            return new CHAR(str(v), null);
        if (t == BLOB.class || t == Blob.class)
            return new BLOB((byte[]) v);
        if (t == byte[].class && v instanceof String)
            return ((String) v).getBytes();
        if (t == boolean.class || t == Boolean.class)
            return (v instanceof Boolean ? v : number(v).signum() != 0);
        BigDecimal d = number(v);
        if (t == int.class || t == Integer.class)
            return d.intValue();
        if (t == long.class || t == Long.class)
            return d.longValue();
        if (t == short.class || t == Short.class)
            return d.shortValue();
        if (t == double.class || t == Double.class)
            return d.doubleValue();
        if (t == float.class || t == Float.class)
            return d.floatValue();
        throw new SQLException("ORA-06550: PLS-00306: cannot pass " + v.getClass().getName() + " as " + t.getName(),
                               "65000", 6550);
    }

    private static BigDecimal number(Object v) throws SQLException
    {
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        if (v instanceof Boolean)
            return ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO);
        try
        {
            return new BigDecimal(v.toString().trim());
        }
        catch (NumberFormatException ex)
        {
            throw new SQLException("ORA-06502: PL/SQL: numeric or value error: " + v, "65000", 6502);
        }
    }

    /** A Java value as it travels to and from the client: BigDecimal, String, byte[], Boolean, ... */
    static Object plain(Object v) throws SQLException
    {
        if (v == null || v instanceof BigDecimal || v instanceof String || v instanceof byte[] || v instanceof Boolean)
            return v;
        if (v instanceof NUMBER)
            return ((NUMBER) v).bigDecimalValue();
        if (v instanceof Number)
            return new BigDecimal(v.toString());
        if (v instanceof BLOB)
            return ((BLOB) v).getBytes();
        if (v instanceof Blob)
            return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        if (v instanceof CHAR || v instanceof Character)
            return v.toString();
        if (v instanceof java.sql.Clob)
            return ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
        if (v instanceof java.util.Date)
            return v;
        return (v instanceof Serializable ? v : v.toString());
    }

    private static Object read(byte[] b) throws SQLException
    {
        try
        {
            return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
        }
        catch (IOException | ClassNotFoundException ex)
        {
            throw new SQLException("stand-in: bad bind values: " + ex, ex);
        }
    }

    private static byte[] write(Object o) throws SQLException
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(b);
            out.writeObject(o);
            out.close();
            return b.toByteArray();
        }
        catch (IOException ex)
        {
            throw new SQLException("stand-in: OUT value cannot be sent: " + ex, ex);
        }
    }
}
