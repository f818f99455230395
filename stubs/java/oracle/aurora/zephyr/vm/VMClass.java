// Stand-in for the host VM's JIT class model, as used by oracle.aurora.rdbms.HandleClassReference:
// a loaded class with the table of classes it refers to (its cross references).
package oracle.aurora.zephyr.vm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.aurora.vm.EnvironmentSpecific;

public class VMClass extends VMType {
    private static final Map<Class, VMClass> classes = new HashMap<>();

    private final Class cls;
    private final List<VMClass> xrefs = new ArrayList<>();

    private VMClass(Class cls) {
        this.cls = cls;
    }

    /** The one VMClass of a loaded class. */
    public static synchronized VMClass getVMClass(Class cls) {
        return classes.computeIfAbsent(cls, VMClass::new);
    }

    /** Classes shared between sessions but private to one; none here. */
    public boolean isSharedPrivate() {
        return false;
    }

    public ClassLoader classLoader() {
        return cls.getClassLoader();
    }

    public int ownerNumber() {
        return EnvironmentSpecific.ownerID(cls);
    }

    /** The slot of the referenced class in this class's cross references, given on first use. */
    public synchronized int xrefIndexOf(VMClass referenced) {
        int i = xrefs.indexOf(referenced);
        if (i < 0) {
            xrefs.add(referenced);
            i = xrefs.size() - 1;
        }
        return i;
    }

    /** The class name in slash form, as the VM names classes. */
    public String toString() {
        return cls.getName().replace('.', '/');
    }
}
