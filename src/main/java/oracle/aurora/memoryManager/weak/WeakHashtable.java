package oracle.aurora.memoryManager.weak;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

/**
 * A table whose keys are held weakly: an entry goes away once its key is no longer used
 * elsewhere. Entries sit in numbered slots, which nextIndex, indexKey and indexValue walk.
 */
public class WeakHashtable {
    private WeakReference[] keys = new WeakReference[16];
    private Object[] values = new Object[16];

    /**
     * Scans every slot. The first empty or cleared slot is remembered for reuse, and cleared slots
     * are emptied on the way so their values can be collected. A live key equal to this one has
     * its value replaced, and the old value is returned.
     */
    public synchronized Object put(Object key, Object value) {
        int free = -1;
        for (int i = 0; i < keys.length; i++) {
            Object k = indexKey(i);
            if (k == null) {
                if (free < 0) free = i;
                values[i] = null;
                keys[i] = null;
            } else if (k.equals(key)) {
                Object old = values[i];
                values[i] = value;
                return old;
            }
        }
        // No free slot: both arrays double, e.g. 16 to 32, and the entry goes in the first new
        // slot.
        if (free < 0) {
            free = keys.length;
            WeakReference[] nk = new WeakReference[free * 2];
            Object[] nv = new Object[free * 2];
            System.arraycopy(keys, 0, nk, 0, free);
            System.arraycopy(values, 0, nv, 0, free);
            keys = nk;
            values = nv;
        }
        keys[free] = new WeakReference(key);
        values[free] = value;
        return null;
    }

    /**
     * Cleared slots never match, so an entry whose key was collected reads as absent.
     */
    public synchronized Object get(Object key) {
        for (int i = 0; i < keys.length; i++) {
            Object k = indexKey(i);
            if (k != null && k.equals(key)) return values[i];
        }
        return null;
    }

    public Enumeration keys() {
        return new WeakHashtableEnumeration(this, true);
    }

    public Enumeration elements() {
        return new WeakHashtableEnumeration(this, false);
    }

    /**
     * The slot after index that holds a live entry; -1 for none. Start with -1.
     */
    synchronized int nextIndex(int index) {
        for (int i = index + 1; i < keys.length; i++)
            if (indexKey(i) != null) return i;
        return -1;
    }

    synchronized Object indexKey(int index) {
        WeakReference r = keys[index];
        return r == null ? null : r.get();
    }

    /**
     * A value whose key was collected reads as null even while it is still stored.
     */
    synchronized Object indexValue(int index) {
        return indexKey(index) == null ? null : values[index];
    }
}
