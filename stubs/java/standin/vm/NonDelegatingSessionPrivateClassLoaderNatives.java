// Stand-in for the host VM's natives of oracle.aurora.rdbms.NonDelegatingSessionPrivateClassLoader:
// the classes each such loader defined, by name.
package standin.vm;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class NonDelegatingSessionPrivateClassLoaderNatives
{
    private static final Map<Object, Map<String, Class>> loaded = new WeakHashMap<Object, Map<String, Class>>();

    public static synchronized Class findPreviouslyLoaded_(oracle.aurora.rdbms.NonDelegatingSessionPrivateClassLoader self, String fqn)
    {
        Map<String, Class> m = loaded.get(self);
        return m == null ? null : m.get(fqn.replace('/', '.'));
    }

    public static synchronized void memoizeLoadedClass(oracle.aurora.rdbms.NonDelegatingSessionPrivateClassLoader self, oracle.aurora.rdbms.Handle h, Class c)
    {
        loaded.computeIfAbsent(self, k -> new HashMap<String, Class>()).put(c.getName(), c);
    }
}
