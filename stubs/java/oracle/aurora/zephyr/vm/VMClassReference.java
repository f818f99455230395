// Stand-in for the host VM's JIT class-reference graph, as used by
// oracle.aurora.rdbms.HandleClassReference: a reference from one class to another, with the
// top-level table of references made from class handles.
package oracle.aurora.zephyr.vm;

import java.util.HashMap;
import java.util.Map;

import oracle.aurora.vm.VMClassHandle;

public abstract class VMClassReference {
    private static final TopLevelClassReference top = new TopLevelClassReference();

    public abstract VMClass vmClass();

    public abstract VMClassHandle vmClassHandle();

    public static TopLevelClassReference top() {
        return top;
    }

    /** A reference to a class, known by its VMClass or by its handle. */
    public static class VMClassClassReference extends VMClassReference {
        protected VMClass _vmClass;
        protected VMClassHandle _classHand;
        protected VMClassReference[] _myReferences;

        public VMClassClassReference(VMClass vmClass) {
            _vmClass = vmClass;
        }

        public VMClassClassReference(VMClassHandle classHand) {
            _classHand = classHand;
        }

        public VMClass vmClass() { return _vmClass; }

        public VMClassHandle vmClassHandle() { return _classHand; }

        public VMType vmType() { return vmClass(); }

        public VMClassReference referrer() { return null; }

        public short lookupIndex() { return -1; }

        public int lookupType() { return 0; }

        public VMClassReference[] myClassReferences() { return _myReferences; }

        public VMClassReference copyOf() {
            VMClassClassReference r = _vmClass != null
                ? new VMClassClassReference(_vmClass) : new VMClassClassReference(_classHand);
            r._classHand = _classHand;
            return r;
        }
    }

    /** The root: the references made from class handles, one per handle. */
    public static class TopLevelClassReference extends VMClassReference {
        private final Map<VMClassHandle, VMClassReference> refs = new HashMap<>();

        public VMClass vmClass() { return null; }

        public VMClassHandle vmClassHandle() { return null; }

        /** The reference of the handle; with create, a new one when there is none yet. */
        public synchronized VMClassReference getClassReference(VMClassHandle h, boolean create) {
            VMClassReference r = refs.get(h);
            if (r == null && create) {
                r = new VMClassClassReference(h);
                refs.put(h, r);
            }
            return r;
        }

        public synchronized void setClassRef(VMClassHandle h, VMClassReference r) {
            refs.put(h, r);
        }
    }
}
