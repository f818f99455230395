package oracle.aurora.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.db.TestDb;

/** JdbcOptions connects to the stand-in server; Jdbc.tableExists answers from ORA-00942. */
class JdbcOptionsTest
{
    static TestDb db;

    @BeforeAll
    static void start() throws Exception
    {
        // All tests share this one server, so a table created by one test stays there for the
        // tests after it.
        db = new TestDb("scott/tiger");
    }

    @AfterAll
    static void stop() throws Exception
    {
        db.close();
    }

    static JdbcOptions options(String... args)
    {
        JdbcOptions o = new JdbcOptions();
        o.parseArgs(args);
        return o;
    }

    @Test
    void connectsWithEitherOptionForm() throws Exception
    {
        for (JdbcOptions o : new JdbcOptions[] {
                 options("-thin", "-user", "scott/tiger@" + db.database()),
                 options("-thin", "-user", "scott", "-password", "tiger", "-database", db.database()) })
        {
            Connection c = o.getConnection();
            // The server reports the user name in upper case, although it was given as scott.
            assertEquals("SCOTT", ((OracleConnection) c).getUserName());
            c.close();
        }
    }

    @Test
    void wrongPasswordIsRefused()
    {
        SQLException ex = assertThrows(SQLException.class,
            () -> options("-thin", "-user", "scott/lion@" + db.database()).getConnection());
        assertTrue(Jdbc.checkCode(ex, 1017), ex.toString());
    }

    @Test
    void tableExists() throws Exception
    {
        JdbcOptions o = options("-thin", "-user", "scott/tiger@" + db.database());
        o.getConnection().createStatement().execute("create table present (x number)");
        Jdbc jdbc = new Jdbc(o, new ToolLog());
        assertTrue(jdbc.tableExists("present"));
        assertFalse(jdbc.tableExists("absent"));
    }
}
