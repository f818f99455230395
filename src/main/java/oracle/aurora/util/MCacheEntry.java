/*
 * Keys a cache of reflected methods by class, method-name bytes and signature bytes; intern
 * returns one shared entry per equal key, whose method field starts out null.
 */
package oracle.aurora.util;

import java.lang.reflect.Method;

class MCacheEntry {
    Class       cls;
    byte[]      methodName;
    byte[]      signature;
    Method      method;

    MCacheEntry(Class cls, byte[] methodName, byte[] signature) {
        this.cls = cls;
        this.methodName = methodName;
        this.signature = signature;
        this.method = null;
    }

    /**
     * Byte arrays are hashed by content through DynaHash, matching equals, so separate arrays with
     * the same bytes give equal entries.
     */
    public int hashCode() {
        return cls.hashCode() ^
            DynaHash.getValueHash(methodName) ^
            DynaHash.getValueHash(signature);
    }

    public boolean equals(Object obj) {
        MCacheEntry entry = (MCacheEntry)obj;
        return (entry.cls.equals(cls) &&
                DynaHash.getValueEquality(entry.methodName, methodName) &&
                DynaHash.getValueEquality(entry.signature, signature));
    }

    static final int    DH_BPOWER = 6;
    static DynaHash     mCache = null;

    static MCacheEntry intern(Class cls, byte[] methodName, byte[] signature) {
        // The shared table is created on first use with DH_BPOWER as its size parameter.
        if (mCache == null) mCache = new DynaHash(null, DH_BPOWER);
        MCacheEntry entry = new MCacheEntry(cls, methodName, signature);
        // A non-null result from insert is an entry already stored for an equal key and is
        // returned instead of the new one.
        MCacheEntry found = (MCacheEntry)mCache.insert(entry);
        return (found != null) ? found : entry;
    }
}
