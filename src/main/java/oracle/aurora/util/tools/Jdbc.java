/*
 * Gives tools a JDBC connection, a ToolLog and Oracle error-code checks. Options, log and
 * connection are created lazily on first use, and a failure to open the connection becomes an
 * AbortException. The checkCode overloads unwrap ToolException and ToolError chains, walk
 * SQLException next-exception chains, and match either the vendor error code or an ORA-nnnnn tag
 * in the message text.
 */
package oracle.aurora.util.tools;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;

public class Jdbc
{
    private JdbcOptions opts;
    private Connection conn;
    private ToolLog log;

    // Constructors.

    public Jdbc(JdbcOptions opts, ToolLog log)
    {
        this(null, opts, log);
    }
    public Jdbc(Connection conn, JdbcOptions opts, ToolLog log)
    {
        this.conn = conn;
        this.opts = opts;
        this.log = log;
    }

    // Simple getters.

    JdbcOptions getOpts()
    {
        if(opts == null)
        {
            opts = new JdbcOptions();
        }

        return(opts);
    }

    ToolLog getLog()
    {
        if(log == null)
        {
            log = new ToolLog();
        }

        return(log);
    }

    /**
     * Opens the connection through the options on the first call and caches it; later calls return
     * the same Connection.
     */
    Connection getConnection()
    {
        if(conn == null)
        {
            try
            {
                conn = getOpts().getConnection();
            }
            catch(SQLException ex)
            {
                throw new AbortException(ex, "opening jdbc connection");
            }
            catch(ToolException ex)
            {
                throw new AbortException(ex, "opening jdbc connection");
            }
        }

        return(conn);
    }

    // Utility methods.

    void err(String msg)
    {
        getLog().err(msg);
    }

    void err(SQLException ex, String msg)
    {
        getLog().err(ex, msg);
    }

    boolean tableExists(String table)
    {
        boolean exists = false;
        Connection conn = getConnection();
        Statement stmt = null;

        String when = "testing for existence of " + table;

        try
        {
            try
            {
                stmt = conn.createStatement();
                // The table name is inserted into the SQL exactly as given. A query that runs
                // without error is taken to mean the table exists.
                stmt.execute("select * from " + table);
                exists = true;
            }
            finally
            {
                if(stmt != null)
                {
                    // Closed in finally so the statement is released before any SQLException
                    // reaches the catch below.
                    stmt.close();
                }
            }
        }
        catch(SQLException sqlex)
        {
            // ORA-00942: table or view does not exist
            if(!checkCode(sqlex, 942))
            {
                // Only errors other than 942 are logged; in both cases the method returns false.
                getLog().err(sqlex, when);
            }
        }

        return(exists);
    }

    /**
     * Dispatches on the exception type. ToolException and ToolError are searched through their
     * chained exception, and any other Throwable gives false.
     */
    public static boolean checkCode(Throwable ex, int code)
    {
        boolean c;

        if(ex instanceof SQLException)
        {
            c = checkCode((SQLException) ex, code);
        }
        else if(ex instanceof ToolException)
        {
            c = checkCode(((ToolException) ex).getChain(), code);
        }
        else if(ex instanceof ToolError)
        {
            c = checkCode(((ToolError) ex).getChain(), code);
        }
        else
        {
            c = false;
        }

        return(c);
    }

    public static boolean checkCode(SQLException ex, int code)
    {
        boolean result = false;
        boolean found = false;

        int count = 0;

        // Stops at the first match, at the end of the chain or after 100 links, so a chain that
        // loops back on itself cannot run forever.
        for(SQLException next = ex;
            next != null && !found && count < 100;
            count++, next = next.getNextException())
        {
            // A link matches either by its vendor code or by the code's ORA tag appearing in its
            // message.
            found = (next.getErrorCode() == code || checkCode(next.getMessage(), code));
        }

        if(count > 100)
        {
            System.out.println("loop in SQLException next chain");
            int x = 0;
            SQLException s = ex;
            for(;x < 100 && s != null;s = s.getNextException(), x++)
            {
                System.out.println("    " + s);
            }
        }

        return(found);
    }

    static boolean checkCode(String msg, int code)
    {
        // Pads the code to five digits, so 942 becomes "ORA-00942", and looks for that tag
        // anywhere in the message.
        String pat = "ORA-" + new DecimalFormat("00000").format(code);
        boolean found = (msg != null && msg.indexOf(pat) >= 0);
        return(found);
    }

    static boolean isUserInterrupt(SQLException sex)
    {
        return(checkCode(sex, 1013));
    }

    static boolean isLostConnection(SQLException sex)
    {
        // True when 3113 or 3114 appears anywhere in the chain, or when the first exception
        // carries vendor code 0.
        return(checkCode(sex, 3113) || checkCode(sex, 3114) || sex.getErrorCode() == 0);
    }
}
