// Stand-in for the host VM's native of oracle.aurora.rdbms.security.VersionedObject: the latest
// version of the policy row cache that a session published as shared data.
package standin.vm;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SharedDataHandle;

public class VersionedObjectNatives
{
    /**
     * The object of the highest version numbered in "SYS"."JAVA$POLICY$SHARED$TABLE", published
     * as JAVA$POLICY$SHARED$&lt;8 hex digits&gt; in OJVMSYS; null when there is none or this
     * session cannot read it (the caller then builds the cache from the policy table).
     */
    public static Object getLatestObject(Object versionedObject)
    {
        Object v = Store.one("select max(VERSION) from \"" + Schema.systemSchema + "\".\"JAVA$POLICY$SHARED$TABLE\"");
        if (v == null)
            return null;
        SharedDataHandle h = Handle.lookupSharedData(String.format("JAVA$POLICY$SHARED$%08x", ((Number)v).intValue()),
                                                     Schema.ojvmSysSchema, true);
        try
        {
            return h == null || h.status() != 1 ? null : h.access();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
