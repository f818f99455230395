// Stand-in for the host VM's natives of oracle.aurora.rdbms.ResourceHandle: resources in the
// stand-in's object store (Store).
package standin.vm;

public class ResourceHandleNatives
{
    /** Stores the resource (flags: 2 replace, 16 sharing). */
    public static void create(byte[] data, String name, int ownerNumber, int flags, Object holder, String context)
    {
        HandleNatives.create(name, ownerNumber, 30, data, flags & 16, (flags & 2) != 0, null, null, null, holder);
        Store.update("update SYS.JAVAOBJ$ set STATUS = 1 where OWNER# = ? and NAME = ? and TYPE# = 30", ownerNumber, name);
    }
}
