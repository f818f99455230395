/*
 * Drives several server-side jobs through SQL against a test database with one account: schema
 * lookups, Java source and resource handles with export, dumpclass of a loaded class, and writing
 * and reading text through a table. Every test shares the single SCOTT connection opened in start.
 * The call helper wraps a PL/SQL function with one VARCHAR result, and ddl runs a statement with
 * an optional single byte-array bind. Checks compare the returned strings and the vendor error
 * codes of the SQLExceptions.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.aurora.util.TableReader;
import oracle.aurora.util.TableWriter;
import standin.db.TestDb;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Schemas, handles, dumpclass and TableWriter, through SQL on a running stand-in server. */
class HandleJobsTest
{
    static TestDb db;
    static Connection scott;

    @BeforeAll
    static void start() throws Exception
    {
        db = new TestDb("scott/tiger");
        // Loads the JDBC driver class before getConnection, so that DriverManager can find a
        // driver for db.url().
        new oracle.jdbc.driver.OracleDriver();
        scott = DriverManager.getConnection(db.url(), "scott", "tiger");
    }

    @AfterAll
    static void stop() throws Exception
    {
        scott.close();
        db.close();
    }

    /**
     * Builds "begin ? := fn(?, ...); end;" with one placeholder per argument. Parameter 1 is the
     * VARCHAR result, and the arguments bind from index 2. For example, call("standin_vm.schema",
     * "SCOTT") runs "begin ? := standin_vm.schema(?); end;", while no arguments give "fn()".
     */
    static String call(String fn, Object... args) throws SQLException
    {
        StringBuilder sql = new StringBuilder("begin ? := " + fn + "(");
        for (int i = 0; i < args.length; i++)
            sql.append(i == 0 ? "?" : ", ?");
        try (CallableStatement cs = scott.prepareCall(sql + "); end;"))
        {
            cs.registerOutParameter(1, Types.VARCHAR);
            for (int i = 0; i < args.length; i++)
                cs.setObject(i + 2, args[i]);
            cs.execute();
            return cs.getString(1);
        }
    }

    /**
     * With null data nothing is bound, so the statement must then have no placeholder; otherwise
     * it must have exactly one.
     */
    static void ddl(String sql, byte[] data) throws SQLException
    {
        try (PreparedStatement p = scott.prepareStatement(sql))
        {
            if (data != null)
                p.setBytes(1, data);
            p.execute();
        }
    }

    @Test
    void schemas() throws Exception
    {
        try (Statement s = scott.createStatement())
        {
            // R1 is granted to SCOTT and R2 is not; the expected answers below differ only by the
            // trailing "granted".
            s.execute("create role R1");
            s.execute("create role R2");
            s.execute("grant R1 to SCOTT");
        }
        assertEquals("SCOTT", call("standin_vm.current"));
        assertTrue(call("standin_vm.schema", "SCOTT").matches("SCOTT \\d+"));
        // Answers have the form "NAME number [role] [granted]", and an unknown name gives "-".
        assertEquals("PUBLIC 1 granted", call("standin_vm.schema", "PUBLIC"));
        assertEquals("SYS 0", call("standin_vm.schema", "SYS"));
        assertTrue(call("standin_vm.schema", "R1").matches("R1 \\d+ role granted"));
        assertTrue(call("standin_vm.schema", "R2").matches("R2 \\d+ role"));
        assertEquals("-", call("standin_vm.schema", "NOSUCH"));
        try (Statement s = scott.createStatement())
        {
            // The revoke runs in its own statement, which ends the call, so the next schema call
            // must see R1 no longer granted.
            s.execute("revoke R1 from SCOTT");
        }
        // the role answers cached during a call are dropped at its end (EndOfCallRegistry)
        assertTrue(call("standin_vm.schema", "R1").matches("R1 \\d+ role"));
    }

    @Test
    void handles() throws Exception
    {
        ddl("create or replace java source named \"Hello\" as public class Hello {}", null);
        ddl("create java resource named \"r/x.txt\" using ?", "some text".getBytes("UTF-8"));
        // The number picks the kind of object to export: 28 is used with the source and 30 with
        // the resource.
        assertEquals("public class Hello {}", call("standin_vm.export", 28, "Hello"));
        assertEquals("some text", call("standin_vm.export", 30, "r/x.txt"));
        SQLException again = assertThrows(SQLException.class,
            () -> ddl("create java resource named \"r/x.txt\" using ?", "other".getBytes("UTF-8")));
        // Without "or replace", creating the same resource again fails with 955 and leaves the old
        // text in place.
        assertEquals(955, again.getErrorCode());
        // Creating an object in SYS's schema from SCOTT is refused with 1031.
        assertEquals(1031, assertThrows(SQLException.class,
            () -> ddl("create java resource named \"SYS\".\"r/x.txt\" using ?", "x".getBytes("UTF-8"))).getErrorCode());
        ddl("drop java resource \"r/x.txt\"", null);
        // Once dropped, export gives null, and a second drop fails with 4043.
        assertNull(call("standin_vm.export", 30, "r/x.txt"));
        assertEquals(4043, assertThrows(SQLException.class, () -> ddl("drop java resource \"r/x.txt\"", null))
                     .getErrorCode());
        // A value stored with share under a key is read back by a later, separate call with
        // shared.
        call("standin_vm.share", "k1", "shared value");
        assertEquals("shared value", call("standin_vm.shared", "k1"));
    }

    @Test
    void dumpclass() throws Exception
    {
        byte[] image;   // with SourceFile, NestMembers and InnerClasses attributes
        // The class bytes come from the test classpath, so the dump can be compared byte for byte
        // with what was loaded.
        try (InputStream in = HandleJobsTest.class.getResourceAsStream("/oracle/aurora/vm/CachedLocaleData.class"))
        {
            image = in.readAllBytes();
        }
        // The class is loaded into SCOTT's schema, which the first dumpclass call names.
        ddl("create or replace java class using ?", image);
        Path out = Files.createTempFile("dump", ".class");
        try
        {
            // On success the function returns null and writes the exact loaded image to the file.
            assertNull(call("dumpclass.dumpclasstofile", "oracle.aurora.vm.CachedLocaleData", "SCOTT", out.toString()));
            assertArrayEquals(image, Files.readAllBytes(out));
            // An unknown schema gives error 29532.
            assertEquals(29532, assertThrows(SQLException.class, () -> call("dumpclass.dumpclasstofile",
                "oracle.aurora.vm.CachedLocaleData", "NOSUCH", out.toString())).getErrorCode());
            // After the class is dropped, the same call returns a text message instead of null.
            ddl("drop java class \"oracle/aurora/vm/CachedLocaleData\"", null);
            assertEquals("oracle.aurora.vm.CachedLocaleData: Dumping oracle.aurora.vm.CachedLocaleData from schema SCOTT with type 29",
                         call("dumpclass.dumpclasstofile", "oracle.aurora.vm.CachedLocaleData", "SCOTT", out.toString()));
        }
        finally
        {
            // Runs even when an assertion fails, so the temporary file is always removed.
            Files.delete(out);
        }
    }

    @Test
    void tableWriter() throws Exception
    {
        // create makes the table TW. Closing the writer at the end of the try block comes before
        // the reader opens it.
        TableWriter.create(scott, "TW");
        try (Writer w = new TableWriter(scott, "TW"))
        {
            w.write("first line\nsecond");
        }
        try (Reader r = new TableReader(scott, "TW"))
        {
            char[] b = new char[100];
            // One read into a 100-char buffer returns the whole text, with its newline kept.
            assertEquals("first line\nsecond", new String(b, 0, r.read(b)));
        }
    }
}
