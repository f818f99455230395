package oracle.aurora.rdbms.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import standin.db.TestDb;

/**
 * The dbms_java permission procedures (PolicyTableManager) as SYS, each change seen in
 * SYS.JAVA$POLICY$ and in PolicyTableManager.implies for SCOTT (a new session each time).
 */
class PolicyTableManagerTest
{
    private TestDb db;

    @Test
    void grantRestrictDisableEnableRevokeDelete() throws Exception
    {
        try (TestDb d = new TestDb("sys/sys", "scott/tiger"))
        {
            db = d;
            String p = "'SYS:java.io.FilePermission', ";
            assertEquals("2", call("sys", "begin dbms_java.grant_permission('SCOTT', " + p + "'/tmp/-', 'read', ?); end;"));
            assertEquals("true", implies("/tmp/x"));
            assertEquals("3", call("sys", "begin dbms_java.restrict_permission('SCOTT', " + p + "'/tmp/x', 'read', ?); end;"));
            assertEquals("false", implies("/tmp/x"));
            assertEquals("true", implies("/tmp/y"));
            call("sys", "call dbms_java.disable_permission(3)");
            assertEquals("3", call("sys", "select status# from sys.java$policy$ where key = 3"));
            assertEquals("true", implies("/tmp/x"));
            call("sys", "call dbms_java.enable_permission(3)");
            assertEquals("false", implies("/tmp/x"));
            call("sys", "begin dbms_java.revoke_permission('SCOTT', " + p + "'/tmp/-', 'read'); end;");
            assertEquals("false", implies("/tmp/y"));
            call("sys", "call dbms_java.delete_permission(2)");
            assertEquals("0", call("sys", "select count(*) from sys.java$policy$ where key = 2"));
            SQLException e = assertThrows(SQLException.class, () -> call("scott",
                "begin dbms_java.grant_permission('SCOTT', " + p + "'/tmp/-', 'read'); end;"));
            assertTrue(e.getMessage().contains("SecurityException: policy table update"), e.getMessage());
        }
    }

    private String implies(String file) throws SQLException
    {
        return call("scott", "begin ? := standin_policy.implies('SYS:java.io.FilePermission', '" + file + "', 'read'); end;");
    }

    /** The first column of a query, or the OUT bind of a block; in a new session of user. */
    private String call(String user, String sql) throws SQLException
    {
        new oracle.jdbc.driver.OracleDriver();
        try (Connection c = DriverManager.getConnection(db.url(), user, user.equals("sys") ? "sys" : "tiger"))
        {
            if (sql.startsWith("select"))
                try (ResultSet r = c.createStatement().executeQuery(sql))
                {
                    r.next();
                    return r.getString(1);
                }
            try (CallableStatement s = c.prepareCall(sql))
            {
                if (sql.contains("?"))
                    s.registerOutParameter(1, Types.VARCHAR);
                s.execute();
                return sql.contains("?") ? s.getString(1) : null;
            }
        }
    }
}
