// Stand-in for the host's Java VM: the class loader of a session's server-side classes.
package standin.vm;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Defines each oracle.aurora.* class (and the standin.vm natives and the stand-in compiler,
 * standin.compiler) from the class path, with every
 * native method turned into a call of the static method of the same name in
 * standin.vm.&lt;SimpleName&gt;Natives: an instance method passes its receiver as the first
 * argument; a parameter, receiver or result whose class is not public is passed as Object (the
 * natives reach it by reflection). A native with no such method throws UnsatisfiedLinkError, as
 * an unlinked native would. Classes stored in the database (class handles) are defined here too,
 * through {@link #defineStored}. Other classes come from the parent.
 */
public class VmLoader extends ClassLoader
{
    static { registerAsParallelCapable(); }

    private final Map<String, Boolean> publicTypes = new HashMap<String, Boolean>();
    private final Map<String, Set<String>> nativesMethods = new HashMap<String, Set<String>>();

    /** Stored classes defined here, by class: "owner#/slash/name". */
    public final Map<Class<?>, String> storedClasses = new java.util.WeakHashMap<Class<?>, String>();

    /** The VM's system class loader, made by Vm.beginCall. */
    ClassLoader system;

    public VmLoader(ClassLoader parent)
    {
        super(parent);
    }

    static boolean owns(String name)
    {
        return name.startsWith("oracle.aurora.") || name.startsWith("standin.compiler.")
            || name.startsWith("standin.vm.") && !name.equals(VmLoader.class.getName())
               && !name.equals(Vm.class.getName());
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        if (!owns(name))
            return parentClass(name, resolve);
        if (!hotLoaded && standin.db.StandinDb.session.get() != null)
            hotLoad();
        synchronized (getClassLoadingLock(name))
        {
            Class<?> c = findLoadedClass(name);
            if (c == null)
            {
                byte[] b = read(name.replace('.', '/'));
                if (b == null)
                    throw new ClassNotFoundException(name);
                if (name.startsWith("oracle.aurora."))
                    b = transform(b);
                c = defineClass(name, b, 0, b.length);
            }
            if (resolve)
                resolveClass(c);
            return c;
        }
    }

    private volatile boolean hotLoaded;

    /**
     * The state the host's VM image starts with (EnvironmentSpecific.initForHotLoading: the
     * policy table's id manager), set up at the first class asked for in a call (it needs a session).
     */
    private synchronized void hotLoad() throws ClassNotFoundException
    {
        if (hotLoaded)
            return;
        hotLoaded = true;
        try
        {
            loadClass("oracle.aurora.vm.EnvironmentSpecific").getMethod("initForHotLoading").invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A class neither the class path nor this loader has: one stored in the database. */
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
        return findStored(name, -1);
    }

    /** The stored class of that name in the owner's schema (-1: the current one), or else in PUBLIC. */
    Class<?> findStored(String name, int owner) throws ClassNotFoundException
    {
        try
        {
            return (Class<?>)loadClass("standin.vm.ClassHandleNatives").getDeclaredMethod("findStored", String.class, int.class)
                .invoke(null, name, owner);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            throw new ClassNotFoundException(name, e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** The class of this name if this loader has defined it, else null. */
    Class<?> loaded(String name)
    {
        return findLoadedClass(name);
    }

    /**
     * Defines a class stored in the database under owner#/slashName, once a session, in the
     * session's loader of its schema (a child of this one), so that schemas may hold classes of the
     * same name and each session has its own statics.
     */
    public synchronized Class<?> defineStored(String key, String name, byte[] b, Object session)
    {
        String owner = key.substring(0, key.indexOf('/'));
        Map<String, SchemaLoader> schemaLoaders = sessionLoaders.computeIfAbsent(session, s -> new HashMap<String, SchemaLoader>());
        SchemaLoader l = schemaLoaders.get(owner);
        if (l == null)
            schemaLoaders.put(owner, l = new SchemaLoader(this, domain(Integer.parseInt(owner)), Integer.parseInt(owner)));
        for (Map.Entry<Class<?>, String> e : storedClasses.entrySet())
            if (e.getValue().equals(key) && e.getKey().getClassLoader() == l)
                return e.getKey();
        Class<?> c = l.define(name, b);
        storedClasses.put(c, key);
        return c;
    }

    /** A class of the schema was stored anew: its classes are defined again, by a new loader, when next asked for. */
    public synchronized void forget(int owner)
    {
        for (Map<String, SchemaLoader> schemaLoaders : sessionLoaders.values())
            schemaLoaders.remove(String.valueOf(owner));
    }

    /** The protection domain of a schema's classes (standin.vm.SchemaDomains). */
    private ProtectionDomain domain(int owner)
    {
        try
        {
            return (ProtectionDomain)loadClass("standin.vm.SchemaDomains").getMethod("domain", int.class).invoke(null, owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private final Map<Object, Map<String, SchemaLoader>> sessionLoaders = new java.util.WeakHashMap<Object, Map<String, SchemaLoader>>();

    /** Defines the stored classes of one schema; every other name goes to the VmLoader. */
    private static class SchemaLoader extends ClassLoader
    {
        private final ProtectionDomain domain;
        private final int owner;

        SchemaLoader(VmLoader parent, ProtectionDomain domain, int owner)
        {
            super(parent);
            this.domain = domain;
            this.owner = owner;
        }

        /** The VM's and the class path's classes, else its own schema's (or PUBLIC's), whoever runs it. */
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            VmLoader vm = (VmLoader)getParent();
            try
            {
                return owns(name) ? vm.loadClass(name, resolve)
                    : AccessController.doPrivileged((PrivilegedExceptionAction<Class<?>>)() -> vm.getParent().loadClass(name));
            }
            catch (ClassNotFoundException | PrivilegedActionException e)
            {
                return vm.findStored(name, owner);
            }
        }

        Class<?> define(String name, byte[] b)
        {
            return defineClass(name, b, 0, b.length, domain);
        }
    }

    /*
     * Loading is the VM's own work, done with its rights whatever class asks (a class of a
     * schema may be on the stack; the host's system classes are loaded unchecked).
     */
    private Class<?> parentClass(String name, boolean resolve) throws ClassNotFoundException
    {
        try
        {
            return AccessController.doPrivileged((PrivilegedExceptionAction<Class<?>>)() -> super.loadClass(name, resolve));
        }
        catch (PrivilegedActionException e)
        {
            throw (ClassNotFoundException)e.getException();
        }
    }

    private byte[] read(String internalName)
    {
        return AccessController.doPrivileged((PrivilegedAction<byte[]>)() -> readFile(internalName));
    }

    private byte[] readFile(String internalName)
    {
        try (InputStream in = getParent().getResourceAsStream(internalName + ".class"))
        {
            return in == null ? null : in.readAllBytes();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** True if the class may be named from standin.vm (public, or not found). */
    private boolean isPublic(String internalName)
    {
        if (internalName.startsWith("java/"))
            return true;
        synchronized (publicTypes)
        {
            Boolean p = publicTypes.get(internalName);
            if (p == null)
            {
                byte[] b = read(internalName);
                p = b == null || (new ClassReader(b).getAccess() & Opcodes.ACC_PUBLIC) != 0;
                publicTypes.put(internalName, p);
            }
            return p;
        }
    }

    private Type visible(Type t)
    {
        Type e = t.getSort() == Type.ARRAY ? t.getElementType() : t;
        return e.getSort() == Type.OBJECT && !isPublic(e.getInternalName()) ? Type.getType(Object.class) : t;
    }

    /** The "name descriptor" strings of the methods of a natives class, empty if none. */
    private Set<String> nativesMethods(String internalName)
    {
        synchronized (nativesMethods)
        {
            Set<String> s = nativesMethods.get(internalName);
            if (s == null)
            {
                final Set<String> found = new HashSet<String>();
                byte[] b = read(internalName);
                if (b != null)
                    new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM9)
                    {
                        public MethodVisitor visitMethod(int access, String name, String desc, String sig,
                                                         String[] exc)
                        {
                            found.add(name + " " + desc);
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                nativesMethods.put(internalName, s = found);
            }
            return s;
        }
    }

    private byte[] transform(byte[] b)
    {
        ClassReader r = new ClassReader(b);
        final String owner = r.getClassName();
        String simple = owner.substring(Math.max(owner.lastIndexOf('/'), owner.lastIndexOf('$')) + 1);
        final String natives = "standin/vm/" + simple + "Natives";
        ClassWriter w = new ClassWriter(r, 0);
        r.accept(new ClassVisitor(Opcodes.ASM9, w)
        {
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc)
            {
                if ((access & Opcodes.ACC_NATIVE) == 0)
                    return super.visitMethod(access, name, desc, sig, exc);
                MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, sig, exc);
                boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
                Type[] args = Type.getArgumentTypes(desc);
                Type ret = Type.getReturnType(desc);
                StringBuilder d = new StringBuilder("(");
                if (!isStatic)
                    d.append(visible(Type.getObjectType(owner)).getDescriptor());
                for (Type a : args)
                    d.append(visible(a).getDescriptor());
                Type vret = visible(ret);
                d.append(')').append(vret.getDescriptor());
                mv.visitCode();
                int size = 2;
                if (nativesMethods(natives).contains(name + " " + d))
                {
                    int slot = 0;
                    if (!isStatic)
                        mv.visitVarInsn(Opcodes.ALOAD, slot++);
                    for (Type a : args)
                    {
                        mv.visitVarInsn(a.getOpcode(Opcodes.ILOAD), slot);
                        slot += a.getSize();
                    }
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, natives, name, d.toString(), false);
                    if (!vret.equals(ret))
                        mv.visitTypeInsn(Opcodes.CHECKCAST, ret.getInternalName());
                    mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
                    size = Math.max(slot, ret.getSize());
                }
                else
                {
                    mv.visitTypeInsn(Opcodes.NEW, "java/lang/UnsatisfiedLinkError");
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(owner.replace('/', '.') + "." + name + desc);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/UnsatisfiedLinkError", "<init>",
                                       "(Ljava/lang/String;)V", false);
                    mv.visitInsn(Opcodes.ATHROW);
                }
                int locals = isStatic ? 0 : 1;
                for (Type a : args)
                    locals += a.getSize();
                mv.visitMaxs(Math.max(size, 3), locals);
                mv.visitEnd();
                return null;
            }
        }, 0);
        return w.toByteArray();
    }
}
