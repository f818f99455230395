/*
 * Schema-aware class loaders, pooled in a static table keyed by resolver and schema. get either
 * picks or makes a loader for a (resolver, schema) pair, or, given a class, assigns it a loader
 * whose recorded class names do not clash with that class and its referenced classes. Loading
 * first asks native code for an already loaded class, then calls findClass. findClass finds a
 * handle among the recorded classes or through the resolver and checks execute privilege for the
 * loader's schema. Resources are found by walking the resolver's schemas and are turned into
 * jserver URLs.
 */
package oracle.aurora.rdbms;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import oracle.aurora.vm.IUClassLoader;
import oracle.aurora.vm.IUHandle;

public final
class OracleClassLoader extends IUClassLoader
{
    static ClassLoader assignClassLoader(Class c) {
      return assignClassLoader(c, null, false);
    }

    public static native ClassLoader assignedLoader(Class c);

    /**
     * Reuses a pooled loader for the class's resolver and schema unless fresh is set. A candidate
     * fits only if, for the class itself and for every class it references, no loaded or recorded
     * class of the same name comes from a different handle; otherwise a new loader is made. Either
     * way, the class and its references are recorded in the chosen loader.
     */
    private static ClassLoader assignClassLoader(Class c, 
						 Resolver useres,
						 boolean fresh ) {
        OracleClassLoader	result = null;
        ClassHandle	        handle = ClassHandle.lookup(c);
        Schema		        schema = handle.schema();
	Resolver		res = useres;
	ClassHandle[]		refs = null;

        try
        {
	  // A null useres means the class's own resolver is used.
	  if (res == null) res = handle.resolver();
            refs = handle.referencedClassHandles();
        }
        catch (ObjectTypeChangedException e)
	{
	  String msg = "Unexpected " + e 
	    + " in OracleClassLoader.assignClassLoader(" 
	    + c + ", " + useres + ", " + fresh
	    + ")";
	  System.err.println(msg);
	  e.printStackTrace();
	  InternalError err = new InternalError(msg);
	  err.initCause(e);
	  throw err;
	}

	int 		refs_length = refs.length;
	Pair		pair = new Pair(res, schema);
	Vector		bucket;

	if ((fresh == false)
	    && ((bucket = (Vector) loadersByResolverAndSchema.get(pair))
		!= null)) {

	  int 		bucket_size = bucket.size();

	scanBucket:
	  for (int i = 0; i < bucket_size; i++) {
	    OracleClassLoader	candidate = 
	      (OracleClassLoader) bucket.elementAt(i);

	    // Loaders made with empty set have no table and are never reused here.
	    if (candidate.referencedClasses != null) {
	      ClassHandle h = handle;
	      int 	 j = 0;

	    scanCandidate:
	      for (;;) {
		String name = h.name();
		ClassHandle already = 
		  ClassHandle.lookup(candidate.findLoadedClass(name));
		if (already != null && already != h) break scanCandidate;

		already = (ClassHandle) candidate.referencedClasses.get(name);
		if (already != null && already != h) break scanCandidate;

		// h walks the class itself, then refs[0], refs[1] and so on; with two refs that is three
		// checks, and once the refs run out with no clash the candidate is accepted.
		h = (j < refs_length) ? refs[j++] : null;
		if (h != null) continue;

		result = candidate;
		break scanBucket;
	      }
	    }
	  }
	}
	
        if (result == null) {
   	    result = mk(pair);
	}

	// Recording the names makes later assignments to this loader check against them, and lets
	// findClassHandle find these handles before asking the resolver.
	result.referencedClasses.put(handle.name(), handle);

	for (int i = 0; i < refs_length; i++) {
	    ClassHandle h = refs[i];
	    result.referencedClasses.put(h.name(), h);
	}
        return result;
    }


    /**
     * Maps each Pair to a Vector of its loaders; each constructor appends itself to its Pair's
     * Vector.
     */
    private static Hashtable loadersByResolverAndSchema = new Hashtable();

    private Resolver	resolver;
    private Hashtable	referencedClasses;
    private Schema	schema;

    public Schema getSchema() { return schema; }

    /**
     * With no class, returns a pooled loader for the pair whose emptiness matches empty (an empty
     * loader has no referencedClasses table), or a new one; a null schema means Schema.noSchema.
     * With a class, assigns it a loader, or returns null if it already has one.
     */
    public static OracleClassLoader get(Resolver res,  
					  Schema schema,
					  boolean fresh,
					  boolean empty,
					  Class c) {
	ClassLoader	result = null;

	if (c == null) {
	    if (schema == null) schema = Schema.noSchema;

	    Pair pair = new Pair(res, schema);
	    if (fresh == false) {
		Vector bucket = (Vector) loadersByResolverAndSchema.get(pair);
		if (bucket != null) {
		    int bucket_size = bucket.size();
		    for (int i = 0; i < bucket_size; i++) {
			OracleClassLoader	candidate = 
			    (OracleClassLoader) bucket.elementAt(i);
			if ((candidate.referencedClasses == null) == empty) {
			    result = candidate; break;
			}
		    }
		}
	    }
    
	    if (result == null) result = mk(pair, empty);
	}
	else {
	    if (assignedLoader(c) == null) {
		result = assignClassLoader(c, res, fresh);
	    }
	}
	return (OracleClassLoader) result;
    }

    private static OracleClassLoader mk(final Pair pair, final boolean empty) {
        PrivilegedAction action = new PrivilegedAction() {
	    public Object run() {
		return new OracleClassLoader(pair, empty);
	    }
        };
        // doPrivileged runs the constructor with this code's own permissions instead of the
        // caller's.
        return (OracleClassLoader) AccessController.doPrivileged(action);
    }

    private static OracleClassLoader mk(Pair pair) {
	return mk(pair, false);
    }

    private OracleClassLoader(Pair pair, boolean empty) {
	super(null);
        resolver = pair.resolver;
	schema = pair.schema;
	referencedClasses = empty ? null : new Hashtable();
	Vector bucket = (Vector) loadersByResolverAndSchema.get(pair);
	if (bucket == null) {
	    bucket = new Vector();
	    loadersByResolverAndSchema.put(pair, bucket);
	}
	bucket.addElement(this);
    }

    private final native Class findLoadedClassnormalizeform(String name);

    /**
     * No parent is consulted: a name not already loaded goes straight to findClass, which throws
     * rather than returning null, so resolveClass never gets null.
     */
    protected synchronized Class loadClass(String name, boolean resolve) 	    
        throws ClassNotFoundException 	
    {
        String normalized_name = name.replace('.','/');
        Class c = findLoadedClassnormalizeform(normalized_name);
	if (c == null) c = findClass(normalized_name);
        if (resolve) resolveClass(c);
	return c;
    }

    // Looks among the referenced classes first, then through the resolver
    public IUHandle findClassHandle(String name) 
    {
      ClassHandle ref = referencedClasses == null
          ? null : (ClassHandle)referencedClasses.get(name);
      if (ref == null) ref = Handle.lookupClass(name, resolver, false);
      return ref;
    }

    protected final native void noteLoadedClass(Class clazz);

    protected Class findClass(String name) throws ClassNotFoundException 	
    {
	String     normalized_name = name.replace('.','/');
        ClassHandle ref;

        ref = (ClassHandle) findClassHandle(normalized_name);

	try {
	  if (ref != null) {
	    // Loaders for Schema.noSchema skip the privilege check.
	    if (ref != null && 
		schema != Schema.noSchema &&
		!ref.hasExecutePrivilege(schema)) 
	      {
	        String msg = name + " has not granted execute privilege to " +
		    schema;
		throw new ClassNotFoundException(msg);
	      }
	    Class result = ref.loadClass();
	    if (result == null) {
	      throw new ClassNotFoundException(name +" (no associated class)");
	    }
	    noteLoadedClass(result);
	    return result;
	  }
        }
        catch(ObjectTypeChangedException e)
	{
	  throw new ClassNotFoundException(name +" (class changed)");
        }
	throw new ClassNotFoundException(name);
    }

    /**
     * Returns null when h is null, when this loader's schema lacks execute privilege on it, or
     * when the object type changed. Otherwise the URL names the owning schema and the resource,
     * e.g. /resource/schema/S/a/b.txt, and is passed through perhapsTransformURL when the object
     * came from a jar.
     */
    private URL
    handleToResourceUrl(Handle h, String name)
    {
      	URL		url = null;

	try {
	    if (h != null && (schema == Schema.noSchema
			      || h.hasExecutePrivilege(schema))) {
		Schema s = h.schema();
		try {
		    url = new URL("jserver", "", 
				  "/resource/schema/" + s.name() + "/" + name);

		    String jar = h.jarName();
		    if (jar != null) {
			url = EnvironmentSpecificImpl.perhapsTransformURL(url, false);
		    }

		} catch (MalformedURLException mue) {
		    String msg = "Malformed URL from " 
			+ " OracleClassLoader.handleToResourceUrl("
			+ url + ")";
		    System.err.println(msg);
		    mue.printStackTrace();
		    InternalError err = new InternalError(msg);
		    err.initCause(mue);
		    throw err;
		}
	    }
	}
        catch(ObjectTypeChangedException e)
	  {
	  }
	return url;
    }

    /**
     * A null urls asks for every match: they are collected into an array of resolver.length()
     * entries, which is then trimmed. A given array is filled only at index 0, and the walk stops
     * at the first URL, leaving null there if none is found.
     */
    private URL[]
    findOneOrMoreResources(String name, URL[] urls) 
    {
      ResolverWalker 	walker;
      int 		urlCount = 0;
      boolean		all = urls == null;

      walker = new ResolverWalker(resolver, name);
      if (all) urls = new URL[resolver.length()];

      Handle		h;
      Schema 		s;
      while ((s = walker.next()) != null) {
	String jarPrefix = walker.jarPrefix();
	String lookupName = jarPrefix == null ? name : jarPrefix + name;
	Handle rh = h = Handle.lookupResource(lookupName, s);
	// A class file with no resource entry is looked up as a class: a/B.class drops its
	// six-character suffix to become a/B.
	if (rh == null && name.endsWith(".class")) {
	  h = Handle.lookupClass(name.substring(0, 
						name.length() - 6), s);
	}
	URL url = handleToResourceUrl(h, name);
	if (url == null) continue;

	urls[urlCount++] = url;
	if (all == false) break;
      }

      if (all) {
	URL[] 	turls = urls;
	urls = new URL[urlCount];
	System.arraycopy(turls, 0, urls, 0, urlCount);
      }

      return urls;
    }

    protected URL findResource(String name) {
	// A one-element array of the call's own makes the search stop at the first hit.
	return findOneOrMoreResources(name, new URL[1])[0];
    }

    /**
     * Wraps the collected array in an Enumeration that throws NoSuchElementException past its end.
     */
    protected Enumeration<URL> findResources(String name) throws IOException {
	final URL[] urls = findOneOrMoreResources(name, null);

	return new Enumeration() {
	    private int 	i = 0;
	    private final int	l = urls.length;
	    public Object nextElement() {
		if (i < l) return urls[i++];
		throw new NoSuchElementException();
	    }
	    public boolean hasMoreElements() {
		return i < l;
	    }
	};
    }
  
    static native ClassLoader getSystemClassLoader(ClassLoader variableSystemClassLoader,
						   ClassLoader fixedSystemClassLoader);

    private static class Pair {

	Pair(Resolver resolver, Schema schema) {
	    this.resolver = resolver;
	    this.schema = schema;
	}

	Resolver resolver;
	Schema   schema;
	/**
	 * Hash and equality both use resolver and schema, so equal pairs find the same bucket.
	 */
	public int hashCode() { return resolver.hashCode() + schema.hashCode(); }
	public boolean equals(Object rhs) {
	    boolean result = false;
	    if (rhs instanceof Pair) {
		Pair rhsPair = (Pair) rhs;
		result = 
		    resolver.equals(rhsPair.resolver) 
		    && schema.equals(rhsPair.schema);
	    }
	    return result;
	}
	public String toString() { 
	    return "Pair(" + resolver + ", " + schema + ")";
	}
    }

    public String toString() {
	return "OracleClassLoader: [" + resolver + ", " + schema + "]";
    }
}
