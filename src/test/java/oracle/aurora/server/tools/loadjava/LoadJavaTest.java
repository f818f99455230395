/*
 * Drives the client loadjava and dropjava mains in separate JVMs, and their in-server forms
 * through dbms_java calls, against one test database with three users. Results are checked by
 * querying the data dictionary views over JDBC. start compiles A, C, U and Missing into a
 * temporary directory and adds B.java, a properties file and lib.jar holding only C.class; none of
 * them is loaded yet. Each test loads what it needs and drops it again, because the schemas are
 * shared and later queries expect user_objects to be empty. A test that stops midway can leave
 * objects behind that change what the others see.
 */
package oracle.aurora.server.tools.loadjava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.db.TestDb;

/** bin/loadjava and bin/dropjava (LoadJavaMain, DropJavaMain) against the stand-in server. */
class LoadJavaTest
{
    /**
     * Started once with three users: the schema everything loads into, a second schema and an
     * administrative one used with -schema.
     */
    static TestDb db;
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        db = new TestDb("scott/tiger", "adams/wood", "sys/sys");
        dir = Files.createTempDirectory("loadjava");
        // A calls C and U creates a Missing. Missing.class is compiled so that U compiles, but it
        // is never loaded, which leaves U unresolvable in the database.
        String[][] sources = {
            { "A", "public class A { public static String hi() { return C.name(); } }" },
            { "C", "public class C { public static String name() { return \"c\"; } }" },
            { "U", "public class U { public static Object m() { return new Missing(); } }" },
            { "Missing", "public class Missing { }" } };
        List<String> args = new ArrayList<String>(List.of("-d", dir.toString()));
        for (String[] s : sources)
        {
            Files.writeString(dir.resolve(s[0] + ".java"), s[1]);
            args.add(dir.resolve(s[0] + ".java").toString());
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // B.java is written after javac ran, so it exists only as source; its package p makes the
        // database name it p/B.
        Files.writeString(dir.resolve("B.java"), "package p; public class B { }");
        Files.writeString(dir.resolve("r.properties"), "greeting=hello\n");
        // lib.jar holds a single entry, C.class, so loading the jar loads C as a class.
        try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(dir.resolve("lib.jar").toFile())))
        {
            jar.putNextEntry(new ZipEntry("C.class"));
            jar.write(Files.readAllBytes(dir.resolve("C.class")));
        }
    }

    @AfterAll
    static void stop() throws Exception
    {
        db.close();
    }

    /** runs the tool in its own JVM in dir: {exit status, output} */
    static String[] run(String tool, String... args) throws Exception
    {
        // The child runs on this JVM's java binary and class path, so the tool and the JDBC driver
        // come from the test's own classes.
        List<String> cmd = new ArrayList<String>(List.of(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "oracle.aurora.server.tools.loadjava." + tool));
        cmd.addAll(List.of(args));
        // Standard error is merged into the output, and the output is read fully before waitFor so
        // a full pipe cannot stall the child.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(p.waitFor()), out };
    }

    static String user()
    {
        return "scott/tiger@" + db.database();
    }

    static Connection connect() throws Exception
    {
        // Every query made through query() runs as this first user, so it sees only that schema's
        // objects.
        return connect("scott", "tiger");
    }

    static Connection connect(String user, String password) throws Exception
    {
        // Loading the driver class registers it with DriverManager before the URL is looked up.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        return DriverManager.getConnection(db.url(), user, password);
    }

    /** the rows of a query as "col|col" lines */
    static List<String> query(String sql, String... binds) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        try (Connection c = connect();
             PreparedStatement p = c.prepareStatement(sql))
        {
            // Binds are set as strings in order; JDBC parameter indices start at 1.
            for (int i = 0; i < binds.length; i++)
                p.setString(i + 1, binds[i]);
            ResultSet r = p.executeQuery();
            while (r.next())
            {
                // Each row is its columns in order joined by a bar, so a three-column row reads
                // like A|JAVA CLASS|VALID.
                StringBuilder b = new StringBuilder(r.getString(1));
                for (int i = 2; i <= r.getMetaData().getColumnCount(); i++)
                    b.append('|').append(r.getString(i));
                rows.add(b.toString());
            }
        }
        return rows;
    }

    @Test
    void loadSkipForceDrop() throws Exception
    {
        // -resolve resolves what is loaded; lib.jar supplies C in the same run, so A resolves
        // against it.
        String[] r = run("LoadJavaMain", "-thin", "-user", user(), "-resolve", "-verbose",
                         "A.class", "B.java", "r.properties", "lib.jar");
        assertEquals("0", r[0], r[1]);
        // p/B is loaded from source; the properties file is kept as a resource under its file
        // name.
        List<String> objects = query("select object_name, object_type, status from user_objects");
        assertTrue(objects.containsAll(List.of("A|JAVA CLASS|VALID", "C|JAVA CLASS|VALID", "p/B|JAVA SOURCE|VALID",
                                               "r.properties|JAVA RESOURCE|VALID")), objects.toString());

        // The same files again without -force are found unchanged and skipped; lib.jar is left out
        // of this run.
        r = run("LoadJavaMain", "-thin", "-user", user(), "-verbose", "A.class", "B.java", "r.properties");
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("skipping : class A") && r[1].contains("skipping : resource r.properties"), r[1]);

        // -force loads A again although it is unchanged, so no skipping line appears.
        r = run("LoadJavaMain", "-thin", "-user", user(), "-verbose", "-force", "A.class");
        assertTrue(r[1].contains("loading  : class A") && !r[1].contains("skipping"), r[1]);

        // dropjava takes file names, a jar and a dotted class name p.B, and afterwards no object
        // at all is left in the schema.
        r = run("DropJavaMain", "-thin", "-user", user(), "A.class", "lib.jar", "p.B", "r.properties");
        assertEquals("0", r[0], r[1]);
        assertEquals(List.of(), query("select object_name from user_objects"));

        // Dropping an object that is gone gives only a warning; the exit status is not asserted.
        r = run("DropJavaMain", "-thin", "-user", user(), "A.class");
        assertTrue(r[1].contains("Warning: not found: class A"), r[1]);
    }

    /** loadjava and dropjava inside the server: the call specs of LoadJavaMain and DropJavaMain.serverMain */
    @Test
    void inServer() throws Exception
    {
        try (Connection c = connect())
        {
            // dbms_java.loadjava takes a single string of options and file names separated by
            // spaces; the names are absolute paths in dir.
            CallableStatement call = c.prepareCall("call dbms_java.loadjava(?)");
            call.setString(1, "-resolve " + dir.resolve("C.class") + " " + dir.resolve("A.class"));
            call.execute();
            // C is listed before A and -resolve still leaves both VALID.
            assertEquals(List.of("A|VALID", "C|VALID"),
                         query("select object_name, status from user_objects order by 1"));
            call = c.prepareCall("call dbms_java.dropjava(?)");
            call.setString(1, dir.resolve("A.class") + " " + dir.resolve("C.class"));
            call.execute();
            assertEquals(List.of(), query("select object_name from user_objects"));
            call = c.prepareCall("call dbms_java.loadjava(?)");
            // An unknown option makes the call fail with an SQLException that carries the usage
            // error text.
            call.setString(1, "-nosuch");
            SQLException e = assertThrows(SQLException.class, call::execute);
            assertTrue(e.getMessage().contains("loadjava  usage error"), e.getMessage());
        }
    }

    /** call dbms_java.PROC(arg) as scott */
    static void serverCall(String proc, String arg) throws Exception
    {
        // Each call opens and closes its own connection, so every call runs in a fresh session.
        try (Connection c = connect();
             CallableStatement call = c.prepareCall("call dbms_java." + proc + "(?)"))
        {
            call.setString(1, arg);
            call.execute();
        }
    }

    /** dropjava inside the server drops a source with the class made from it, as the client's does */
    @Test
    void inServerDropSource() throws Exception
    {
        // Loading C.java yields a source and a class both named C; ordering by type puts JAVA
        // CLASS first.
        serverCall("loadjava", "-resolve " + dir.resolve("C.java"));
        assertEquals(List.of("C|JAVA CLASS", "C|JAVA SOURCE"), query("select object_name, object_type from user_objects order by 2"));
        // Dropping by the name C removes both the source and the class made from it.
        serverCall("dropjava", "C");
        assertEquals(List.of(), query("select object_name from user_objects"));
    }

    /** loadjava inside the server: the names a class does not find go to user_errors (and its report), until dropped */
    @Test
    void inServerResolveErrors() throws Exception
    {
        // The call fails because U cannot resolve, yet U stays loaded and its error row stays in
        // user_errors.
        assertThrows(SQLException.class, () -> serverCall("loadjava", "-resolve " + dir.resolve("U.class")));
        assertEquals(List.of("U|ORA-29521: referenced name Missing could not be found"), query("select name, text from user_errors"));
        serverCall("dropjava", "U");
        // The union checks both views at once: dropping U also removes its error rows.
        assertEquals(List.of(), query("select name from user_errors union select object_name from user_objects"));
    }

    /** -andresolve inside the server resolves as the client's does: user_errors for a missing name, PUBLIC synonyms found */
    @Test
    void inServerAndResolve() throws Exception
    {
        // Unlike -resolve above, -andresolve does not make the call fail; U is kept INVALID
        // together with its error row.
        serverCall("loadjava", "-andresolve " + dir.resolve("U.class"));
        assertEquals(List.of("U|INVALID|ORA-29521: referenced name Missing could not be found"),
                     query("select object_name, status, text from user_objects join user_errors on name = object_name"));
        serverCall("dropjava", "U");
        String sys = "sys/sys@" + db.database();
        // The administrative user loads C into the first schema with a PUBLIC synonym and grants
        // it to the second, so the second schema can resolve A's reference to C.
        assertEquals("0", run("LoadJavaMain", "-thin", "-user", sys, "-schema", "scott", "-synonym", "-grant", "adams", "C.class")[0]);
        try (Connection c = connect("adams", "wood");
             CallableStatement call = c.prepareCall("call dbms_java.loadjava(?)"))
        {
            call.setString(1, "-andresolve " + dir.resolve("A.class"));   // A uses C
            call.execute();
            // The status is read on the second user's own connection, because query() always
            // connects as the first user and A lives in the second schema.
            PreparedStatement p = c.prepareStatement("select status from user_objects where object_name = 'A'");
            ResultSet r = p.executeQuery();
            assertTrue(r.next());
            assertEquals("VALID", r.getString(1));
        }
        // Cleanup drops A from the second schema, then C and its synonym from the first, so later
        // tests start empty.
        assertEquals("0", run("DropJavaMain", "-thin", "-user", "adams/wood@" + db.database(), "A.class")[0]);
        assertEquals("0", run("DropJavaMain", "-thin", "-user", sys, "-schema", "scott", "-synonym", "C.class")[0]);
    }

    /** the error of a server call reaches the client whole, past its first line */
    @Test
    void inServerErrorMessage() throws Exception
    {
        // missing.class does not exist in dir, so the in-server loadjava fails.
        SQLException e = assertThrows(SQLException.class, () -> serverCall("loadjava", dir.resolve("missing.class").toString()));
        // The expected text spans a newline, so it matches only if the message was not cut at its
        // first line.
        assertTrue(e.getMessage().contains("ToolsError: \nError during loadjava: Failures occurred during processing"), e.getMessage());
    }

    /** a class made PUBLIC by -synonym is found through its synonym from another schema, at resolve and when run */
    @Test
    void publicSynonym() throws Exception
    {
        String sys = "sys/sys@" + db.database(), adams = "adams/wood@" + db.database();
        // As in inServerAndResolve, but with -resolve, so C is resolved when it is loaded.
        String[] r = run("LoadJavaMain", "-thin", "-user", sys, "-schema", "scott", "-synonym", "-grant", "adams", "-resolve", "C.class");
        assertEquals("0", r[0], r[1]);
        // A, loaded into the second schema, resolves C through the PUBLIC synonym, and PKG
        // publishes A's hi.
        r = run("LoadJavaMain", "-thin", "-user", adams, "-resolve", "-publish", "PKG", "A.class");   // A uses C
        assertEquals("0", r[0], r[1]);
        try (Connection c = connect("adams", "wood");
             CallableStatement call = c.prepareCall("begin ? := PKG.HI(); end;"))
        {
            call.registerOutParameter(1, Types.VARCHAR);
            call.execute();
            assertEquals("c", call.getString(1));
        }
        assertEquals("0", run("DropJavaMain", "-thin", "-user", adams, "-publish", "PKG", "A.class")[0]);
        assertEquals("0", run("DropJavaMain", "-thin", "-user", sys, "-schema", "scott", "-synonym", "C.class")[0]);
    }

    @Test
    void optionsAndFailures() throws Exception
    {
        // -help prints the usage and ends with status 1.
        String[] r = run("LoadJavaMain", "-help");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("load classes, jars, resources or properties files") && r[1].contains("exiting  : help"), r[1]);

        r = run("LoadJavaMain", "-thin", "-user", user(), "-nosuch", "A.class");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("unrecognized or badly formed option -nosuch") && r[1].contains("exiting  : usage error"), r[1]);

        // A wrong password fails at connect with ORA-01017 and status 1.
        r = run("LoadJavaMain", "-thin", "-user", "scott/wrong@" + db.database(), "A.class");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("ORA-01017") && r[1].contains("exiting  : could not open connection"), r[1]);

        // U loads but cannot resolve, so the run exits with 1 and U is left INVALID.
        r = run("LoadJavaMain", "-thin", "-user", user(), "-resolve", "U.class");
        assertEquals("1", r[0], r[1]);
        assertTrue(r[1].contains("Error while resolving class U") && r[1].contains("referenced name Missing"), r[1]);
        assertEquals(List.of("INVALID"), query("select status from user_objects where object_name = 'U'"));
        // U is not reloaded because it is unchanged, yet the tool still applies the new -resolver
        // to it, and that step reports the error.
        r = run("LoadJavaMain", "-thin", "-user", user(), "-resolver", "((* SCOTT", "U.class");   // U unchanged
        assertEquals("1", r[0], r[1]);
        assertTrue(r[1].contains("Error while changing the resolver of class U"), r[1]);

        // The option file has a comment line and one line matching C*; the quotes keep adams,
        // public together as the value of -grant.
        Files.writeString(dir.resolve("options"), "// C for both\nC* -grant \"adams, public\"\n");
        // The C in lib.jar matches C*, so the grant from the option file applies to it.
        r = run("LoadJavaMain", "-thin", "-user", user(), "-resolve", "-optionfile", "options", "-jarsasdbobjects", "lib.jar");
        assertEquals("0", r[0], r[1]);
        assertFalse(r[1].contains("unrecognized option"), r[1]);
        assertEquals(List.of("ADAMS", "PUBLIC"), query("select grantee from user_tab_privs where table_name = 'C' order by 1"));
        // -prependjarnames: the jar's own C beside the plain one, also when reloaded
        for (int i = 0; i < 2; i++)
            assertEquals("0", run("LoadJavaMain", "-thin", "-user", user(), "-force", "-jarsasdbobjects", "-prependjarnames", "lib.jar")[0]);
        // The jar's copy is named with the jar name in slashes before C, and the plain C is kept.
        // Two loads still leave one of each, and /// sorts before C.
        assertEquals(List.of("///lib.jar///C", "C"), query("select object_name from user_objects where object_name like '%C' order by 1"));
        // Dropping lib.jar and U.class leaves no object in the schema.
        r = run("DropJavaMain", "-thin", "-user", user(), "lib.jar", "U.class");
        assertEquals("0", r[0], r[1]);
        assertEquals(List.of(), query("select object_name from user_objects"));

        String sys = "sys/sys@" + db.database();
        // Connected as the administrative user, -schema scott loads A into the first schema, and
        // -synonym adds a PUBLIC synonym named A.
        r = run("LoadJavaMain", "-thin", "-user", sys, "-schema", "scott", "-synonym", "A.class");
        assertEquals("0", r[0], r[1]);
        assertEquals(List.of("PUBLIC|SYNONYM", "SCOTT|JAVA CLASS"),
                     query("select owner, object_type from all_objects where object_name = 'A' order by 1"));
        // Dropping with the same -schema and -synonym removes both the class and the synonym.
        r = run("DropJavaMain", "-thin", "-user", sys, "-schema", "scott", "-synonym", "A.class");
        assertEquals("0", r[0], r[1]);
        assertEquals(List.of(), query("select object_name from all_objects"));
    }
}
