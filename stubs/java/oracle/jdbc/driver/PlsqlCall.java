// Stand-in driver part: sends a PL/SQL block or DDL on Java objects to the stand-in server's dispatcher.
package oracle.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Stand-in driver part: a PL/SQL block ("begin", "declare", "call", "{call") or DDL on Java
 * objects ("create/alter/drop java", "grant/revoke ... on java") or packages, sent as one call of the
 * server's dispatcher: {@code call STANDIN_CALL(text, binds)}, where binds is the serialized
 * Object[] of the bind values by position (index 0 is bind 1; numbers as BigDecimal, LOBs as
 * byte[]). The answer is the serialized Object[] of OUT values by the same positions (the row of
 * OUT values), which the statement's get methods read.
 */
final class PlsqlCall implements InvocationHandler
{
    private static final Pattern PLSQL = Pattern.compile(
        "\\s*(\\{\\s*(\\?\\s*=\\s*)?call\\b|begin\\b|declare\\b|call\\b"
        + "|(create(\\s+or\\s+replace)?(\\s+and\\s+(compile|resolve))?(\\s+noforce)?|alter|drop)\\s+java\\b"
        + "|(grant|revoke)\\b.*\\bon\\s+java\\b|(grant|revoke)\\s+execute\\s+on\\s+\""
        + "|(create(\\s+or\\s+replace)?|drop)\\s+public\\s+synonym\\b"
        + "|(create(\\s+or\\s+replace)?|drop)\\s+package\\b)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static boolean isPlsql(String sql)
    {
        return PLSQL.matcher(sql).lookingAt();
    }

    private final Connection h2;
    private final Object owner;
    private final String text;
    private Object[] binds;
    private int[] types;
    private Object[] outs = new Object[0];
    private boolean wasNull;

    private PlsqlCall(Connection h2, Object owner, String text)
    {
        this.h2 = h2;
        this.owner = owner;
        this.text = text;
        binds = new Object[0];
        types = new int[0];
    }

    static OracleCallableStatement make(Connection h2, Object owner, String text)
    {
        return (OracleCallableStatement) Proxy.newProxyInstance(PlsqlCall.class.getClassLoader(),
            new Class<?>[] { OracleCallableStatement.class }, new PlsqlCall(h2, owner, text));
    }

    /** Statement.execute/executeUpdate of a PL/SQL text with no binds. */
    static Object run(Connection h2, String text, Class<?> result) throws SQLException
    {
        new PlsqlCall(h2, null, text).execute();
        return (result == boolean.class ? (Object) false : result == long.class ? (Object) 0L : (Object) 0);
    }

    private void slot(int i)
    {
        if (i > binds.length)
        {
            binds = Arrays.copyOf(binds, i);
            types = Arrays.copyOf(types, i);
        }
    }

    private void execute() throws SQLException
    {
        if (OracleLog.trace)
            System.err.println("oracle.jdbc: " + text);
        try (PreparedStatement c = h2.prepareStatement("call STANDIN_CALL(?, ?)"))
        {
            c.setString(1, text);
            c.setBytes(2, serialize(binds));
            try (ResultSet rs = c.executeQuery())
            {
                rs.next();
                outs = (Object[]) deserialize(rs.getBytes(1));
            }
        }
        catch (SQLException ex)
        {
            throw Wrap.error(ex);
        }
    }

    static byte[] serialize(Object o) throws SQLException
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
            throw new SQLException("cannot send bind value: " + ex, ex);
        }
    }

    static Object deserialize(byte[] b) throws SQLException
    {
        try
        {
            return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
        }
        catch (IOException | ClassNotFoundException ex)
        {
            throw new SQLException("cannot read OUT values: " + ex, ex);
        }
    }

    private Object out(int i) throws SQLException
    {
        if (i < 1 || i > outs.length)
            throw new SQLException("ORA-17003: Invalid column index: " + i, "07009", 17003);
        Object v = outs[i - 1];
        wasNull = (v == null);
        return v;
    }

    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
    {
        String n = m.getName();
        int argc = (a == null ? 0 : a.length);
        if (n.startsWith("set") && argc >= 2 && a[0] instanceof Integer)
        {
            int i = (Integer) a[0];
            slot(i);
            Object v = (n.equals("setNull") ? null : Wrap.value(a[1]));
            if (v instanceof Number && !(v instanceof BigDecimal))
                v = new BigDecimal(v.toString());
            binds[i - 1] = v;
            return null;
        }
        // Binding by name is refused in this stub, unlike the vendor's callable statement, which
        // also takes parameter names in its set, get and registerOutParameter methods.
        if (argc > 0 && !(a[0] instanceof Integer) && (n.startsWith("get") || n.startsWith("set")
                                                        || n.equals("registerOutParameter")))
            throw new SQLFeatureNotSupportedException("stand-in: bind by name: " + n);
        switch (n)
        {
        case "registerOutParameter":
            slot((Integer) a[0]);
            types[(Integer) a[0] - 1] = (Integer) a[1];
            return null;
        case "execute":
        case "executeUpdate":
        case "executeLargeUpdate":
            if (argc > 0)
                break;
            execute();
            return (n.equals("execute") ? (Object) false : n.equals("executeUpdate") ? (Object) 0 : (Object) 0L);
        case "getString":
            Object s = out((Integer) a[0]);
            return (s == null ? null : s instanceof BigDecimal ? ((BigDecimal) s).toPlainString() : s.toString());
        case "getInt":
        case "getLong":
        case "getShort":
        case "getByte":
        case "getDouble":
        case "getFloat":
        case "getBigDecimal":
        case "getNUMBER":
            Object o = out((Integer) a[0]);
            BigDecimal d = (o == null ? null : o instanceof BigDecimal ? (BigDecimal) o
                            : o instanceof Boolean ? ((Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO)
                            : new BigDecimal(o.toString().trim()));
            switch (n)
            {
            case "getBigDecimal": return d;
            case "getNUMBER": return (d == null ? null : new NUMBER(d));
            }
            if (d == null)
                d = BigDecimal.ZERO;
            switch (n)
            {
            case "getInt": return d.intValue();
            case "getLong": return d.longValue();
            case "getShort": return d.shortValue();
            case "getByte": return d.byteValue();
            case "getDouble": return d.doubleValue();
            default: return d.floatValue();
            }
        case "getBoolean":
            Object b = out((Integer) a[0]);
            return (b instanceof Boolean ? b : b != null && new BigDecimal(b.toString()).signum() != 0);
        case "getBytes":
            return out((Integer) a[0]);
        case "getBlob":
        case "getBLOB":
            Object l = out((Integer) a[0]);
            return (l == null ? null : new BLOB((byte[]) l));
        case "getObject":
            Object v = out((Integer) a[0]);
            if (argc == 1 && v instanceof byte[] && types[(Integer) a[0] - 1] == Types.BLOB)
                return new BLOB((byte[]) v);
            return v;
        case "getTimestamp":
        case "getDate":
        case "getTime":
            return out((Integer) a[0]);
        case "wasNull":
            return wasNull;
        case "clearParameters":
            binds = new Object[binds.length];
            return null;
        case "getConnection":
            return owner;
        case "getUpdateCount":
            return -1;
        case "getMoreResults":
            return false;
        case "getResultSet":
        case "getWarnings":
            return null;
        // close and the timeout, fetch-size and other setters listed here have no effect in this
        // stub, unlike a JDBC statement, where close releases the statement and these setters
        // change how it runs.
        case "close":
        case "clearWarnings":
        case "setEscapeProcessing":
        case "setQueryTimeout":
        case "setCheckBindTypes":
        case "setRowPrefetch":
        case "setFetchSize":
        case "setPoolable":
            return null;
        // isClosed stays false even after close in this stub, unlike a JDBC statement, which
        // reports true once it is closed.
        case "isClosed":
            return false;
        case "toString":
            return "PL/SQL: " + text;
        case "hashCode":
            return System.identityHashCode(proxy);
        case "equals":
            return proxy == a[0];
        default:
        }
        throw new SQLFeatureNotSupportedException("stand-in: " + n + " on a PL/SQL statement");
    }
}
