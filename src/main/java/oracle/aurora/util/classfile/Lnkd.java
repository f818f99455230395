package oracle.aurora.util.classfile;

import java.io.IOException;
import java.io.InputStream;

import oracle.aurora.util.tools.ToolException;
import oracle.aurora.util.xclass.XClass;

import sun.tools.java.ClassFile;
import sun.tools.java.ClassPath;

/**
 * A class file linked to the classes it names.  The class file is read
 * from the stream on first use; its super class, interfaces and the
 * members its references name are looked up through the Finder.  Two
 * Lnkds are equal when they hold the same class name in the same
 * package domain.
 */
public class Lnkd {

    /**
     * Finds the Lnkd of a class by its internal name, for example
     * "java/lang/Object"; null when there is none.
     */
    public interface Finder {
        Lnkd find(String name);
    }

    /**
     * Stateless, so one shared instance serves every Lnkd.
     */
    private static final Finder nullFinder = new Finder() {
        public Lnkd find(String name) {
            return null;
        }
    };

    /**
     * A finder that finds nothing.
     */
    public static Finder nullFinder() {
        return nullFinder;
    }

    /**
     * Where the class comes from; the class path when none is given.
     */
    public Object packageDomain;

    private InputStream   in;
    private Finder        finder;
    private ClassFile     file;
    private Class         clazz;
    private ToolException error;
    private LnkdX         lnkdX;

    public Lnkd(Object packageDomain, InputStream in, Finder finder,
                ClassFile file, ClassPath classPath) {
        // classPath may itself be null; equals and the domain fallback accept a null domain.
        this.packageDomain = packageDomain != null ? packageDomain : classPath;
        this.in = in;
        // Never null, so find can always call through finder.
        this.finder = finder != null ? finder : nullFinder;
        this.file = file;
    }

    public Finder getFinder() {
        return finder;
    }

    /**
     * Reads the class on the first call and closes the stream.  A class
     * that cannot be read gives the same ToolException on every call.
     */
    public synchronized Class getClazz() throws ToolException {
        // Reading is tried only once. The stream is closed whether it succeeds or fails, so a
        // failure is kept and rethrown instead of read again.
        if (clazz == null && error == null) {
            try {
                clazz = new Class(new Dig(new Raw.Class(in)));
            } catch (ToolException e) {
                error = e;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (error != null) {
            throw error;
        }
        return clazz;
    }

    /**
     * The xclass view of the class, or null when it cannot be read.
     */
    public XClass getXClass() {
        if (lnkdX == null) {
            try {
                // After a failure every call returns null. getClazz rethrows the kept error
                // without reading again.
                lnkdX = new LnkdX(getClazz());
            } catch (ToolException e) {
                return null;
            }
        }
        return lnkdX.getXClass();
    }

    public boolean equals(Object other) {
        if (!(other instanceof Lnkd)) {
            return false;
        }
        Lnkd o = (Lnkd) other;
        // Compares by toString, which reads the class; unreadable classes compare by file path, or
        // by "<UNKNOWN>" without a file.
        return this == o || (toString().equals(o.toString())
            && (packageDomain == null ? o.packageDomain == null
                : packageDomain.equals(o.packageDomain)));
    }

    public int hashCode() {
        // Only the name is hashed, not the domain. Equal Lnkds hash alike, and the same name in
        // two domains collides but stays unequal.
        return toString().hashCode();
    }

    /**
     * The class name, or the file when the class cannot be read.
     */
    public String toString() {
        try {
            return getClazz().getName();
        } catch (ToolException e) {
            return file == null ? "<UNKNOWN>" : file.getPath();
        }
    }

    //----------------------------------------------------------
    public class Class {
        Dig.Class    dig;
        ConstantPool constants;
        Methods      methods;
        Fields       fields;
        Lnkd         superClass;
        Lnkd[]       interfaces;

        Class(Dig dig) {
            this.dig = dig.getClazz();
        }

        public Dig.Class getDig() {
            return dig;
        }

        public Lnkd getLnkd() {
            return Lnkd.this;
        }

        public String getName() {
            return dig.getName();
        }

        /**
         * Null when there is no super class or the finder does not find it.
         */
        public synchronized Lnkd getSuperClass() {
            // A super class the finder misses stays null and is asked for again on the next call.
            if (superClass == null && dig.getSuperName() != null) {
                superClass = find(dig.getSuperName());
            }
            return superClass;
        }

        /**
         * An interface the finder does not find is null in the array.
         */
        public synchronized Lnkd[] getInterfaces() {
            if (interfaces == null) {
                String[] names = dig.getInterfaceNames();
                interfaces = new Lnkd[names.length];
                for (int x = 0; x < names.length; x++) {
                    interfaces[x] = find(names[x]);
                }
            }
            return interfaces;
        }

        public synchronized ConstantPool getConstants() {
            if (constants == null) {
                constants = new ConstantPool(this);
            }
            return constants;
        }

        public synchronized Methods getMethods() {
            if (methods == null) {
                methods = new Methods(this, dig.getMethods());
            }
            return methods;
        }

        public synchronized Fields getFields() {
            if (fields == null) {
                fields = new Fields(this, dig.getFields());
            }
            return fields;
        }

        Lnkd find(String name) {
            // A class naming itself resolves to this Lnkd without asking the finder.
            return name.equals(getName()) ? Lnkd.this : finder.find(name);
        }

        /**
         * The member of that name and descriptor in this class, its super
         * classes or its interfaces, as the VM resolves references; null
         * when there is none.
         */
        Member lookup(String name, String descriptor, boolean isMethod) {
            Members members = isMethod ? (Members) getMethods() : getFields();
            for (int x = 0; x < members.count(); x++) {
                Member m = members.get(x);
                // Both must match: overloads share a name, and the descriptor tells them apart.
                if (m.dig.getName().equals(name) && m.dig.getDescriptor().equals(descriptor)) {
                    return m;
                }
            }
            // The super class is searched before the interfaces, and the first hit wins. Each
            // lookupIn recurses through that class's own supers.
            Member found = lookupIn(getSuperClass(), name, descriptor, isMethod);
            Lnkd[] supers = getInterfaces();
            for (int x = 0; found == null && x < supers.length; x++) {
                found = lookupIn(supers[x], name, descriptor, isMethod);
            }
            return found;
        }

        Member lookupIn(Lnkd lnkd, String name, String descriptor, boolean isMethod) {
            try {
                // An unknown or unreadable class counts as having no such member.
                return lnkd == null ? null : lnkd.getClazz().lookup(name, descriptor, isMethod);
            } catch (ToolException e) {
                return null;
            }
        }
    }

    //----------------------------------------------------------
    public static class ConstantPool {
        Class      clazz;
        Constant[] constants;

        ConstantPool(Class clazz) {
            this.clazz = clazz;
            // Sized by the pool, so every valid index has a slot.
            constants = new Constant[clazz.dig.getConstants().size()];
        }

        public synchronized Constant get(int index) {
            // Made on demand, so each index always returns the same Constant.
            if (constants[index] == null) {
                constants[index] = new Constant(clazz, index);
            }
            return constants[index];
        }
    }

    /**
     * A constant pool entry; a field, method or interface method
     * reference is linked to the member it names.
     */
    public static class Constant {
        Class   clazz;
        int     index;
        Member  member;
        boolean linked;

        Constant(Class clazz, int index) {
            this.clazz = clazz;
            this.index = index;
        }

        /**
         * True when the entry links to a member.
         */
        public boolean ok() {
            return getMember() != null;
        }

        public synchronized Member getMember() {
            // linked tells "not tried" from "tried, no member", so a failed link is not tried
            // again.
            if (!linked) {
                linked = true;
                Dig.ConstantPool pool = clazz.dig.getConstants();
                if (pool.isRef(index)) {
                    // Methodref and InterfaceMethodref both search methods; only Fieldref searches
                    // fields. Going through clazz.find resolves references to this class without
                    // the finder.
                    member = clazz.lookupIn(clazz.find(pool.getDeclaringClass(index)),
                                            pool.getNameOfRef(index),
                                            pool.getDescriptorOfRef(index),
                                            !pool.is(index, Raw.JavaConstants.CONSTANT_Fieldref));
                }
            }
            return member;
        }
    }

    //----------------------------------------------------------
    abstract static class Members {
        Member[] members;

        Members(Class clazz, Dig.Member[] digs) {
            members = new Member[digs.length];
            for (int x = 0; x < digs.length; x++) {
                // Each Member keeps its declaring Class, so a lookup result shows which class in
                // the hierarchy supplied it.
                members[x] = new Member(clazz, digs[x]);
            }
        }

        public int count() {
            return members.length;
        }

        public Member get(int index) {
            return members[index];
        }
    }

    public static class Methods extends Members {
        Methods(Class clazz, Dig.Member[] digs) {
            super(clazz, digs);
        }
    }

    public static class Fields extends Members {
        Fields(Class clazz, Dig.Member[] digs) {
            super(clazz, digs);
        }
    }

    public static class Member {
        Class      declaring;
        Dig.Member dig;

        Member(Class declaring, Dig.Member dig) {
            this.declaring = declaring;
            this.dig = dig;
        }

        public Dig.Member getDig() {
            return dig;
        }

        public Class getDeclaring() {
            return declaring;
        }

        public boolean isMethod() {
            return dig.isMethod();
        }

        public Dig.Attributes getAttributes() {
            return dig.getAttributes();
        }
    }
}
