// Stand-in for the host VM's natives of oracle.aurora.rdbms.HandleInput: reading a schema
// object's contents from the stand-in's object store (Store) at the stream's position.
package standin.vm;

import java.util.Map;
import java.util.WeakHashMap;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.ObjectTypeChangedException;

public class HandleInputNatives
{
    /** The contents of each open stream, read from the store on first use. */
    private static final Map<Object, byte[]> contents = new WeakHashMap<Object, byte[]>();

    private static synchronized byte[] contents(Object in)
    {
        byte[] b = contents.get(in);
        if (b == null)
        {
            Handle h = (Handle)Store.get(in, "handle");
            b = Store.bytes("select DATA from SYS.JAVAOBJ$ where OBJ# = ?", HandleNatives.obj(h));
            if (b == null)
                throw new ObjectTypeChangedException(h + " has no contents");
            contents.put(in, b);
        }
        return b;
    }

    /**
     * Reads up to len bytes at the stream's position into b and moves the position; with b null,
     * reads one byte and gives it. -1 at the end.
     */
    public static int read(Object in, byte[] b, int off, int len, String objPinned)
    {
        byte[] data = contents(in);
        int pos = (Integer)Store.get(in, "pos");
        if (pos >= data.length)
            return -1;
        if (b == null)
        {
            Store.set(in, "pos", pos + 1);
            return data[pos] & 0xff;
        }
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, n);
        Store.set(in, "pos", pos + n);
        return n;
    }

    public static int total_available(Object in, String objPinned)
    {
        return contents(in).length;
    }

    public static synchronized void close_(Object in)
    {
        contents.remove(in);
    }
}
