/*
 * Class loader base that consults its own sources before its parent, reversing the usual
 * parent-first order. loadClass checks the _classes map, then the findPreviouslyLoaded_ hook, then
 * asks delegate_p. Only names that are not delegated reach findMyClass; its successes are stored
 * in _classes, and its ClassNotFoundException makes the parent load the name instead.
 */
package oracle.aurora.rdbms;

import java.util.HashMap;

public abstract class NonDelegatingClassLoader extends ClassLoader
{
    protected HashMap _classes = new HashMap();
    
    protected NonDelegatingClassLoader(ClassLoader p) { super(p); }

    protected Class findPreviouslyLoaded_(String fqn) { return null; }

    protected abstract boolean delegate_p(String fqn);
    
    protected Class findMyClass(String name) throws ClassNotFoundException 
    {
        throw new ClassNotFoundException(name);
    }

    /**
     * Final, so subclasses can change only the hooks, not this lookup order.
     */
    protected final Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        Class 	c = null;
        
        if (_classes.containsKey(name))
        {
            return (Class)_classes.get(name);
        }
        if ((c = findPreviouslyLoaded_(name)) != null)
            return (c);

        if (delegate_p(name))
            return (super.loadClass(name, resolve));

        try
        {
            c = findMyClass(name);

            _classes.put(name, c);
        }
        catch (ClassNotFoundException ex)
        {
            return (super.loadClass(name, resolve));
        }

        if (resolve)
            resolveClass(c);

        return c;
    }
}
