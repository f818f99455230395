/*
 * Exercises the util library the way callers use it: key lookup and removal in Dictionary, and
 * range walks and repeat inserts in BTree. It also checks s-expression reading and printing in
 * Cons, jar packing and unpacking in JarUtil, and tracing state set by name through TracerManager.
 * ParamBlock parsing is run through UtilJobsTest.run, so its usage text can be checked.
 */
package oracle.aurora.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The util library as its callers use it. */
class UtilLibraryTest {

    @Test
    void dictionaryFindsAndRemovesByKey() {
        Dictionary d = new Dictionary();
        // put returns the value the key held before, or null when the key is new.
        assertNull(d.put("k", "v"));
        d.put("j", "w");
        assertEquals("v", d.put("k", "v2"));
        assertEquals("v2", d.get("k"));
        assertEquals("v2", d.remove("k"));
        assertNull(d.get("k"));
        assertEquals("w", d.get("j"));
    }

    /**
     * Collects the keys that iterate visits from first to last. A null bound leaves that end open.
     * trim drops the trailing space, so an empty range gives "".
     */
    static String range(BTree t, Object first, Object last) {
        StringBuilder sb = new StringBuilder();
        t.iterate(o -> sb.append(o).append(' '), first, last);
        return sb.toString().trim();
    }

    @Test
    void bTreeIteratesBetweenBounds() {
        BTree t = new BTree(java.util.Comparator.naturalOrder(), BTree.DEF_PRINTER, (short) 5, (short) 5);
        // Holds the even keys 0 to 98.
        for (int i = 0; i < 100; i += 2) t.insert(i);
        assertEquals("10 12 14 16 18 20", range(t, 10, 20));
        // Bounds need not be stored keys and are inclusive when they are: 21 to 27 yields 22, 24
        // and 26, while 10 to 20 includes both ends.
        assertEquals("22 24 26", range(t, 21, 27));
        assertEquals("0 2", range(t, null, 3));
        assertEquals("98", range(t, 97, null));
        // 99 lies above the largest key, 98, so nothing is visited.
        assertEquals("", range(t, 99, null));
    }

    @Test
    void bTreeWithWideInnerNodesFindsEveryKey() {
        BTree t = new BTree(java.util.Comparator.naturalOrder(), BTree.DEF_PRINTER, (short) 12, (short) 12);
        for (int i = 0; i < 1000; i++) t.insert(i);
        // Inserting a key that is already present returns the stored key, and size stays 1000, so
        // repeats are not added.
        for (int i = 0; i < 1000; i++) assertEquals(i, t.insert(i));
        assertEquals(1000, t.size());
    }

    @Test
    void consReadsAndWritesSExpressions() throws IOException {
        // Reads both top-level forms into one list. Nested lists become Cons, 2 becomes an
        // Integer, and () prints back as ().
        Cons forms = Cons.read(new StringReader("(a (b 2) () 1.5) x"));
        Cons list = (Cons) forms.car();
        assertEquals(Integer.valueOf(2), ((Cons) list.second()).second());
        assertEquals("((a (b 2) () 1.5) x)", forms.toString());
        // An unclosed list makes read throw instead of returning a partial form.
        assertThrows(RuntimeException.class, () -> Cons.read(new StringReader("(a b")));
        Locale l = Locale.getDefault();
        // The German locale uses a comma as its decimal separator. "1.5" must still read as 1.5,
        // so number parsing must not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.5, ((Cons) Cons.read(new StringReader("(1.5)")).car()).car());
        } finally {
            Locale.setDefault(l);
        }
    }

    @Test
    void jarUtilCreatesAndUnpacksJar(@TempDir Path tmp) throws IOException {
        Path top = Files.createDirectories(tmp.resolve("src/top/sub"));
        Files.writeString(top.resolve("f.txt"), "hello");
        Manifest m = new Manifest();
        m.getMainAttributes().putValue("Manifest-Version", "1.0");
        File jar = tmp.resolve("x.jar").toFile();
        // The jar holds the directory under its own name (top/sub/f.txt), and the manifest is
        // written to META-INF/MANIFEST.MF.
        JarUtil.createJar(jar, tmp.resolve("src/top").toFile(), m);
        File out = tmp.resolve("out").toFile();
        JarUtil.unjar(jar, out);
        assertEquals("hello", Files.readString(out.toPath().resolve("top/sub/f.txt")));
        assertTrue(Files.readString(out.toPath().resolve("META-INF/MANIFEST.MF")).contains("Manifest-Version: 1.0"));

        File evil = tmp.resolve("evil.jar").toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            // An entry named ../escaped.txt would land outside the target folder, so unjar must
            // fail with IOException and write nothing there.
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write(1);
        }
        assertThrows(IOException.class, () -> JarUtil.unjar(evil, out));
        assertFalse(tmp.resolve("escaped.txt").toFile().exists());
    }

    @Test
    void tracerStartsInTheStateSetForItsName() {
        // Names are separated by spaces. A Tracer made afterwards starts in the state set for its
        // name, and a later change reaches a tracer that already exists.
        TracerManager.setTracing("lib.on lib.other", true);
        TracerManager.setTracing("lib.off", false);
        Tracer on = new Tracer("lib.on");
        assertTrue(on.isTracing());
        assertFalse(new Tracer("lib.off").isTracing());
        TracerManager.setTracing("lib.on", false);
        assertFalse(on.isTracing());
    }

    public static class Params extends ParamBlock {
        public int count = 1;
        public String name = "x";
    }

    @Test
    void paramBlockSetsPublicFields() throws Exception {
        Params p = new Params();
        String out = UtilJobsTest.run("", () -> {
            assertTrue(p.processArguments("t", new String[] { "-count", "5", "-name", "y" }));
            // An unknown option makes processArguments return false and print "-cnt unexpected"
            // along with a usage line such as [-count <int>].
            assertFalse(p.processArguments("t", new String[] { "-cnt", "5" }));
        });
        assertEquals(5, p.count);
        assertEquals("y", p.name);
        assertTrue(out.contains("-cnt unexpected") && out.contains("[-count <int>]"), out);
    }
}
