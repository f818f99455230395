// Stand-in for the host VM's natives of oracle.aurora.rdbms.ReferencingHandle: the classes a
// stored class refers to, as recorded in the stand-in's object store (Store).
package standin.vm;

import java.util.ArrayList;
import java.util.List;

import oracle.aurora.rdbms.ReferencingHandle;

public class ReferencingHandleNatives
{
    /**
     * The names (namesOnly) or holders of the classes the object refers to; holders only for the
     * classes found in the database through the object's resolver.
     */
    public static Object[] referencedClasses(ReferencingHandle h, boolean namesOnly, String parent)
    {
        String refs = (String)Store.one("select REFS from SYS.JAVAOBJ$ where OBJ# = ?", HandleNatives.obj(h));
        List<String> names = new ArrayList<String>();
        if (refs != null)
            for (String n : refs.split("\n"))
                if (!n.isEmpty() && !n.equals(h.name()))
                    names.add(n);
        if (namesOnly)
            return names.toArray(new String[0]);
        List<Object> holders = new ArrayList<Object>();
        for (String n : names)
        {
            long[] found = HandleNatives.find(h, n);
            if (found != null)
            {
                Object holder = Store.newHolder();
                HandleNatives.fill(found[0], holder);
                holders.add(holder);
            }
        }
        Object[] a = (Object[])java.lang.reflect.Array.newInstance(Store.newHolder().getClass(), holders.size());
        return holders.toArray(a);
    }
}
