/*
 * An abstract class loader: subclasses supply findClassHandle, and getPackage is overridden to
 * define a missing package on demand.
 */
package oracle.aurora.vm;

public abstract class IUClassLoader extends ClassLoader {
    private boolean inGetPackage = false;
    private static Class theClassLoaderClass = null;

    protected IUClassLoader(ClassLoader parent){
        super(parent);
    }
    public abstract IUHandle findClassHandle(String name);

    // Defines a missing package on demand unless the caller is itself a ClassLoader.
    protected synchronized Package getPackage(String name){
        // A nested call on the same loader returns null instead of recursing.
        if (inGetPackage)
            return null;
        inGetPackage = true;
        try{
            Package pkg = super.getPackage(name);
            if (pkg == null) {
                Class cl;
                if (theClassLoaderClass != null)
                    cl = theClassLoaderClass;
                else
                    cl = theClassLoaderClass = ClassLoader.class;
                // The package is defined only when the calling class is not a ClassLoader, and
                // only if OracleRuntime.definePackage accepts the slash form of the name; for
                // example, "a.b" becomes "a/b/".
                if (!cl.isAssignableFrom(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass())) {
                    if (OracleRuntime.definePackage(name.replace('.', '/').concat("/"))) {
                        pkg = definePackage(name, null, null, null, null, null, null, null);
                    }
                }
            }
            return pkg;
        }finally{
            inGetPackage = false;
        }
    }
}
