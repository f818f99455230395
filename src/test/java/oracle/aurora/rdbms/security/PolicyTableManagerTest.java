/*
 * Each test starts its own database with SYS and SCOTT and stores it in the db field, which the
 * helpers read; try-with-resources closes it when the test ends. Changes go through dbms_java
 * procedures in a fresh SYS session. They are checked with standin_policy.implies in a fresh SCOTT
 * session, or by reading SYS.JAVA$POLICY$ directly. The third test uses the client tools instead:
 * it loads a compiled class with loadjava and runs it through the shell client, both in child
 * JVMs.
 */
package oracle.aurora.rdbms.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import standin.db.TestDb;

/**
 * The dbms_java permission procedures (PolicyTableManager) as SYS, each change seen in
 * SYS.JAVA$POLICY$ and in PolicyTableManager.implies for SCOTT (a new session each time).
 */
class PolicyTableManagerTest
{
    /**
     * Set at the start of each test before any helper runs, since call and implies connect through
     * it.
     */
    private TestDb db;

    @Test
    void grantRestrictDisableEnableRevokeDelete() throws Exception
    {
        try (TestDb d = new TestDb("sys/sys", "scott/tiger"))
        {
            db = d;
            // p is the permission-class argument, so each statement reads (grantee, class, target,
            // action[, out key]).
            String p = "'SYS:java.io.FilePermission', ";
            // The OUT bind returns the key of the new policy row: 2 for this grant and 3 for the
            // restrict below. disable, enable and delete refer to rows by these keys.
            assertEquals("2", call("sys", "begin dbms_java.grant_permission('SCOTT', " + p + "'/tmp/-', 'read', ?); end;"));
            assertEquals("true", implies("/tmp/x"));
            // The restrict carves /tmp/x out of the /tmp/- grant, while /tmp/y stays allowed.
            assertEquals("3", call("sys", "begin dbms_java.restrict_permission('SCOTT', " + p + "'/tmp/x', 'read', ?); end;"));
            assertEquals("false", implies("/tmp/x"));
            assertEquals("true", implies("/tmp/y"));
            // Disabling key 3 sets its status# to 3, and the restrict stops applying, so /tmp/x is
            // allowed again.
            call("sys", "call dbms_java.disable_permission(3)");
            assertEquals("3", call("sys", "select status# from sys.java$policy$ where key = 3"));
            assertEquals("true", implies("/tmp/x"));
            // Enabling the row makes the restrict apply again.
            call("sys", "call dbms_java.enable_permission(3)");
            assertEquals("false", implies("/tmp/x"));
            // With the grant revoked, /tmp/y is refused too.
            call("sys", "begin dbms_java.revoke_permission('SCOTT', " + p + "'/tmp/-', 'read'); end;");
            assertEquals("false", implies("/tmp/y"));
            // delete removes row 2 from the table entirely, which revoke did not do.
            call("sys", "call dbms_java.delete_permission(2)");
            assertEquals("0", call("sys", "select count(*) from sys.java$policy$ where key = 2"));
            // SCOTT cannot change the policy table without a policy permission; the failure
            // carries the SecurityException text.
            SQLException e = assertThrows(SQLException.class, () -> call("scott",
                "begin dbms_java.grant_permission('SCOTT', " + p + "'/tmp/-', 'read'); end;"));
            assertTrue(e.getMessage().contains("SecurityException: policy table update"), e.getMessage());
            // After the policy permission for FilePermission, the same grant from SCOTT succeeds.
            call("sys", "begin dbms_java.grant_policy_permission('SCOTT', 'SYS', 'java.io.FilePermission', '*'); end;");
            call("scott", "begin dbms_java.grant_permission('SCOTT', " + p + "'/tmp/-', 'read'); end;");
            assertEquals("true", implies("/tmp/y"));
            // a revoke is seen by every cached check of SCOTT's, also after another schema's check
            String all = "'SCOTT', 'SYS:java.security.AllPermission', null, null); end;";
            // AllPermission takes null target and action; while granted it covers /etc/x.
            call("sys", "begin dbms_java.grant_permission(" + all);
            assertEquals("true", implies("/etc/x"));
            call("sys", "begin dbms_java.revoke_permission(" + all);
            // A check by SYS between the revoke and SCOTT's check; its result is not used.
            call("sys", "begin ? := standin_policy.implies('SYS:java.io.FilePermission', '/etc/x', 'read'); end;");
            assertEquals("false", implies("/etc/x"));
        }
    }

    /** HandlePermission targets: "S:*" is every item of schema S, "S:a.*" only the items under "a." */
    @Test
    void handlePermissionTargets() throws Exception
    {
        try (TestDb d = new TestDb("sys/sys", "scott/tiger"))
        {
            db = d;
            String h = "'SYS:oracle.aurora.rdbms.HandlePermission', ";
            call("sys", "begin dbms_java.grant_permission('SCOTT', " + h + "'SCOTT:*', 'read'); end;");
            call("sys", "begin dbms_java.grant_permission('SCOTT', " + h + "'SYS:res.*', 'read'); end;");
            String q = "begin ? := standin_policy.implies(" + h;
            assertEquals("true", call("scott", q + "'SCOTT:a.b', 'read'); end;"));
            assertEquals("true", call("scott", q + "'SYS:res.a', 'read'); end;"));
            // "resource" starts with "res" but not with "res.", so the target SYS:res.* does not
            // cover it.
            assertEquals("false", call("scott", q + "'SYS:resource', 'read'); end;"));
        }
    }

    /** A class of SCOTT's reading a file through the shell's java command, refused until granted. */
    @Test
    void schemaClassReadsFileOnlyWithGrant() throws Exception
    {
        try (TestDb d = new TestDb("sys/sys", "scott/tiger"))
        {
            db = d;
            Path dir = Files.createTempDirectory("policy");
            Path data = Files.writeString(dir.resolve("data.txt"), "file text\n");
            Files.writeString(dir.resolve("Cat.java"), "public class Cat { public static void main(String[] a) throws Exception {"
                              + " System.out.print(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(a[0])))); } }");
            // With no -d option, Cat.class is written next to Cat.java, where loadjava is pointed.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", dir.resolve("Cat.java").toString()));
            String scott = "scott/tiger@" + db.database();
            // loadjava must report no errors loading the class into SCOTT.
            assertTrue(run("oracle.aurora.server.tools.loadjava.LoadJavaMain", "-thin", "-user", scott,
                           dir.resolve("Cat.class").toString()).contains("Errors: 0"));
            String java = "java Cat " + data;
            // Before the grant, the run prints the access-denied text with the exact file path and
            // the PL/SQL that would grant it.
            String out = run("oracle.aurora.server.tools.shell.ShellClient", "-thin", "-user", scott, "-command", java);
            assertTrue(out.contains("access denied (\"java.io.FilePermission\" \"" + data + "\" \"read\"): The PL/SQL to grant this is"
                                    + " dbms_java.grant_permission( 'SCOTT', 'SYS:java.io.FilePermission', '" + data + "', 'read' )"), out);
            // The grant names the one file, so the second run prints its content at the end.
            call("sys", "begin dbms_java.grant_permission('SCOTT', 'SYS:java.io.FilePermission', '" + data + "', 'read'); end;");
            out = run("oracle.aurora.server.tools.shell.ShellClient", "-thin", "-user", scott, "-command", java);
            assertTrue(out.endsWith("file text\n"), out);
        }
    }

    /**
     * Runs the class in a child JVM; stdin is closed at once because no input is given, and all
     * output is read before waitFor.
     */
    private static String run(String... mainAndArgs) throws Exception
    {
        Process p = new ProcessBuilder(TestDb.java(mainAndArgs)).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /**
     * The file path is put straight into the PL/SQL text; the result is "true" or "false" as
     * returned by the server.
     */
    private String implies(String file) throws SQLException
    {
        return call("scott", "begin ? := standin_policy.implies('SYS:java.io.FilePermission', '" + file + "', 'read'); end;");
    }

    /** The first column of a query, or the OUT bind of a block; in a new session of user. */
    private String call(String user, String sql) throws SQLException
    {
        // Loads the driver on every call, so each test's first call can reach DriverManager.
        new oracle.jdbc.driver.OracleDriver();
        // The password is "sys" for sys and "tiger" for anyone else. Each call opens and closes
        // its own session, so no cached state carries over.
        try (Connection c = DriverManager.getConnection(db.url(), user, user.equals("sys") ? "sys" : "tiger"))
        {
            // A select returns the first column of its first row; any other statement is run as a
            // call.
            if (sql.startsWith("select"))
                try (ResultSet r = c.createStatement().executeQuery(sql))
                {
                    r.next();
                    return r.getString(1);
                }
            try (CallableStatement s = c.prepareCall(sql))
            {
                // Any "?" in the SQL makes parameter 1 a VARCHAR out bind whose value is returned;
                // with none, the call returns null.
                if (sql.contains("?"))
                    s.registerOutParameter(1, Types.VARCHAR);
                s.execute();
                return sql.contains("?") ? s.getString(1) : null;
            }
        }
    }
}
