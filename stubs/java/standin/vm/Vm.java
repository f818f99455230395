// Stand-in for the host's Java VM: joins the class loader of the server-side classes (VmLoader)
// to the stand-in database server (standin.db).
package standin.vm;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Hashtable;

import standin.db.CallSpecs;
import standin.db.StandinDb;

/**
 * Installs the stand-in VM in the server: call-spec targets (and the classes of H2 functions) are
 * loaded through one VmLoader. The state the host keeps per session (the end-of-call callbacks,
 * objects fixed in the session) the natives keep per database session.
 */
public class Vm
{
    private Vm()
    {
    }

    /** Makes the server load call-spec targets through the stand-in VM, and adds its call specs. */
    public static void install()
    {
        StandinDb.loader = new VmLoader(Vm.class.getClassLoader());
        URL.setURLStreamHandlerFactory(p -> p.equals("jserver") ? new Jserver() : null);
        CallSpecs.add("dumpclass.dumpclasstofile", "oracle.aurora.server.tools.dumpclass.ServerDump.dumpClassToFile");
        CallSpecs.add("standin_vm.schema", "standin.vm.Host.schema");
        CallSpecs.add("standin_vm.current", "standin.vm.Host.currentSchema");
        CallSpecs.add("standin_vm.export", "standin.vm.Host.export");
        CallSpecs.add("standin_vm.share", "standin.vm.Host.share");
        CallSpecs.add("standin_vm.shared", "standin.vm.Host.shared");
        CallSpecs.add("standin_vm.pipe", "standin.db.PipelinedCall.pipe");
        CallSpecs.add("dbms_javascript.run", "oracle.aurora.rdbms.DbmsJavaScript.run");
        CallSpecs.add("jmx_agent.start", "oracle.aurora.rdbms.JMXAgent.startOJVMAgent");
    }

    /**
     * What the host does at the end of each top-level call: runs the session's end-of-call
     * callbacks (EndOfCallRegistry.runCallbacks), if any class registered one.
     */
    public static void endOfCall()
    {
        if (!(StandinDb.loader instanceof VmLoader))
            return;
        Class<?> r = ((VmLoader)StandinDb.loader).loaded("oracle.aurora.memoryManager.EndOfCallRegistry");
        if (r == null)
            return;
        try
        {
            r.getMethod("runCallbacks").invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the host does as a call starts: the VM's system class loader (URLs of
     * EnvironmentSpecific.bootstrapResourceClassPath over the VM's loader) becomes the thread's
     * context class loader; on the first call the VM finishes booting (default locale from
     * EnvironmentSpecific.getDefaultLocale, setDoneBootStrap), and each call has its session's
     * default locale. Gives the context class loader it replaces.
     */
    private static final java.util.Locale SERVER_LOCALE = java.util.Locale.getDefault();
    private static final java.util.Map<Object, java.util.Locale> locales = new java.util.WeakHashMap<Object, java.util.Locale>();

    public static ClassLoader beginCall()
    {
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        if (!(StandinDb.loader instanceof VmLoader) || StandinDb.session.get() == null)
            return prev;
        VmLoader l = (VmLoader)StandinDb.loader;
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
            try
            {
                // the host boots a VM per session: each session's default locale is its own
                Object session = StandinDb.session.get().unwrap(org.h2.jdbc.JdbcConnection.class).getSession();
                if (!locales.containsKey(session))
                {
                    java.lang.reflect.Field f = l.loadClass("oracle.aurora.rdbms.EnvironmentSpecificImpl").getDeclaredField("defaultLocale");
                    f.setAccessible(true);
                    f.set(null, null);
                    java.util.Locale.setDefault(SERVER_LOCALE);
                    locales.put(session, (java.util.Locale)l.loadClass("oracle.aurora.vm.EnvironmentSpecific")
                                .getMethod("getDefaultLocale").invoke(null));
                }
                java.util.Locale.setDefault(locales.get(session) == null ? SERVER_LOCALE : locales.get(session));
            }
            catch (ReflectiveOperationException | java.sql.SQLException e)
            {
                throw new IllegalStateException(e);
            }
        }
        Thread.currentThread().setContextClassLoader(l.system);
        return prev;
    }

    /**
     * The server's handler of jserver: URLs, for every class loader: each URL is opened by the
     * handler the stand-in VM registers (EnvironmentSpecific.populateURLHandlers).
     */
    static class Jserver extends URLStreamHandler
    {
        private URLStreamHandler handler;

        protected URLConnection openConnection(URL u) throws java.io.IOException
        {
            if (handler == null)
            {
                Hashtable<String, Object> handlers = new Hashtable<String, Object>();
                try
                {
                    StandinDb.loader.loadClass("oracle.aurora.vm.EnvironmentSpecific")
                        .getMethod("populateURLHandlers", Hashtable.class).invoke(null, handlers);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
                if (!(handlers.get("jserver") instanceof URLStreamHandler))
                    throw new java.net.MalformedURLException("no handler for " + u);
                handler = (URLStreamHandler)handlers.get("jserver");
            }
            return new URL(null, u.toExternalForm(), handler).openConnection();
        }
    }
}
