/*
 * Compiles six small sources into a temporary directory, then deletes the four compiled p classes,
 * so G.class refers to classes that exist nowhere. It then drives the loadjava and dropjava
 * command-line mains, each in its own JVM, against a test database started once for the class.
 * genMissing checks that generating the missing classes into a jar lets G resolve, be published
 * and run. publish checks that a package of call specs made for A's static methods and main works
 * from SQL, and that dropjava removes it again. The database and the directory are static and
 * shared by both tests.
 */
package oracle.aurora.server.tools.loadjava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.db.TestDb;

/** bin/loadjava -genmissing and -publish, bin/dropjava -publish, stubs/standin-sql, on the stand-in server. */
class GenMissingPublishTest
{
    /**
     * Created once in start with a single user and closed in stop; every tool run and SQL script
     * connects to it through database().
     */
    static TestDb db;
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        db = new TestDb("scott/tiger");
        // Working directory of every child JVM, so relative names such as m.jar and G.class given
        // to the tools resolve here.
        dir = Files.createTempDirectory("genmissing");
        // Each row is {path without .java, source}. G depends on p in five different ways
        // (superclass, interface, static method, static field, caught exception), so generation
        // must cover each kind of reference. A's main stores its joined arguments in the static
        // that last() returns.
        String[][] sources = {
            { "G", "public class G extends p.Base implements p.Iface { public void act() { }\n"
                   + "  public static int use() { try { return p.Helper.make() == null ? p.Helper.COUNT + 1 : 0; }"
                   + " catch (p.Oops e) { return -1; } } }" },
            { "p/Base", "package p; public class Base { }" },
            { "p/Iface", "package p; public interface Iface { void act(); }" },
            { "p/Helper", "package p; public class Helper { public static int COUNT;"
                          + " public static Helper make() throws Oops { return null; } }" },
            { "p/Oops", "package p; public class Oops extends Exception { }" },
            { "A", "public class A { static String last; public static int twice(int x) { return 2 * x; }\n"
                   + "  public static String last() { return last; }\n"
                   + "  public static void main(String[] a) { last = String.join(\",\", a); } }" } };
        // With -d, javac writes each class under dir by its package, so the p classes land in
        // dir/p.
        List<String> args = new ArrayList<String>(List.of("-d", dir.toString()));
        // The p subdirectory must exist before p/Base.java and the other p sources are written
        // into it.
        Files.createDirectories(dir.resolve("p"));
        for (String[] s : sources)
        {
            Files.writeString(dir.resolve(s[0] + ".java"), s[1]);
            args.add(dir.resolve(s[0] + ".java").toString());
        }
        // javac returns 0 only when every source compiled; a failure here stops both tests.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // Only G.class is left referring to p; with these deleted, nothing the tools can read
        // provides the p classes unless loadjava generates them.
        for (String c : new String[] { "Base", "Iface", "Helper", "Oops" })
            Files.delete(dir.resolve("p/" + c + ".class"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        db.close();
    }

    /** runs a main class in its own JVM in dir, input on its standard input: {exit status, output} */
    static String[] run(String main, String input, String... args) throws Exception
    {
        // TestDb.java(main) gives the command list that starts main in a new JVM; the caller's
        // arguments are appended to it.
        List<String> cmd = TestDb.java(main);
        cmd.addAll(List.of(args));
        // Standard error is merged into the returned output, so tool messages on either stream are
        // seen by the assertions.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing the stream after writing the input signals end of input, so a child that reads
        // standard input to its end can finish.
        try (OutputStream in = p.getOutputStream())
        {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // The output is read fully before waitFor, so a child that fills the pipe cannot block
        // while the test waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(p.waitFor()), out };
    }

    static String[] tool(String main, String... args) throws Exception
    {
        // -thin and -user with the connect string pick the database each tool uses; the caller's
        // options and file names follow.
        List<String> a = new ArrayList<String>(List.of("-thin", "-user", "scott/tiger@" + db.database()));
        a.addAll(List.of(args));
        return run("oracle.aurora.server.tools.loadjava." + main, "", a.toArray(new String[0]));
    }

    static String sql(String statements) throws Exception
    {
        // Only the output is returned; the SQL client's exit status is not checked.
        return run("standin.db.StandinSql", statements, "-user", "scott/tiger@" + db.database())[1];
    }

    @Test
    void genMissing() throws Exception
    {
        // G loaded INVALID first, then generated for while skipped as unchanged
        assertEquals("1", tool("LoadJavaMain", "-resolve", "G.class")[0]);
        // The same G.class is loaded a second time; -genmissingjar must still generate the four p
        // classes into m.jar, and -publish creates package GPKG for G.
        String[] r = tool("LoadJavaMain", "-resolve", "-genmissingjar", "m.jar", "-publish", "GPKG", "G.class");
        assertEquals("0", r[0], r[1]);
        // 4 is one generated class for each of Base, Iface, Helper and Oops deleted in start.
        assertTrue(r[1].contains("Classes generated: 4"), r[1]);
        // m.jar is opened in dir because the tool ran with dir as its working directory.
        try (ZipFile jar = new ZipFile(dir.resolve("m.jar").toFile()))
        {
            for (String c : new String[] { "Base", "Iface", "Helper", "Oops" })
                assertTrue(jar.getEntry("p/" + c + ".class") != null, c);
        }
        // G and the generated classes are valid, and G runs with them: a super class, an
        // interface, a static method and field, a caught exception
        String out = sql("select object_name, status from user_objects;\nbegin ? := GPKG.USE; end;\n/\n");
        // Object names use slashes, as in class file paths, so the generated classes appear as
        // p/Base and so on.
        for (String c : new String[] { "G", "p/Base", "p/Iface", "p/Helper", "p/Oops" })
            assertTrue(out.contains(c + " | VALID"), out);
        // The expected 1 is what use returns when make() yields null and COUNT is 0, the first
        // branch of its conditional; :1 names the first bind.
        assertTrue(out.contains(":1 = 1"), out);
    }

    @Test
    void publish() throws Exception
    {
        // published when loaded unchanged too
        assertEquals("0", tool("LoadJavaMain", "A.class")[0]);
        // -publish PKG makes call specs for A's public static methods and -pubmain run adds one
        // for main named run; 3 counts twice, last and main.
        String[] r = tool("LoadJavaMain", "-publish", "PKG", "-pubmain", "run", "A.class");
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("Published Interfaces: 3"), r[1]);
        // RUN('a', 'b') passes the two strings as main's arguments, so last afterwards returns
        // a,b; the lowercase pkg.last reaches the same package.
        String out = sql("begin ? := PKG.TWICE(21); PKG.RUN('a', 'b'); ? := pkg.last; end;\n/\n");
        assertTrue(out.contains(":1 = 42") && out.contains(":2 = a,b"), out);

        // Dropping with -publish removes package PKG along with class A, so a later call to
        // PKG.TWICE no longer compiles.
        r = tool("DropJavaMain", "-publish", "PKG", "A");   // by name
        assertEquals("0", r[0], r[1]);
        out = sql("begin ? := PKG.TWICE(21); end;\n/\n");
        assertTrue(out.contains("PLS-00201: identifier 'PKG.TWICE' must be declared"), out);
        // With PKG already gone, a second drop reports ORA-04043; the exit status of this run is
        // not checked.
        r = tool("DropJavaMain", "-publish", "PKG", "A.class");
        assertTrue(r[1].contains("ORA-04043: object PKG does not exist"), r[1]);
    }
}
