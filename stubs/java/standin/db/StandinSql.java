// Stand-in for the database's SQL console: runs SQL and PL/SQL from standard input.
package standin.db;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

/**
 * Stand-in for the database's SQL console: runs SQL and PL/SQL from standard input through the
 * client driver (oracle.jdbc.driver.OracleDriver).
 * <pre>
 *   stubs/standin-sql -user u/p@host:port:sid  &lt; statements
 * </pre>
 * A statement ends with ";" at the end of a line; a PL/SQL block (begin, declare, create ...
 * java, create package) ends with a line holding only "/". A query prints a header line and one line per row,
 * columns separated by " | ". Each bind (? or :name) of a PL/SQL block is an OUT parameter
 * (VARCHAR), printed after the run as ":N = value". Errors are printed and the run goes on;
 * the exit status is 1 when a statement failed. Auto-commit is on.
 */
public class StandinSql
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 2 || !args[0].equals("-user") || args[1].indexOf('@') < 0)
        {
            System.err.println("usage: standin-sql -user user/password@host:port:sid");
            System.exit(2);
        }
        String up = args[1].substring(0, args[1].indexOf('@'));
        Properties p = new Properties();
        p.put("user", up.split("/", 2)[0]);
        p.put("password", up.indexOf('/') < 0 ? "" : up.split("/", 2)[1]);
        new oracle.jdbc.driver.OracleDriver();
        Connection c;
        try
        {
            c = DriverManager.getConnection("jdbc:oracle:thin:" + args[1].substring(args[1].indexOf('@')), p);
        }
        catch (SQLException ex)
        {
            System.out.println(ex.getMessage());
            System.exit(1);
            return;
        }
        boolean failed = false;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        StringBuilder stmt = new StringBuilder();
        boolean block = false;
        for (String line; (line = in.readLine()) != null;)
        {
            if (stmt.length() == 0)
            {
                if (line.trim().isEmpty() || line.trim().startsWith("--"))
                    continue;
                String t = line.trim().toLowerCase();
                block = oracle.jdbc.driver.OracleDriver.isPlsql(line) && t.matches("(begin|declare|create)\\b.*")
                    && !t.matches(".*\\bsynonym\\b.*");
            }
            String end = line.trim();
            // A plain statement ends only at ";" here. A line holding just "/" is kept as text,
            // whereas SQL*Plus also runs the statement on it.
            if (block ? end.equals("/") : end.endsWith(";"))
            {
                if (!block)
                    stmt.append(line, 0, line.lastIndexOf(';'));
                failed |= !run(c, stmt.toString());
                stmt.setLength(0);
            }
            else
                stmt.append(line).append('\n');
        }
        if (stmt.toString().trim().length() > 0)
            failed |= !run(c, stmt.toString());
        c.close();
        // SQL*Plus exits 0 after failed statements unless WHENEVER SQLERROR says otherwise. This
        // exits 1 when any statement failed.
        System.exit(failed ? 1 : 0);
    }

    private static boolean run(Connection c, String sql)
    {
        try
        {
            if (oracle.jdbc.driver.OracleDriver.isPlsql(sql))
            {
                int n = oracle.jdbc.driver.OracleDriver.countBinds(sql);
                try (CallableStatement cs = c.prepareCall(sql))
                {
                    for (int i = 1; i <= n; i++)
                        cs.registerOutParameter(i, Types.VARCHAR);
                    cs.execute();
                    System.out.println("PL/SQL procedure successfully completed.");
                    for (int i = 1; i <= n; i++)
                        System.out.println(":" + i + " = " + cs.getString(i));
                }
                return true;
            }
            try (Statement s = c.createStatement())
            {
                if (!s.execute(sql))
                {
                    System.out.println(s.getUpdateCount() + " row(s) processed.");
                    return true;
                }
                try (ResultSet rs = s.getResultSet())
                {
                    ResultSetMetaData md = rs.getMetaData();
                    StringBuilder h = new StringBuilder();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                        h.append(i > 1 ? " | " : "").append(md.getColumnLabel(i));
                    System.out.println(h);
                    int rows = 0;
                    for (; rs.next(); rows++)
                    {
                        StringBuilder r = new StringBuilder();
                        for (int i = 1; i <= md.getColumnCount(); i++)
                            r.append(i > 1 ? " | " : "").append(rs.getString(i));
                        System.out.println(r);
                    }
                    System.out.println(rows + " row(s) selected.");
                }
            }
            return true;
        }
        catch (SQLException ex)
        {
            System.out.println(ex.getMessage());
            return false;
        }
    }
}
