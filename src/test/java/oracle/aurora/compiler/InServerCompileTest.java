/*
 * Compiles Java sources inside a test database through SQL statements, and checks the results in
 * user_objects and user_errors. Sources are created with and without compile, in dependency order
 * and with deliberate errors, so the test covers resolution across sources, recompiling a source
 * that failed, and per-source compiler options. A PL/SQL wrapper then calls a compiled method from
 * a fresh session before and after its source is replaced. query formats rows for exact string
 * comparison, and two opens its own connection for each call.
 */
package oracle.aurora.compiler;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import standin.db.TestDb;

/** Sources created with compile on the stand-in server: classes derived from them, or errors. */
class InServerCompileTest {
    /**
     * Each row becomes its first two columns joined by a space and ended by a newline, and an
     * empty result gives "". Assertions compare these strings exactly, so queries that return more
     * than one row need an order by.
     */
    static String query(Statement s, String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        try (ResultSet r = s.executeQuery(sql)) {
            while (r.next())
                b.append(r.getString(1)).append(' ').append(r.getString(2)).append('\n');
        }
        return b.toString();
    }

    /**
     * Each call opens and closes its own connection, so every call runs in a new session.
     */
    static int two(String url) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger");
             java.sql.CallableStatement cs = c.prepareCall("begin ? := PA.TWO(); end;")) {
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.execute();
            return cs.getInt(1);
        }
    }

    @Test
    void compilesAgainstTheSchemaAndRecordsErrors() throws Exception {
        // Creating the driver forces its class to load, so DriverManager can find it for the URLs
        // below.
        new oracle.jdbc.driver.OracleDriver();
        try (TestDb db = new TestDb("scott/tiger");
             Connection c = DriverManager.getConnection(db.url(), "scott", "tiger");
             Statement s = c.createStatement()) {
            s.execute("create or replace and compile java source named \"q/Lib\" as "
                      + "package q; public class Lib { public static int base() { return 40; } }");
            s.execute("create or replace and compile java source named \"p/A\" as "
                      + "package p; public class A { public static int two() { return q.Lib.base() / 20; } }");
            s.execute("create or replace and compile java source named \"p/Bad\" as "
                      + "package p; public class Bad {\n int x = Missing.y; }");
            s.execute("create or replace and compile java source named \"p/V\" as package p; import oracle.aurora.rdbms.*;"
                      + " class V { int f() { return PipelinedTableFunction.PIPE_NO_PIPE; } }");
            assertEquals("JAVA SOURCE VALID\n", query(s, "select object_type, status from user_objects where object_name = 'p/V'"
                + " and object_type = 'JAVA SOURCE'"));
            // r/Two is stored without compile, and its get returns a String where an int is
            // declared.
            s.execute("create or replace java source named \"r/Two\" as package r; class Two { int get() { return \"\"; } }");
            String one = "create or replace and compile java source named \"r/One\" as package r;"
                + " class One { int one() { return 1; } int four() { return new Two().get() * 2; } }";
            s.execute(one);
            assertEquals("r/Two 1\n", query(s, "select name, line from user_errors where name like 'r/%'"));
            assertEquals("JAVA SOURCE INVALID\n", query(s, "select object_type, status from user_objects where object_name = 'r/One'"));
            // The new r/Two refers back to r/One, so the two sources depend on each other.
            s.execute("create or replace java source named \"r/Two\" as package r; class Two { int get() { return new One().one(); } }");
            // Recompiling r/One now resolves both sources, which makes r/Two valid as a source and
            // gives it a class.
            s.execute(one);
            assertEquals("JAVA CLASS VALID\nJAVA SOURCE VALID\n", query(s, "select object_type, status from user_objects"
                + " where object_name = 'r/Two' order by object_type"));
            // This option applies only to p/E. The comment in its source has a non-ASCII character
            // that US-ASCII cannot decode, so the compile fails and the source is invalid.
            s.execute("begin dbms_java.set_compiler_option('p/E', 'encoding', 'US-ASCII'); end;");
            s.execute("create or replace and compile java source named \"p/E\" as package p; class E { } // \u00e9");
            assertEquals("JAVA SOURCE INVALID\n", query(s, "select object_type, status from user_objects"
                + " where object_name = 'p/E'"));
            assertEquals("JAVA CLASS VALID\nJAVA SOURCE VALID\n", query(s, "select object_type, status from user_objects"
                + " where object_name = 'p/A' order by object_type"));
            // The wrapper maps the PL/SQL function PA.TWO to the static Java method p.A.two.
            s.execute("create package PA as function two return number as language java name 'p.A.two() return int'; end;");
            assertEquals(2, two(db.url()));
            // Replacing p/A so that it returns 3 leaves the wrapper in place.
            s.execute("create or replace and compile java source named \"p/A\" as package p; public class A { public static int two() { return 3; } }");
            assertEquals(3, two(db.url()));   // the new class, in a new session
            assertEquals("JAVA SOURCE INVALID\n", query(s, "select object_type, status from user_objects"
                + " where object_name = 'p/Bad'"));
            String errors = query(s, "select line, text from user_errors where name = 'p/Bad'");
            // Each row is the line, followed by the message text, which begins with the source
            // name, line and column.
            assertTrue(errors.startsWith("2 p/Bad:2.10: cannot find symbol"), errors);
        }
    }
}
