package standin.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** stubs/standin-sql runs a query and the dbms_java.set_compiler_option block. */
class StandinSqlTest
{
    @Test
    void queryAndSetCompilerOption() throws Exception
    {
        try (TestDb db = new TestDb("scott/tiger"))
        {
            Process p = new ProcessBuilder(TestDb.java(StandinSql.class.getName(), "-user", "scott/tiger@" + db.database()))
                .redirectErrorStream(true).start();
            try (OutputStream in = p.getOutputStream())
            {
                // Closing the stream ends the script. The PL/SQL block ends with a line holding
                // only a slash, and the other statements end with a semicolon.
                in.write(("select 6 * 7 as answer from dual;\n"
                          + "begin dbms_java.set_compiler_option('a.b', 'encoding', 'UTF8'); end;\n/\n"
                          + "drop package nope;\n"      // drop package/java, alter java: SQL ending with ;
                          + "select what, opt, value from java$options;\n").getBytes(StandardCharsets.UTF_8));
            }
            // All output is read before waitFor, so the child cannot stall on a full pipe.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, p.waitFor(), out);   // the drop failed, the run went on
            assertTrue(out.contains("ANSWER\n42\n"), out);
            // The set_compiler_option call must show up as one row of java$options, printed right
            // after the error for the failed drop.
            assertTrue(out.contains("ORA-04043: object NOPE does not exist\nWHAT | OPT | VALUE\na.b | encoding | UTF8\n1 row(s) selected."), out);
        }
    }
}
