// Stand-in for the host VM's natives of oracle.aurora.rdbms.SourceHandle: Java sources in the
// stand-in's object store (Store).
package standin.vm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.aurora.rdbms.SourceHandle;

public class SourceHandleNatives
{
    /** Stores the source (flags: 2 replace; 1 and 16 are kept with the object). */
    public static void create(byte[] utf8Source, String name, int ownerNumber, String[] patterns, int[] ownerNumbers,
                              int flags, Object holder, String spec)
    {
        HandleNatives.create(name, ownerNumber, 28, utf8Source, flags & 17, (flags & 2) != 0, patterns, ownerNumbers,
                             null, holder);
        if ((flags & 8) != 0)
            standin.compiler.ServerCompile.compile(name, ownerNumber);
    }

    /** Holders of the classes (or resources) made from the source, whose names match pattern if given. */
    public static Object derivees(SourceHandle h, boolean classesOnly, String pattern)
    {
        long obj = HandleNatives.obj(h);
        List<Object> l = new ArrayList<Object>();
        try (PreparedStatement p = Store.prepare("select OBJ#, NAME from SYS.JAVAOBJ$ where SOURCE# = ? and TYPE# = ?",
                                                 obj, classesOnly ? 29 : 30);
             ResultSet r = p.executeQuery())
        {
            while (r.next())
                if (pattern == null || r.getString(2).startsWith(pattern))
                {
                    Object holder = Store.newHolder();
                    HandleNatives.fill(r.getLong(1), holder);
                    l.add(holder);
                }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        Object a = java.lang.reflect.Array.newInstance(Store.newHolder().getClass(), l.size());
        for (int i = 0; i < l.size(); i++)
            java.lang.reflect.Array.set(a, i, l.get(i));
        return a;
    }
}
