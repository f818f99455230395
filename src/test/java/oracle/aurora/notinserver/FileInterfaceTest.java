/*
 * Runs the file-system compiler through Compile.run with command-line arguments, the way its main
 * would, and checks the exit code, the printed diagnostics and the class files it writes. Sources
 * are written under a per-test temporary directory, and each compile call redirects System.out
 * into a buffer. The captured text lands in the shared out field, so each assertion must read it
 * right after the compile it concerns. One test also exercises the finder cache and ExternalFile
 * equality, then loads the compiled output in an isolated class loader.
 */
package oracle.aurora.notinserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.aurora.compiler.CacheUsingFinders;
import oracle.aurora.compiler.QName;
import standin.compiler.Compile;
import sun.tools.java.ClassPath;

/** The file-system compiler environment, run the way the stand-in compiler's main runs it. */
class FileInterfaceTest {
    /**
     * JUnit supplies a fresh directory for each test, and every source and output path is built
     * under it.
     */
    @TempDir Path dir;
    /**
     * Holds the output of the latest compile call only; each call overwrites it, and assertions
     * pass it as their failure message.
     */
    String out;

    /**
     * The old stream is restored and out is filled in finally, so a compiler exception still
     * leaves System.out usable and the partial output readable.
     */
    int compile(String... argv) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            return Compile.run(argv);
        } finally {
            System.setOut(old);
            out = bytes.toString();
        }
    }

    String write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        // Parent directories are created first so names such as "q/Base.java" work; the returned
        // path string is passed straight to the compiler.
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        return p.toString();
    }

    @Test
    void compilesSourcesAgainstEachOtherAndTheClassPath() throws Exception {
        String lib = dir.resolve("lib").toString(), classes = dir.resolve("out").toString();
        new File(lib).mkdirs();
        new File(classes).mkdirs();
        assertEquals(0, compile("-d", lib,
            write("q/Base.java", "package q; public class Base { public int base() { return 40; } }"),
            write("q/Lib.java", "package q; public class Lib extends Base { public static Base make() { return new Lib(); } }")), out);
        // A and B refer to each other, so they are compiled in one run. B.two() gives
        // "p.A".length() - 1 = 2, and Lib inherits base() returning 40, so A.value() must be 42.
        assertEquals(0, compile("-classpath", lib, "-d", classes,
            write("src/A.java", "package p; public class A { public static int value() { return B.two() + q.Lib.make().base(); } }"),
            write("src/B.java", "package p; class B { static int two() { return A.class.getName().length() - 1; } }")), out);
        assertTrue(new File(classes, "p/B.class").isFile());
        CacheUsingFinders cache = new CacheUsingFinders(new FileFinder(new ClassPath(lib)));
        QName base = new QName("q", "Base");
        // A null value put for a key reads back as null, and a later put for the same key replaces
        // it.
        cache.put(null, base, null);
        assertNull(cache.get(null, base));
        cache.put(null, base, "found");
        assertEquals("found", cache.get(null, base));
        // Same QName and offset but different files give two set members, so the file takes part
        // in ExternalFile equality.
        assertEquals(2, new HashSet<>(List.of(new ExternalFile(new File(lib, "q/Base.java"), base, 0),
            new ExternalFile(new File(classes, "q/Base.java"), base, 0))).size());
        // The null parent keeps the test's own class path out, so p.A and q.Lib can only come from
        // the two output directories.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {
                new File(classes).toURI().toURL(), new File(lib).toURI().toURL() }, null)) {
            assertEquals(42, loader.loadClass("p.A").getMethod("value").invoke(null));
        }
    }

    @Test
    void syntaxErrorIsReportedWithItsPosition() throws Exception {
        String c = write("C.java", "class C {\n  int x = 1 +;\n}\n");
        assertEquals(1, compile("-d", dir.toString(), c));
        assertTrue(out.contains(c + ":2: illegal start of expression"), out);
        assertTrue(out.contains("  int x = 1 +;\n             ^"), out);
        // A missing source file also ends with status 1, and the message carries the system's file
        // error text.
        assertEquals(1, compile(dir.resolve("Nope.java").toString()));
        assertTrue(out.contains("Nope.java (No such file or directory)"), out);
    }

    @Test
    void stopsAtTheErrorLimit() throws Exception {
        String d = write("D.java", "class D { int a = \"\"; int b = \"\"; int c = \"\"; int e = \"\"; }");
        // D has four incompatible-type initialisers and a limit of 3, so the run fails early.
        assertEquals(1, compile("-maxerrs", "3", "-d", dir.toString(), d));
        assertTrue(out.contains("too many errors (limit 3)"), out);
        // Counts occurrences of the phrase by splitting on it; exactly two must appear, and no
        // class file may be written.
        assertEquals(2, out.split("incompatible types").length - 1, out);
        assertFalse(new File(dir.toFile(), "D.class").exists());
    }
}
