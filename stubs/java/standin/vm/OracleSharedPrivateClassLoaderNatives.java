// Stand-in for the host VM's natives of oracle.aurora.rdbms.OracleSharedPrivateClassLoader: the
// classes noted as loaded by it, and the JDK's and the script engine's generated classes.
package standin.vm;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class OracleSharedPrivateClassLoaderNatives
{
    private static final Map<Object, Map<String, Class>> noted = new WeakHashMap<Object, Map<String, Class>>();

    public static synchronized void noteLoadedClass(oracle.aurora.rdbms.OracleSharedPrivateClassLoader self, Class c)
    {
        noted.computeIfAbsent(self, k -> new HashMap<String, Class>()).put(c.getName(), c);
    }

    public static synchronized Class findLoadedClassNormalizeForm(oracle.aurora.rdbms.OracleSharedPrivateClassLoader self, String name)
    {
        Map<String, Class> m = noted.get(self);
        return m == null ? null : m.get(name.replace('/', '.'));
    }

    /** The engine's class of script objects of this name (jdk.nashorn.* is org.openjdk.nashorn.* here), or null. */
    public static Class findJSClass_(oracle.aurora.rdbms.OracleSharedPrivateClassLoader self, String name, Object engine)
    {
        if (engine == null)
            return null;
        try
        {
            return Class.forName(name.replace("jdk.nashorn.", "org.openjdk.nashorn."), true,
                                 engine.getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /** The JDK's bound method handle species of these type letters, if it has one, else null. */
    public static Class findBMHClass_(oracle.aurora.rdbms.OracleSharedPrivateClassLoader self, String types)
    {
        try
        {
            return Class.forName("java.lang.invoke.BoundMethodHandle$Species_" + types, false, null);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }
}
