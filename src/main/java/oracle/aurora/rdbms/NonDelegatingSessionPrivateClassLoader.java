/*
 * Session-private loader whose predicate decides which names it defines itself. Names that conform
 * are read from stored class data through a Resolver and defined here; all others go up the parent
 * chain. getSYSInstance is the public factory, and it admits only callers loaded by the bootstrap
 * loader. Each class it defines gets the shared TrustedPD domain and is then passed to native code
 * through memoizeLoadedClass.
 */
package oracle.aurora.rdbms;

import java.security.CodeSource;
import java.security.Permission;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;


/*
 * A ClassLoader that enforces two policies: 1) a predicate on class names for which the loader is considered reponsible-delegate,
 * and 2) ownership of results based on name regardless of whether the caller has any claim to them
*/

public final class NonDelegatingSessionPrivateClassLoader extends NonDelegatingClassLoader
{
    protected Resolver      _resolver;
    protected FQNPredicate  _predicate;
    private   static TrustedPD   _trustedPD = new TrustedPD();
    
    protected NonDelegatingSessionPrivateClassLoader(ClassLoader p, Resolver r,
                                                     FQNPredicate pred)
    { 
        super(p); _resolver = r; _predicate = pred; 
    }

    public static NonDelegatingSessionPrivateClassLoader getSYSInstance(FQNPredicate pred)
    { 
        // getCallerClass gives the class that called this method; a null loader means that class
        // came from the bootstrap loader, so any other caller is refused.
        if (StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getClassLoader() != null)
            throw new SecurityException("only system classes may access the trusted private classloader");
        return new NonDelegatingSessionPrivateClassLoader(null, Resolver.defaultResolver(), 
                                                          pred);
    }

    protected boolean delegate_p(String fqn)
    {
        // Negated: a conforming name returns false, so the base loadClass goes on to findMyClass.
        return (!_predicate.conforms(fqn));
    }

    protected native Class findPreviouslyLoaded_(String fqn);

    private native void memoizeLoadedClass(Handle h, Class c);

    protected Class findMyClass(String fqn) throws ClassNotFoundException 
    {
        Class      clazz = null;
        ClassHandle ref;

        // Handle lookup uses slash-separated names, e.g. a.b.C becomes a/b/C, while defineClass
        // still gets the dotted fqn.
        String normalized_name = fqn.replace('.', '/');

        ref = (ClassHandle)Handle.lookup(normalized_name, _resolver,
                                         29,
                                         false);
        if (ref != null)
        {
            try 
            {
                byte[] bits = ref.data();
                clazz = defineClass(fqn, bits, 0, bits.length, 
                                    _trustedPD);
                memoizeLoadedClass(ref, clazz);
                return (clazz);
            }
            catch(ObjectTypeChangedException e)
            {
                // Reported as not found, which makes the base loadClass fall back to the parent.
                throw new ClassNotFoundException(fqn+" (class changed)");
            }
        }
        throw new ClassNotFoundException(fqn);
    }

    public static abstract class FQNPredicate
    {
        public abstract boolean conforms(String fqn);
    }

    private static class TrustedPD extends ProtectionDomain
    {
        TrustedPD() { super(new CodeSource(null, (Certificate[])null), null); }

        /**
         * Grants every permission it is asked about, for any class defined with this domain.
         */
        public boolean implies(Permission permission) { return true; }

        public String toString() { return "TrustedProtectionDomain"; }
    }
}
