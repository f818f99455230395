// Stand-in for the host VM's natives of oracle.aurora.rdbms.EditionHandle.
package standin.vm;

import oracle.aurora.rdbms.EditionHandle;

public class EditionHandleNatives
{
    /** The stand-in has no editions, so no edition has a parent: the holder is left empty. */
    public static void lookupParent(EditionHandle h, Object holder)
    {
    }
}
