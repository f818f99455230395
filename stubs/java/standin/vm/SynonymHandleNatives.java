// Stand-in for the host VM's natives of oracle.aurora.rdbms.SynonymHandle: synonyms kept in the
// stand-in's object store (Store), with their target's name and owner.
package standin.vm;

import oracle.aurora.rdbms.SynonymHandle;
import oracle.sql.CHAR;

public class SynonymHandleNatives
{
    /** Stores the synonym (flags: 2 replace, 16 sharing). */
    public static void create(String name, int ownerNumber, CHAR target, int targetOwnerNumber, int flags, Object holder,
                              String spec)
    {
        long obj = HandleNatives.create(name, ownerNumber, 5, null, flags & 16, (flags & 2) != 0, null, null, null,
                                        holder);
        Store.update("update SYS.JAVAOBJ$ set TARGET = ?, TARGETOWNER# = ?, STATUS = 1 where OBJ# = ?", target.toString(),
                     targetOwnerNumber, obj);
    }

    /** The owner number of the synonym's target; -1 if it has none. */
    public static int lookupTarget(SynonymHandle h, String name)
    {
        Object n = Store.one("select TARGETOWNER# from SYS.JAVAOBJ$ where OBJ# = ?", HandleNatives.obj(h));
        return n == null ? -1 : ((Number)n).intValue();
    }
}
