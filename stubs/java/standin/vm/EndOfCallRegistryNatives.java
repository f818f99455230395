// Stand-in for the host VM's natives of oracle.aurora.memoryManager.EndOfCallRegistry: the
// session's list of callbacks to run at the end of the call.
package standin.vm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.aurora.memoryManager.Callback;

/**
 * Slots in use hold a callback followed by its value; a removed pair leaves its slots free for
 * later registrations. One list per database session.
 */
public class EndOfCallRegistryNatives
{
    private static final Map<Object, List<Object>> slotsOf = new WeakHashMap<Object, List<Object>>();
    private static final Map<Object, List<Boolean>> usedOf = new WeakHashMap<Object, List<Boolean>>();
    private static List<Object> slots;
    private static List<Boolean> used;

    /** Points slots and used at the lists of the current session. */
    private static void session()
    {
        try
        {
            Object s = Store.session();
            slots = slotsOf.computeIfAbsent(s, k -> new ArrayList<Object>());
            used = usedOf.computeIfAbsent(s, k -> new ArrayList<Boolean>());
        }
        catch (java.sql.SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized void addThunk(Callback thunk, Object value)
    {
        session();
        int i = 0;
        while (i + 1 < used.size() && (used.get(i) || used.get(i + 1)))
            i += 2;
        if (i + 1 >= used.size())
        {
            i = used.size() + used.size() % 2;
            while (used.size() < i + 2)
            {
                used.add(false);
                slots.add(null);
            }
        }
        slots.set(i, thunk);
        slots.set(i + 1, value);
        used.set(i, true);
        used.set(i + 1, true);
    }

    /** Frees the slot of the callback at index, and of its value after it. */
    public static synchronized void removeThunk(Callback thunk, int index)
    {
        session();
        if (index >= 0 && index + 1 < slots.size() && slots.get(index) == thunk)
            for (int i = index; i <= index + 1; i++)
            {
                slots.set(i, null);
                used.set(i, false);
            }
    }

    /** The next slot in use after index (-1 for the first), or -1. */
    public static synchronized int nextIndex(int index)
    {
        session();
        for (int i = index + 1; i < used.size(); i++)
            if (used.get(i))
                return i;
        return -1;
    }

    public static synchronized Object getThunk(int index)
    {
        session();
        return index >= 0 && index < slots.size() ? slots.get(index) : null;
    }
}
