// Stand-in for the host VM's natives of oracle.aurora.rdbms.ClassHandle: classes stored in the
// stand-in's object store (Store), defined by the session's VmLoader when loaded.
package standin.vm;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.tools.ToolException;
import oracle.aurora.vm.OracleRuntime;

import org.objectweb.asm.ClassReader;

public class ClassHandleNatives
{
    /**
     * Stores the class under the name its class file gives (flags: 2 replace, 4 only if changed,
     * 8 resolve; 1 and 16 are kept with the object).
     */
    public static void create(byte[] classFile, int ownerNumber, String[] patterns, int[] ownerNumbers, int flags,
                              Object holder, String altName)
    {
        ClassReader r = new ClassReader(classFile);
        String name = altName != null ? altName : r.getClassName();
        byte[] stored = stored(classFile, ownerNumber);
        if ((flags & 4) != 0)
        {
            byte[] old = Store.bytes("select DATA from SYS.JAVAOBJ$ where OWNER# = ? and NAME = ? and TYPE# = 29",
                                     ownerNumber, name);
            if (old != null && Arrays.equals(OracleRuntime.computeMD5(old), OracleRuntime.computeMD5(stored))
                && HandleNatives.lookup_(name, ownerNumber, 29, holder))
                return;
        }
        HandleNatives.create(name, ownerNumber, 29, stored, flags & 17, (flags & 2) != 0, patterns,
                             ownerNumbers, refs(r, classFile), holder);
        if ((flags & 8) != 0)
            HandleNatives.resolve_(Handle.lookupClass(name, Schema.lookup(ownerNumber)));
    }

    /**
     * The class file as the server keeps it: the loaded bytes with an "aurora_owner" attribute
     * (the owner number) added at their end, whose name ends the constant pool, so that the
     * server's entries can be cut off again (util.classfile.Mutable.stripAurora).
     */
    static byte[] stored(byte[] classFile, int ownerNumber)
    {
        try
        {
            Raw.Class c = new Raw.Class(new ByteArrayInputStream(classFile));
            Raw.Constant name = new Raw.Constant();
            name.tag = 1;
            name.info = "aurora_owner";
            c.constantPool = Arrays.copyOf(c.constantPool, c.poolCount + 1);
            c.constantPool[c.poolCount] = name;
            c.attributes = Arrays.copyOf(c.attributes, ++c.attributeCount);
            c.attributes[c.attributeCount - 1] = new Raw.Attribute(c.poolCount++, ByteBuffer.allocate(4).putInt(ownerNumber).array());
            return c.classfile();
        }
        catch (ToolException e)
        {
            throw new ClassFormatError(e.getMessage());
        }
    }

    /** The names of the classes in the class file's constant pool (not arrays), one a line. */
    static String refs(ClassReader r, byte[] b)
    {
        Set<String> names = new LinkedHashSet<String>();
        char[] buf = new char[r.getMaxStringLength()];
        for (int i = 1; i < r.getItemCount(); i++)
        {
            int at = r.getItem(i);
            if (at > 0 && b[at - 1] == 7)
            {
                String n = r.readUTF8(at, buf);
                if (n.charAt(0) != '[')
                    names.add(n);
            }
        }
        StringBuilder s = new StringBuilder();
        for (String n : names)
            s.append(n).append('\n');
        return s.toString();
    }

    /** Finds the stored class a loaded class was defined from. */
    public static boolean lookup_(Class cl, Object holder)
    {
        String key;
        VmLoader loader = (VmLoader)ClassHandleNatives.class.getClassLoader();
        synchronized (loader)
        {
            key = loader.storedClasses.get(cl);
        }
        if (key == null && (cl.getClassLoader() == null || cl.getClassLoader() == ClassLoader.getPlatformClassLoader()
                            || cl.getClassLoader() == loader))
        {
            // the VM's own classes (the JDK's, oracle.aurora.*) are SYS's in the host; here they have no row (index 0)
            Store.fill(holder, 0, cl.getName().replace('.', '/'), 0, 29, new java.sql.Timestamp(0));
            return true;
        }
        if (key == null)
            return false;
        int hash = key.indexOf('/');
        return HandleNatives.lookup_(key.substring(hash + 1), Integer.parseInt(key.substring(0, hash)), 29, holder);
    }

    /**
     * The class of the handle, defined by the session's loader from the stored class file; null
     * if onlyIfAlreadyLoaded and it is not.
     */
    public static Class loadClass(ClassHandle h, boolean onlyIfAlreadyLoaded, String name, boolean resolve)
        throws ClassNotFoundException
    {
        long obj = HandleNatives.obj(h);
        VmLoader loader = (VmLoader)ClassHandleNatives.class.getClassLoader();
        String key = h.schema().ownerNumber() + "/" + h.name();
        synchronized (loader)
        {
            for (java.util.Map.Entry<Class<?>, String> e : loader.storedClasses.entrySet())
                if (onlyIfAlreadyLoaded && e.getValue().equals(key))   // else defineStored: the session's own
                    return e.getKey();
        }
        if (onlyIfAlreadyLoaded)
            return null;
        byte[] b = Store.bytes("select DATA from SYS.JAVAOBJ$ where OBJ# = ?", obj);
        try
        {
            return loader.defineStored(key, h.pureName(), b, Store.session());
        }
        catch (LinkageError | java.sql.SQLException e)
        {
            throw new ClassNotFoundException(h + ": " + e);
        }
    }

    /**
     * A class the session's loader does not otherwise know: the stored class of that name in the
     * schema of the class that names it (schema; -1: the current schema), or else in PUBLIC (also
     * through a PUBLIC synonym).
     */
    public static Class<?> findStored(String name, int schema) throws ClassNotFoundException
    {
        VmLoader loader = (VmLoader)ClassHandleNatives.class.getClassLoader();
        String slash = name.replace('.', '/');
        try
        {
            for (int owner : new int[] { schema == -1 ? Store.ownerNumber(Store.currentUser()) : schema, 1 })
            {
                long[] row = HandleNatives.classRow(owner, slash);
                if (row != null)
                    return loader.defineStored(row[1] + "/" + slash, name,
                                               Store.bytes("select DATA from SYS.JAVAOBJ$ where OBJ# = ?", row[0]), Store.session());
            }
        }
        catch (IllegalStateException | java.sql.SQLException e)
        {
            throw new ClassNotFoundException(name, e);
        }
        throw new ClassNotFoundException(name);
    }
}
