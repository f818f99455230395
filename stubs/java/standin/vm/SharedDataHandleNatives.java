// Stand-in for the host VM's natives of oracle.aurora.rdbms.SharedDataHandle: objects published
// under a name in a schema, kept serialized in the stand-in's object store (Store), so that any
// session can read them back with its own classes.
package standin.vm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.aurora.rdbms.KGEException;
import oracle.aurora.rdbms.SharedDataHandle;
import oracle.sql.CHAR;

public class SharedDataHandleNatives
{
    /** Objects a session published or read with FIXED_IN_SESSION, by row: the same object each time. */
    private static final Map<Object, Map<Long, Object>> fixedOf = new WeakHashMap<Object, Map<Long, Object>>();

    private static synchronized Map<Long, Object> fixed()
    {
        try
        {
            return fixedOf.computeIfAbsent(Store.session(), k -> new HashMap<Long, Object>());
        }
        catch (java.sql.SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Flags: 1 replace, 2 fixed in session, 4 replaceable, 16 sharing. */
    public static void create(String name, CHAR schemaName, Object root, int flags, Object holder,
                              String sharedClassName)
    {
        int owner = Store.ownerNumber(schemaName.toString());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(b))
        {
            o.writeObject(root);
        }
        catch (IOException e)
        {
            if ((flags & 2) == 0)
                throw new KGEException("cannot share " + root + ": " + e);
            b.reset();   // fixed in this session only: other sessions cannot read it back
        }
        long obj = HandleNatives.create(name, owner, 56, b.toByteArray(), flags & 22, (flags & 1) != 0, null, null,
                                        null, holder);
        Store.update("update SYS.JAVAOBJ$ set STATUS = 1 where OBJ# = ?", obj);
        if ((flags & 2) != 0)
            fixed().put(obj, root);
        else
            fixed().remove(obj);
    }

    /** The published object, read with the session's classes. */
    public static Object access(SharedDataHandle h, int maxSoftRef) throws ClassNotFoundException
    {
        long obj = HandleNatives.obj(h);
        if (fixed().containsKey(obj))
            return fixed().get(obj);
        byte[] data = Store.bytes("select DATA from SYS.JAVAOBJ$ where OBJ# = ?", obj);
        final ClassLoader loader = SharedDataHandleNatives.class.getClassLoader();
        try (InputStream in = new ByteArrayInputStream(data);
             ObjectInputStream o = new ObjectInputStream(in)
             {
                 protected Class<?> resolveClass(ObjectStreamClass d) throws IOException, ClassNotFoundException
                 {
                     return Class.forName(d.getName(), false, loader);
                 }
             })
        {
            Object root = o.readObject();
            if ((((Number)Store.one("select FLAGS from SYS.JAVAOBJ$ where OBJ# = ?", obj)).intValue() & 2) != 0)
                fixed().put(obj, root);
            return root;
        }
        catch (IOException e)
        {
            throw new KGEException(h + ": " + e);
        }
    }
}
