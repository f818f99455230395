// Stand-in for the host's Java VM: joins the session class loaders (VmLoader) to the stand-in
// database server (standin.db).
package standin.vm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.WeakHashMap;

import standin.db.CallSpecs;
import standin.db.StandinDb;

/**
 * The class loader the server loads call-spec targets through: it hands each name to the
 * VmLoader of the session of the current call (one per database session, kept while the session
 * lives), or to a loader of its own outside a call.
 */
public class Vm extends ClassLoader
{
    static { registerAsParallelCapable(); }

    private static final Map<Object, VmLoader> sessions = new WeakHashMap<Object, VmLoader>();
    private final VmLoader noSession;

    private Vm(ClassLoader parent)
    {
        super(parent);
        noSession = new VmLoader(parent);
    }

    /** Makes the server load call-spec targets through the stand-in VM, and adds its call specs. */
    public static void install()
    {
        StandinDb.loader = new Vm(Vm.class.getClassLoader());
        CallSpecs.add("dumpclass.dumpclasstofile", "oracle.aurora.server.tools.dumpclass.ServerDump.dumpClassToFile");
        CallSpecs.add("standin_vm.schema", "standin.vm.Host.schema");
        CallSpecs.add("standin_vm.current", "standin.vm.Host.currentSchema");
        CallSpecs.add("standin_vm.export", "standin.vm.Host.export");
        CallSpecs.add("standin_vm.share", "standin.vm.Host.share");
        CallSpecs.add("standin_vm.shared", "standin.vm.Host.shared");
        if (StandinDb.javaDdl == null)
            StandinDb.javaDdl = (conn, text, binds) -> {
                try
                {
                    ((Vm)StandinDb.loader).current().loadClass("standin.vm.JavaDdl")
                        .getMethod("run", String.class, Object[].class).invoke(null, text, binds);
                }
                catch (InvocationTargetException e)
                {
                    if (e.getCause() instanceof SQLException)
                        throw (SQLException)e.getCause();
                    throw new SQLException("ORA-29532: Java call terminated by uncaught Java exception: " + e.getCause(),
                                           "42000", 29532);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
            };
    }

    /** The loader of the session of the call running in this thread. */
    VmLoader current()
    {
        Connection c = StandinDb.session.get();
        if (c == null)
            return noSession;
        Object key = c;
        try
        {
            key = c.unwrap(org.h2.jdbc.JdbcConnection.class).getSession();
        }
        catch (Exception e)
        {
            // not an H2 connection: one loader per connection
        }
        synchronized (sessions)
        {
            VmLoader l = sessions.get(key);
            if (l == null)
                sessions.put(key, l = new VmLoader(getParent()));
            return l;
        }
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        return current().loadClass(name);
    }

    /**
     * What the host does at the end of each top-level call: runs the session's end-of-call
     * callbacks (EndOfCallRegistry.runCallbacks), if the session has registered any.
     */
    public static void endOfCall()
    {
        if (!(StandinDb.loader instanceof Vm))
            return;
        VmLoader l = ((Vm)StandinDb.loader).current();
        Class<?> r = l.loaded("oracle.aurora.memoryManager.EndOfCallRegistry");
        if (r == null)
            return;
        try
        {
            Method m = r.getMethod("runCallbacks");
            m.invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
