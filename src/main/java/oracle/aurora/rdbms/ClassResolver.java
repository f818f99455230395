package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import oracle.aurora.vm.ClassNotResolvedException;

/**
 * A ClassLoader with an explicit "definition path", a resolver,
 * instead of a simple parent; each name is searched for among
 * all the involved schemas in sequence.
 */
public class ClassResolver extends ClassLoader {

  /**
   * Maps a class name to a Class loaded before; filled only after a load succeeds, so failed names
   * are looked up again every time.
   */
  private Hashtable cache = new Hashtable();
  private Resolver resolver;

  /** Uses the default resolver. */
  public ClassResolver() { this(Resolver.defaultResolver()); }

  /**
   * @param spec An unresolved resolver spec.
   * @exception InvalidResolverPatternException
   * @exception SchemaNotFoundException
   * @see oracle.aurora.rdbms.Resolver#Resolver(String)
   */
  public ClassResolver(String spec)
    throws InvalidResolverPatternException, SchemaNotFoundException
  { this(new Resolver(spec)); }

  /** @param spec The resolver to use in searching for schema objects. */
  public ClassResolver(Resolver spec) {
    // An empty resolver would have no schema to search, so it is refused up front.
    if (spec.terms.length == 0)
      throw new IllegalArgumentException("Cannot create an empty ClassResolver");
    resolver = spec;
  }

  public InputStream getResourceAsStream(String name) {
    ResourceHandle h;
    // Both a missing resource and a read error give null, the same as an unfound resource.
    if ((h = Handle.lookupResource(name,resolver)) == null) return null;

    try {
      return h.inputStream();
    } catch (IOException e) { return null; }
  }

  protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    Class c;
    // A hit in the cache returns at once, without another lookup through the resolver.
    if ((c = (Class)(cache.get(name))) != null) return c;

    ClassHandle h;
    if ((h = Handle.lookupClass(name, resolver)) == null)
      throw new ClassNotFoundException(name);
    try {
      // Not expected here, since lookupClass has just returned a ClassHandle for this name.
      c = h.loadClass();
    } catch (ObjectTypeChangedException e) {
      e.printStackTrace();
      throw new InternalError(h+" changed type in ClassResolver.loadClass");
    }

    if (c != null) {
      cache.put(name,c);
      return c;
    }

    // Class found but not loaded: distinguish unresolved from missing execute privilege
    boolean hasExecPriv = true;
    // The privilege is checked for the current schema, not the schema that owns the class.
    try {
      hasExecPriv = h.hasExecutePrivilege(Schema.currentSchema());
    }
    catch (ObjectTypeChangedException ehe) {
      ehe.printStackTrace();
      System.err.println(ehe.getMessage());
      throw new ClassNotFoundException(name);
    }

    // With the privilege, a null class means the class did not resolve; without it, the error
    // names the missing execute privilege.
    if (hasExecPriv)
      throw new ClassNotResolvedException(name+" in <"+resolver+">");
    else {
      throw new ExecutePermissionException(name+" in <"+resolver+">");
    }
  }

}
