// Stand-in for the host VM's natives of oracle.aurora.rdbms.OracleClassLoader: which loader each
// class was loaded for.
package standin.vm;

import java.util.Map;
import java.util.WeakHashMap;

import oracle.aurora.rdbms.OracleClassLoader;

public class OracleClassLoaderNatives
{
    /** The loader each class was noted as loaded by. */
    private static final Map<Class<?>, ClassLoader> assigned = new WeakHashMap<Class<?>, ClassLoader>();

    public static synchronized ClassLoader assignedLoader(Class c)
    {
        return assigned.get(c);
    }

    public static synchronized void noteLoadedClass(OracleClassLoader loader, Class clazz)
    {
        assigned.put(clazz, loader);
    }

    /** The class of this slash name noted as loaded by the loader, or null. */
    public static synchronized Class findLoadedClassnormalizeform(OracleClassLoader loader, String name)
    {
        String dotted = name.replace('/', '.');
        for (Map.Entry<Class<?>, ClassLoader> e : assigned.entrySet())
            if (e.getValue() == loader && e.getKey().getName().equals(dotted))
                return e.getKey();
        return null;
    }

    /** The session's system class loader: the one set for it, else the VM's own. */
    public static ClassLoader getSystemClassLoader(ClassLoader variableSystemClassLoader,
                                                   ClassLoader fixedSystemClassLoader)
    {
        return variableSystemClassLoader != null ? variableSystemClassLoader : fixedSystemClassLoader;
    }
}
