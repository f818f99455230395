package oracle.aurora.server.tools.loadjava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
    static TestDb db;
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        db = new TestDb("scott/tiger", "adams/wood");
        dir = Files.createTempDirectory("loadjava");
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
        Files.writeString(dir.resolve("B.java"), "package p; public class B { }");
        Files.writeString(dir.resolve("r.properties"), "greeting=hello\n");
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
        List<String> cmd = new ArrayList<String>(List.of(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "oracle.aurora.server.tools.loadjava." + tool));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(p.waitFor()), out };
    }

    static String user()
    {
        return "scott/tiger@" + db.database();
    }

    /** the rows of a query as "col|col" lines */
    static List<String> query(String sql, String... binds) throws Exception
    {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        List<String> rows = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection(db.url(), "scott", "tiger");
             PreparedStatement p = c.prepareStatement(sql))
        {
            for (int i = 0; i < binds.length; i++)
                p.setString(i + 1, binds[i]);
            ResultSet r = p.executeQuery();
            while (r.next())
            {
                StringBuilder b = new StringBuilder(r.getString(1));
                for (int i = 2; i <= r.getMetaData().getColumnCount(); i++)
                    b.append('|').append(r.getString(i));
                rows.add(b.toString());
            }
        }
        return rows;
    }

    @Test
    void commandLineFailures() throws Exception
    {
        String[] r = run("LoadJavaMain", "-help");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("load classes, jars, resources or properties files") && r[1].contains("exiting  : help"), r[1]);

        r = run("LoadJavaMain", "-thin", "-user", user(), "-nosuch", "A.class");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("unrecognized or badly formed option -nosuch") && r[1].contains("exiting  : usage error"), r[1]);

        r = run("LoadJavaMain", "-thin", "-user", "scott/wrong@" + db.database(), "A.class");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("ORA-01017") && r[1].contains("exiting  : could not open connection"), r[1]);
    }
}
