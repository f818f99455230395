/*
 * Tests the class-file layer against real compiled classes: Raw must parse and rewrite them byte
 * for byte, RawFactory must build a class the JVM accepts, and Mutable.stripAurora must undo an
 * added attribute. FileLnkdFinder and TypeFactory.test_main are run against the same classes from
 * a directory and from a jar to check linking of superclass, interface, fields and constant-pool
 * references. The nested Face, Base and Sub types are the fixtures, and their own class files are
 * read back as resources. Output from the test_main entry points is captured from both standard
 * streams and matched as text.
 */
package oracle.aurora.util.classfile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import oracle.aurora.notinserver.FileLnkdFinder;
import oracle.aurora.util.xclass.Signature;
import oracle.aurora.util.xclass.XClass;
import oracle.aurora.util.xclass.XConstants;
import oracle.aurora.util.xclass.XMethod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sun.tools.java.ClassPath;

class ClassFileTest {
    public interface Face { int face(); }
    public static class Base { int count; }
    /**
     * Sub gives the linker a superclass with an inherited field, one interface, a long field and a
     * try/catch. The catch variable e takes a local slot next to this, which is why face's
     * maxLocals is 2.
     */
    static class Sub extends Base implements Face {
        long total = 7L;
        public int face() { try { return count + 1; } catch (RuntimeException e) { return -1; } }
    }

    static Path where(Class<?> c) throws Exception {
        // The code-source location is the class-path root the class came from, a directory when
        // tests run from compiled output.
        return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    static byte[] bytes(Class<?> c) throws Exception {
        // The leading slash makes the resource name absolute; nested names keep their $, for
        // example ClassFileTest$Sub.class.
        return c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class").readAllBytes();
    }

    static Path jar(Path jar, Class<?>... classes) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            for (Class<?> c : classes) {
                out.putNextEntry(new JarEntry(c.getName().replace('.', '/') + ".class"));
                out.write(bytes(c));
            }
        }
        return jar;
    }

    static Class<?> load(String name, byte[] b) {
        // The parent is the test's loader, so references from a defined class to Base and Face
        // resolve to the already loaded types.
        return new ClassLoader(ClassFileTest.class.getClassLoader()) {
            Class<?> define() { return defineClass(name, b, 0, b.length); }
        }.define();
    }

    static String capture(Runnable r) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        System.setOut(new PrintStream(buf, true));
        // Standard output and standard error share one buffer, so errors and normal output
        // interleave in the returned text.
        System.setErr(new PrintStream(buf, true));
        try { r.run(); } finally { System.setOut(out); System.setErr(err); }
        return buf.toString();
    }

    @Test
    void rawRoundTripsJavacClassesAndFactoryBuildsLoadableClass() throws Exception {
        try (Stream<Path> all = Files.walk(where(Raw.class))) {
            // The cast turns the stream's iterator method into an Iterable so a for-each loop can
            // run over the walk.
            for (Path p : (Iterable<Path>) all.filter(f -> f.toString().endsWith(".class"))::iterator) {
                byte[] b = Files.readAllBytes(p);
                assertArrayEquals(b, new Raw.Class(new ByteArrayInputStream(b)).classfile(), p.toString());
            }
        }
        RawFactory f = new RawFactory();
        f.setThis("Gen");
        f.setSuper("java/lang/Object");
        // 0x21 is ACC_PUBLIC together with ACC_SUPER.
        f.setAccess(0x21);
        // Tag 5 is a long constant; l is its pool index.
        int l = f.add(f.constant(5, Long.valueOf(1234567890123L)));   // two slots
        int i = f.addConstant(3, "7");
        // Access 9 is public static. The code is ldc2_w with a two-byte index (high byte 0) then
        // lreturn, and max stack 2 holds the long. The index fits only while l is below 256.
        f.addMethod(9, "big", "()J", new Raw.Code(2, 0, new byte[] {0x14, 0, (byte) l, (byte) 0xad}, null, null), null);
        // ldc_w loads the integer constant "7" at index i, then ireturn returns 7.
        f.addMethod(9, "num", "()I", new Raw.Code(1, 0, new byte[] {0x13, 0, (byte) i, (byte) 0xac}, null, null), null);
        Class<?> gen = load("Gen", f.toRaw().classfile());
        assertEquals(1234567890123L, gen.getMethod("big").invoke(null));
        assertEquals(7, gen.getMethod("num").invoke(null));
    }

    @Test
    void stripAuroraGivesBackTheOriginalClass() throws Exception {
        byte[] original = bytes(Sub.class);
        Raw.Class raw = new Raw.Class(new ByteArrayInputStream(original));
        // The copy grows the pool by one; the new UTF-8 entry (tag 1) takes index poolCount, which
        // the attribute then uses as its name.
        Raw.Constant[] pool = new Raw.Constant[raw.poolCount + 1];
        System.arraycopy(raw.constantPool, 0, pool, 0, raw.poolCount);
        pool[raw.poolCount] = new Raw.Constant();
        pool[raw.poolCount].tag = 1;
        pool[raw.poolCount].info = "aurora_info";
        Raw.Attribute added = new Raw.Attribute(raw.poolCount, new byte[] {1, 2});
        raw.constantPool = pool;
        raw.poolCount++;
        raw.attributes = append(raw.attributes, added);
        raw.attributeCount++;
        raw.methods[0].attributes = append(raw.methods[0].attributes, added);
        raw.methods[0].attributeCount++;
        // The stored bytes carry the extra pool entry plus the attribute on both the class and its
        // first method.
        byte[] stored = raw.classfile();

        // Removing the attributes and their pool entry must give back exactly the compiler's
        // bytes, which must then still load.
        byte[] stripped = new Mutable(new Raw.Class(new ByteArrayInputStream(stored))).stripAurora();
        assertArrayEquals(original, stripped);
        assertEquals(Sub.class.getName(), load(Sub.class.getName(), stripped).getName());
    }

    static Raw.Attribute[] append(Raw.Attribute[] a, Raw.Attribute x) {
        Raw.Attribute[] r = new Raw.Attribute[a.length + 1];
        System.arraycopy(a, 0, r, 0, a.length);
        r[a.length] = x;
        return r;
    }

    @Test
    void linkedClassesThroughDirectoryAndJar(@TempDir Path tmp) throws Exception {
        String sub = Sub.class.getName().replace('.', '/');
        // Object is packed as well, so linking through the jar reaches the root of the hierarchy.
        Path jar = jar(tmp.resolve("f.jar"), Sub.class, Base.class, Face.class, Object.class);
        for (String path : new String[] {where(Sub.class).toString(), jar.toString()}) {
            String printed = capture(() -> TypeFactory.test_main(new String[] {path, "L" + sub + ";"}));
            assertTrue(printed.startsWith(Sub.class.getName() + " <name>"), printed);
            assertTrue(printed.contains("superClass  " + sub.replace("Sub", "Base") + "\n"), printed);
            assertTrue(printed.contains("interfaces  1\n"), printed);
            assertTrue(printed.contains("equals        true"), printed);

            XClass x = new FileLnkdFinder(new ClassPath(path)).find(sub).getXClass();
            assertEquals(sub.replace("Sub", "Base"), x.superClass().name());
            assertEquals(sub.replace("Sub", "Face"), x.interfaces().get(0).name());
            assertEquals("J", x.fields().get(0).type().signature());
            XMethod face = x.methods().lookup("face", "()I");
            assertTrue(face.code().bytecodes().length() > 0 && face.code().maxLocals() == 2);
            XConstants pool = x.constants();
            boolean inherited = false;
            // Pool indices start at 1. Kind 9 is a field reference, and the one ending ".count:I"
            // must link to the field declared in Base.
            for (int k = 1; k < pool.size(); k++) {
                if (pool.get(k).kind() == 9 && pool.get(k).getString().endsWith(".count:I")) {
                    inherited = pool.get(k).toField().declaring().name().endsWith("$Base");
                }
            }
            assertTrue(inherited, "Sub.count links to the field of Base");
        }
        // Object has no superclass, so linking it yields null rather than failing.
        assertNull(new FileLnkdFinder(new ClassPath(jar.toString())).find("java/lang/Object").getXClass().superClass());
        Path lone = jar(tmp.resolve("lone.jar"), Sub.class);   // Sub without its superclass and interface
        XClass alone = new FileLnkdFinder(new ClassPath(lone.toString())).find(sub).getXClass();
        // An unresolvable superclass links to null, and the interface list still has its one
        // entry, holding null.
        assertNull(alone.superClass());
        assertNull(alone.interfaces().get(0));
    }

    @Test
    void descriptorsParseAndReportErrors() {
        // The descriptor takes int, String[][] and long, and returns double[].
        String good = "(I[[Ljava/lang/String;J)[D";
        assertEquals("type: " + good, capture(() -> Signature.test_main(new String[] {good})).trim());
        assertTrue(capture(() -> Signature.test_main(new String[] {"(I"})).contains("unterminated '('"));
        String d = capture(() -> Descriptor.test_main(new String[] {good, "(II"}));
        // Arguments list element type, dimension count and slot length: the String array has 2
        // dimensions and takes 1 slot, while the long takes 2.
        assertTrue(d.contains("  arg 1: java/lang/String[2], length 1\n  arg 2: J, length 2\n  return D[1]\n"), d);
        // The unterminated "(II" still lists both parsed arguments, then an empty return and
        // ERROR.
        assertTrue(d.endsWith("Method: (II\n  arg 0: I, length 1\n  arg 1: I, length 1\n  return \n  ERROR\n"), d);
    }
}
