// Stand-in driver part: the Proxy handler that dresses the stand-in server's H2 objects.
package oracle.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;

/**
 * Stand-in driver part: the Proxy handler that dresses the stand-in server's H2 objects
 * (Connection, Statement, PreparedStatement, CallableStatement, ResultSet) as the vendor's types.
 * Plain SQL goes to H2 as it is, with ":1"/":name" binds turned into "?"; PL/SQL blocks and DDL
 * on Java objects go to the server's dispatcher (PlsqlCall). H2 errors come back with the host's
 * ORA codes (error()).
 */
final class Wrap implements InvocationHandler
{
    private final Object h2;
    private final Connection connection;    // the H2 connection the object belongs to
    private final boolean session;          // a server-side default connection: close() keeps it open
    private Object self;                    // this object's proxy
    private Object owner;                   // the connection proxy
    private String sql;                     // a statement's or result set's SQL
    private final java.util.Map<Integer, Object> binds = new java.util.TreeMap<Integer, Object>(); // its bind values
    private Object statement;               // a result set's statement proxy

    private Wrap(Object h2, Connection connection, boolean session)
    {
        this.h2 = h2;
        this.connection = connection;
        this.session = session;
    }

    static OracleConnection connection(Connection c, boolean session)
    {
        Wrap w = new Wrap(c, c, session);
        w.owner = w.make(OracleConnection.class);
        return (OracleConnection) w.owner;
    }

    private Object make(Class<?> iface)
    {
        self = Proxy.newProxyInstance(Wrap.class.getClassLoader(), new Class<?>[] { iface }, this);
        return self;
    }

    private Object child(Object o, Class<?> iface)
    {
        if (o == null)
            return null;
        Wrap w = new Wrap(o, connection, session);
        w.owner = owner;
        return w.make(iface);
    }

    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
    {
        String n = m.getName();
        int argc = (a == null ? 0 : a.length);
        try
        {
            if (argc > 0 && a[0] instanceof String
                && (n.equals("prepareStatement") || n.equals("prepareCall")))
            {
                if (PlsqlCall.isPlsql((String) a[0]))
                    return PlsqlCall.make(connection, owner, (String) a[0]);
                a[0] = sql((String) a[0]);
                Object st = m.invoke(h2, a);
                Object w = child(st, n.equals("prepareCall") ? OracleCallableStatement.class
                                                            : OraclePreparedStatement.class);
                ((Wrap) Proxy.getInvocationHandler(w)).sql = (String) a[0];
                return w;
            }
            if (argc > 0 && a[0] instanceof String && h2 instanceof Statement
                && (n.startsWith("execute") || n.equals("addBatch")))
            {
                trace((String) a[0]);
                if (n.startsWith("execute") && PlsqlCall.isPlsql((String) a[0]))
                    return PlsqlCall.run(connection, (String) a[0], m.getReturnType());
                a[0] = sql((String) a[0]);
                sql = (String) a[0];
            }
            switch (n)
            {
            case "getUserName":
                return connection.getMetaData().getUserName();
            case "pingDatabase":
                return connection.isValid(10) ? 0 : -1;
            case "setCheckBindTypes":
            case "setRowPrefetch":
                return null;
            case "setNUMBER":
                binds.put((Integer) a[0], a[1]);
                ((PreparedStatement) h2).setBigDecimal((Integer) a[0], (BigDecimal) value(a[1]));
                return null;
            case "getNUMBER":
                BigDecimal d = (h2 instanceof ResultSet ? ((ResultSet) h2).getBigDecimal((Integer) a[0])
                                : ((CallableStatement) h2).getBigDecimal((Integer) a[0]));
                return (d == null ? null : new NUMBER(d));
            case "getString":   // a NUMBER as the host gives it (H2's DECFLOAT gives 5E+3)
                Object v = (!(h2 instanceof ResultSet) ? null : a[0] instanceof Integer
                            ? ((ResultSet) h2).getObject((Integer) a[0]) : ((ResultSet) h2).getObject((String) a[0]));
                if (v instanceof BigDecimal)
                    return ((BigDecimal) v).stripTrailingZeros().toPlainString();
                break;
            case "getBLOB":
                return blob(((ResultSet) h2).getBlob((Integer) a[0]));
            case "getBlob":
            case "getObject":
                Object o = m.invoke(h2, a);
                return (o instanceof Blob && h2 instanceof ResultSet ? blob((Blob) o) : o);
            case "getConnection":
                return owner;
            case "getStatement":
                return statement;
            case "close":
                if (session && h2 == connection)
                    return null;
                if (h2 == connection && !connection.isClosed() && !connection.getAutoCommit())
                    connection.commit();    // the host commits a session's open work at a normal close
                break;
            case "unwrap":
                return ((Class<?>) a[0]).isInstance(self) ? self : m.invoke(h2, a);
            case "isWrapperFor":
                return ((Class<?>) a[0]).isInstance(self) || (Boolean) m.invoke(h2, a);
            case "createStatement":
                // The proxy implements only java.sql.Statement, so a cast of the result to the
                // vendor's statement type fails in this stub, unlike the vendor's driver, whose
                // createStatement returns its own statement type.
                return child(m.invoke(h2, a), Statement.class);
            case "equals":
                return proxy == a[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
            }
            if (n.startsWith("set") && argc == 2 && a[0] instanceof Integer)
                binds.put((Integer) a[0], a[1]);
            if (n.startsWith("set") && argc == 2 && a[0] instanceof Integer && a[1] instanceof oracle.sql.Datum)
            {
                ((PreparedStatement) h2).setObject((Integer) a[0], value(a[1]));
                return null;
            }
            if (n.equals("execute") || n.equals("executeQuery") || n.equals("executeUpdate"))
                trace(String.valueOf(h2));
            Object r = m.invoke(h2, a);
            if (r instanceof ResultSet)
            {
                Object w = child(r, oracle.jdbc.internal.OracleResultSet.class);
                ((Wrap) Proxy.getInvocationHandler(w)).sql = sql;
                ((Wrap) Proxy.getInvocationHandler(w)).binds.putAll(binds);
                ((Wrap) Proxy.getInvocationHandler(w)).statement = (h2 instanceof Statement ? self : null);
                return w;
            }
            return r;
        }
        catch (InvocationTargetException ex)
        {
            Throwable t = ex.getCause();
            throw (t instanceof SQLException ? error((SQLException) t) : t);
        }
    }

    private static final Pattern FOR_UPDATE =
        Pattern.compile("\\s*select\\s+(\\w+)\\s+from\\s+(\\S+)\\s+(where\\s.*?)\\s*for\\s+update\\s*",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * A BLOB of a row. When the row was read by "select COL from TABLE where ... for update", the
     * BLOB is the row's locator: each change is written back to the row, as a LOB write does.
     */
    private BLOB blob(Blob b) throws SQLException
    {
        if (b == null)
            return null;
        byte[] bytes = b.getBytes(1, (int) b.length());
        Matcher m = (sql == null ? null : FOR_UPDATE.matcher(sql));
        // Without that select form the BLOB is a detached copy, so writes to it change only the
        // bytes in memory and never reach the row, unlike the vendor's BLOB, which is a locator
        // into the database.
        if (m == null || !m.matches())
            return new BLOB(bytes);
        final String update = "update " + m.group(2) + " set " + m.group(1) + " = ? " + m.group(3);
        final Object[] where = binds.values().toArray();
        return new BLOB(bytes)
        {
            public synchronized int setBytes(long pos, byte[] v, int off, int len)
            {
                int r = super.setBytes(pos, v, off, len);
                save();
                return r;
            }

            public synchronized void truncate(long len) throws SQLException
            {
                super.truncate(len);
                save();
            }

            private void save()
            {
                try (PreparedStatement ps = connection.prepareStatement(update))
                {
                    ps.setBytes(1, getBytes());
                    for (int i = 0; i < where.length; i++)
                        ps.setObject(i + 2, value(where[i]));
                    ps.executeUpdate();
                }
                catch (SQLException ex)
                {
                    // A failed write-back comes out as an unchecked IllegalStateException in this
                    // stub, whereas java.sql.Blob declares that its setBytes and truncate report
                    // failure as SQLException.
                    throw new IllegalStateException(error(ex));
                }
            }
        };
    }

    /** The plain Java value H2 takes for a vendor value. */
    static Object value(Object v) throws SQLException
    {
        try
        {
            if (v instanceof NUMBER)
                return ((NUMBER) v).bigDecimalValue();
            if (v instanceof CHAR)
                return v.toString();
            if (v instanceof BLOB)
                return ((BLOB) v).getBytes();
            if (v instanceof Blob)
                return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
            if (v instanceof Clob)
                return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
            if (v instanceof InputStream)
                return ((InputStream) v).readAllBytes();
            if (v instanceof Reader)
            {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int k; (k = ((Reader) v).read(buf)) > 0;)
                    sb.append(buf, 0, k);
                return sb.toString();
            }
            return v;
        }
        catch (java.io.IOException ex)
        {
            throw new SQLException(ex.toString(), ex);
        }
    }

    private static void trace(String sql)
    {
        if (OracleLog.trace)
            System.err.println("oracle.jdbc: " + sql);
    }

    private static final Pattern BIND = Pattern.compile(
        "'(?:[^']|'')*'|\"[^\"]*\"|:=|::|:(\\w+)|\\b(?i:sys)\\s*\\.\\s*(\\w+\\s*\\.\\s*\\w+\\s*\\()");

    private static final Pattern NLS = Pattern.compile("(?i)\\s*alter\\s+session\\s+set\\s+(nls_\\w+)\\s*=\\s*('(?:[^']|'')*')\\s*");

    /**
     * The SQL with each ":1" or ":name" bind outside quotes turned into "?", and "sys." dropped
     * from "sys.pkg.fn(" (the call spec's H2 function is PKG.FN); "alter session set nls_x = 'v'"
     * sets the session's variable @NLS_X.
     */
    static String sql(String s)
    {
        Matcher nls = NLS.matcher(s);
        if (nls.matches())
            return "set @" + nls.group(1).toUpperCase() + " = " + nls.group(2);
        Matcher m = BIND.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, m.group(1) != null ? "?" : m.group(2) != null ? Matcher.quoteReplacement(m.group(2))
                                : Matcher.quoteReplacement(m.group()));
        m.appendTail(sb);
        return standin.db.PolicyTables.sql(sb.toString());
    }

    private static final Pattern BINDS = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|--[^\\n]*|/\\*.*?\\*/|:=|::|(:\\w+|\\?)", Pattern.DOTALL);

    static int countBinds(String s)
    {
        int n = 0;
        for (Matcher m = BINDS.matcher(s); m.find();)
            if (m.group(1) != null)
                n++;
        return n;
    }

    private static final Pattern ORA = Pattern.compile("ORA-(\\d{5}): (.*?)(?:; SQL statement:|\\s*\\[\\d+-\\d+\\]|$)", Pattern.DOTALL);

    /**
     * The host's form of an H2 error: an ORA-nnnnn message raised in the server keeps its code;
     * known H2 codes get the host's code and text, followed by H2's first line.
     */
    static SQLException error(SQLException ex)
    {
        String msg = String.valueOf(ex.getMessage());
        Matcher m = ORA.matcher(msg);
        if (m.find())
            return chain(new SQLException("ORA-" + m.group(1) + ": " + m.group(2), ex.getSQLState(),
                                          Integer.parseInt(m.group(1)), ex), ex);
        String h2 = msg.split("\n")[0];
        switch (ex.getErrorCode())
        {
        case 42102: case 42103: case 42104:
            return ora(942, "table or view does not exist", h2, ex);
        case 42122: case 90022:
            return ora(904, "invalid identifier", h2, ex);
        case 90079:     // schema not found: a package's function, else a table
            Matcher f = Pattern.compile("Schema \"(\\w+)\"").matcher(msg);
            if (f.find() && Pattern.compile("(?i)\\b" + f.group(1) + "\\s*\\.\\s*\\w+\\s*\\(").matcher(msg).find())
                return ora(904, "invalid identifier", h2, ex);
            return ora(942, "table or view does not exist", h2, ex);
        case 28000:
            return ora(1017, "invalid username/password; logon denied", h2, ex);
        case 23505:
            return ora(1, "unique constraint violated", h2, ex);
        case 42101:
            return ora(955, "name is already used by an existing object", h2, ex);
        case 42000: case 42001:
            return ora(900, "invalid SQL statement", h2, ex);
        case 90146: case 90149: case 90013:
            return ora(12505, "TNS:listener does not currently know of SID given in connect descriptor", h2, ex);
        case 90067:
            return ora(17002, "IO Error", h2, ex);
        default:
            return ex;
        }
    }

    private static SQLException ora(int code, String text, String h2, SQLException ex)
    {
        String c = String.format("%05d", code);
        return chain(new SQLException("ORA-" + c + ": " + text + " (" + h2 + ")", ex.getSQLState(), code, ex), ex);
    }

    private static SQLException chain(SQLException ora, SQLException ex)
    {
        if (ex.getNextException() != null)
            ora.setNextException(error(ex.getNextException()));
        return ora;
    }
}
