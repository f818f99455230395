/*
 * Tests the message-bundle generator end to end. It writes three small Java sources into a
 * temporary directory and runs GenMsg.main with a package, an output file and a mix of good,
 * missing and unparseable inputs. It then compiles the generated source with the system compiler
 * and loads it as a ResourceBundle. Standard error is captured to check that bad inputs are
 * reported and skipped without stopping the run.
 */
package oracle.aurora.genmsg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** genmsg: message bundles from the Msg.m/Msg.k calls of Java sources. */
class GenMsgTest {

    @Test
    void genMsgWritesSortedBundleAndSkipsBadFiles(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("A.java"),
            "class A { void f(String o) {\n"
            + "  /* mkMsg.m(\"in a comment\") */ char q = '\"';\n"
            + "  mkMsg.m(\"unrecognized option {0}\", o);\n"
            + "  mkMsg.k(\"a.help\", \"Usage: a\\n\" + \"  -v verbose\");\n"
            + "  mkMsg.k(\"not.constant\", \"text \" + o);\n"
            + "} }\n");
        Path b = Files.writeString(dir.resolve("B.java"), "class B { String s = Msg.m(\"beta \\\"quoted\\\"\"); }\n");
        // The string literal in C.java is never closed, so parsing this file fails.
        Path bad = Files.writeString(dir.resolve("C.java"), "class C { String s = \"open\n; }\n");
        Path out = dir.resolve("p/Messages.java");
        Files.createDirectories(out.getParent());

        // System.err is swapped for a buffer and restored in finally, so later code sees the real
        // stream even if main throws.
        PrintStream err = System.err;
        ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errBuf, true));
        try {
            GenMsg.main(new String[] { "-package", "p", "-outfile", out.toString(),
                                       a.toString(), dir.resolve("missing.java").toString(), bad.toString(), b.toString() });
        } finally {
            System.setErr(err);
        }
        String msgs = errBuf.toString();
        assertTrue(msgs.contains("Could not open file " + dir.resolve("missing.java")), msgs);
        assertTrue(msgs.contains("Parsing " + bad + " failed"), msgs);

        // The compiler returns 0 only on success; the class lands under dir/p, where the
        // URLClassLoader below looks.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), out.toString()));
        try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.toUri().toURL() })) {
            ResourceBundle rb = ResourceBundle.getBundle("p.Messages", java.util.Locale.ROOT, cl);
            List<String> keys = Collections.list(rb.getKeys());
            Collections.sort(keys);
            // The m calls use the text itself as the key, and the k call supplies its own key. The
            // escaped quotes from B come back unescaped in the key.
            assertEquals(List.of("a.help", "beta \"quoted\"", "unrecognized option {0}"), keys);
            assertEquals("Usage: a\n  -v verbose", rb.getString("a.help"));
            assertEquals("unrecognized option {0}", rb.getString("unrecognized option {0}"));
        }
        String src = Files.readString(out);
        // The entries are sorted by key, not by file order: "a.help" sorts before "beta", which
        // sorts before "unrecognized", although both A entries come from one file and B's entry
        // falls between them.
        assertTrue(src.indexOf("\"a.help\"") < src.indexOf("\"beta") && src.indexOf("\"beta") < src.indexOf("\"unrecognized"), src);
    }
}
