// Stand-in for the host's Java VM: joins the session class loaders (VmLoader) to the stand-in
// database server (standin.db).
package standin.vm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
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
        URL.setURLStreamHandlerFactory(p -> p.equals("jserver") ? new Jserver() : null);
        CallSpecs.add("dumpclass.dumpclasstofile", "oracle.aurora.server.tools.dumpclass.ServerDump.dumpClassToFile");
        CallSpecs.add("standin_vm.schema", "standin.vm.Host.schema");
        CallSpecs.add("standin_vm.current", "standin.vm.Host.currentSchema");
        CallSpecs.add("standin_vm.export", "standin.vm.Host.export");
        CallSpecs.add("standin_vm.share", "standin.vm.Host.share");
        CallSpecs.add("standin_vm.shared", "standin.vm.Host.shared");
        CallSpecs.add("standin_vm.main", "standin.vm.Host.main");
        CallSpecs.add("standin_vm.pipe", "standin.db.PipelinedCall.pipe");
        CallSpecs.add("dbms_javascript.run", "oracle.aurora.rdbms.DbmsJavaScript.run");
        CallSpecs.add("jmx_agent.start", "oracle.aurora.rdbms.JMXAgent.startOJVMAgent");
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
     * What the host does as a call of the session starts: the session's system class loader
     * (EnvironmentSpecific.bootstrapResourceClassPath over the session's loader) becomes the
     * thread's context class loader; on the session's first call its VM finishes booting (default
     * locale from EnvironmentSpecific.getDefaultLocale, setDoneBootStrap). Gives the context class
     * loader it replaces.
     */
    public static ClassLoader beginCall()
    {
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        if (!(StandinDb.loader instanceof Vm) || StandinDb.session.get() == null)
            return prev;
        VmLoader l = ((Vm)StandinDb.loader).current();
        synchronized (l)
        {
            if (l.system == null)
                try
                {
                    Class<?> es = l.loadClass("oracle.aurora.vm.EnvironmentSpecific");
                    String[] path = (String[])es.getMethod("bootstrapResourceClassPath").invoke(null);
                    URL[] urls = new URL[path == null ? 0 : path.length];
                    for (int i = 0; i < urls.length; i++)
                        urls[i] = new URL(path[i]);
                    l.system = new URLClassLoader(urls, l);
                    java.util.Locale locale = (java.util.Locale)es.getMethod("getDefaultLocale").invoke(null);
                    if (locale != null)
                        java.util.Locale.setDefault(locale);
                    es.getMethod("setDoneBootStrap").invoke(null);
                }
                catch (ReflectiveOperationException | java.net.MalformedURLException e)
                {
                    throw new IllegalStateException(e);
                }
        }
        Thread.currentThread().setContextClassLoader(l.system);
        return prev;
    }

    /**
     * The server's handler of jserver: URLs: each URL is opened by the handler the VM of the
     * current call's session registers (EnvironmentSpecific.populateURLHandlers).
     */
    static class Jserver extends URLStreamHandler
    {
        protected URLConnection openConnection(URL u) throws java.io.IOException
        {
            Hashtable<String, Object> handlers = new Hashtable<String, Object>();
            try
            {
                ((Vm)StandinDb.loader).current().loadClass("oracle.aurora.vm.EnvironmentSpecific")
                    .getMethod("populateURLHandlers", Hashtable.class).invoke(null, handlers);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
            if (!(handlers.get(u.getProtocol()) instanceof URLStreamHandler))
                throw new java.net.MalformedURLException("no handler for " + u);
            return new URL(null, u.toExternalForm(), (URLStreamHandler)handlers.get(u.getProtocol())).openConnection();
        }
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
