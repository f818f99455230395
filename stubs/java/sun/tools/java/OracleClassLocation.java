// Stand-in for the host's embedded compiler: a class location of the database, which may be
// interned (one per name and kind) and knows the source it was compiled from, as used by
// oracle.aurora.rdbms.OracleLocatorInterface.
package sun.tools.java;

import java.util.HashMap;
import java.util.Map;

public class OracleClassLocation extends ClassLocation {
    private static final Map<String, OracleClassLocation> interned = new HashMap<>();
    private OracleClassLocation source;

    public OracleClassLocation(String name, int kind) {
        super(name, kind);
    }

    /** The one location of this name and kind: this one unless another was interned before. */
    public OracleClassLocation intern() {
        synchronized (interned) {
            return interned.computeIfAbsent(kind + ":" + name, k -> this);
        }
    }

    public void setSource(OracleClassLocation source) {
        this.source = source;
    }
}
