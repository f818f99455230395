package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Member;
import java.util.Hashtable;

import oracle.aurora.rdbms.url.jserver.JserverURLHandle;
import oracle.aurora.util.SeekableBufferedInputStream;
import oracle.aurora.vm.IUHandle;
import oracle.aurora.vm.OracleRuntime;

/**
 * A handle to a schema object: a name in a schema with a kind ({@link #type}).
 * <p>
 * Handles are interned: looking up the same (name, schema, type) twice gives the same object.
 * The object's contents and attributes live in the database and are reached through natives;
 * index and timestamp tell which version of the object the handle was made for.
 *
 * @see ClassHandle
 * @see SourceHandle
 * @see ResourceHandle
 */
public abstract class Handle extends IUHandle implements JserverURLHandle
{
  String name;
  Schema schema;
  /**
   * Contents cache, filled by data() on first use and not cleared here.
   */
  byte[] data;
  /**
   * Together with index, names the version this handle was made for; intern compares both.
   */
  byte[] timestamp;

  /**
   * Interned handles, keyed by (name, schema, type).
   */
  private static final Hashtable table = new Hashtable();
  /**
   * Reusable probe for the table; like Schema.key, not safe for concurrent lookups.
   */
  private static final KeyHandle key = new KeyHandle();

  Handle(String name, Schema schema, long index, byte[] timestamp)
  {
    this.name = name;
    this.schema = schema;
    this.index = index;
    this.timestamp = timestamp;
  }

  /**
   * The kind of the object: 5 synonym, 28 source, 29 class, 30 resource, 56 shared data,
   * 57 edition.
   */
  public abstract int type();

  public String name() { return name; }

  public Schema schema() { return schema; }

  /**
   * The name without the "///jar///" prefix of a jar member; for a class, in dotted form.
   */
  public String pureName()
  {
    // A name of JAR_SEPARATOR + jar + JAR_SEPARATOR + rest keeps only rest. Without the closing
    // separator the name is kept whole.
    String n = name;
    if (n.startsWith(JAR_SEPARATOR)) {
      int end = n.indexOf(JAR_SEPARATOR, JAR_SEPARATOR.length());
      if (end > 0) n = n.substring(end + JAR_SEPARATOR.length());
    }
    // Only classes (type 29) turn slashes into dots.
    return type() == 29 ? n.replace('/', '.') : n;
  }

  public int pureNameHash() { return pureName().hashCode(); }

  // ========= contents ========

  /**
   * The contents of the object, read once and kept.
   */
  public byte[] data() throws ObjectTypeChangedException
  {
    // The buffer is sized by available() and filled in a loop, since one read may give fewer
    // bytes. An IOException is reported as the object having changed.
    if (data == null) {
      try {
        HandleInput in = new HandleInput(this);
        byte[] b = new byte[in.available()];
        int n = 0, r;
        while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
        in.close();
        data = b;
      } catch (IOException e) {
        throw new ObjectTypeChangedException(this + ".data: " + e.getMessage());
      }
    }
    return data;
  }

  public InputStream inputStream() throws IOException
  {
    return inputStream(false);
  }

  public InputStream inputStream(boolean forCompiler) throws IOException
  {
    return new SeekableBufferedInputStream(new HandleInput(this, forCompiler));
  }

  /**
   * Digest of the cached contents, so it reflects the version first read.
   */
  public byte[] getMD5() throws ObjectTypeChangedException
  {
    return OracleRuntime.computeMD5(data());
  }

  // ========= attributes kept by the kernel ========

  private native int status_() throws ObjectTypeChangedException;

  /**
   * 1 if the object is valid, 0 if not.
   */
  public int status() throws ObjectTypeChangedException
  {
    // The initial 0 only satisfies definite assignment; amendMessageAndRethrow always throws.
    int s = 0;
    try { s = status_(); }
    catch (KGEException e) { e.amendMessageAndRethrow(this + ".status"); }
    return s;
  }

  private native int resolve_() throws ModifyPermissionException, ObjectTypeChangedException;

  /**
   * Resolves the object's references through its resolver; 1 if all were found.
   */
  public int resolve() throws ModifyPermissionException, ObjectTypeChangedException
  {
    int s = 0;
    try { s = resolve_(); }
    catch (KGEException e) { e.amendMessageAndRethrow(this + ".resolve"); }
    return s;
  }

  private native void drop_(boolean dropDerived)
    throws ModifyPermissionException, ObjectTypeChangedException;

  public void drop() throws ModifyPermissionException, ObjectTypeChangedException
  {
    drop(true);
  }

  /**
   * Drops the object; with dropDerived, a source also drops the classes made from it.
   */
  public void drop(boolean dropDerived)
    throws ModifyPermissionException, ObjectTypeChangedException
  {
    try { drop_(dropDerived); }
    catch (KGEException e) { e.amendMessageAndRethrow(this + ".drop"); }
    // Reached only when the drop succeeded. The handle leaves the intern table, so a later lookup
    // makes a new one.
    table.remove(this);
  }

  private native String[] resolverPatterns() throws ObjectTypeChangedException;
  private native int[] resolverOwners() throws ObjectTypeChangedException;
  private native void setResolver_(String[] patterns, int[] ownerNumbers)
    throws ModifyPermissionException, ObjectTypeChangedException;

  /**
   * The resolver recorded with the object, or null if it has none.
   */
  public Resolver resolver() throws ObjectTypeChangedException
  {
    String[] patterns = resolverPatterns();
    int[] owners = resolverOwners();
    // Either list missing means the object has no resolver.
    if (patterns == null || owners == null) return null;
    ResolverTerm[] terms = new ResolverTerm[patterns.length];
    try {
      for (int i = 0; i < terms.length; i++)
        terms[i] = new ResolverTerm(patterns[i], Schema.lookup(owners[i]));
    } catch (InvalidResolverPatternException e) {
      throw new ObjectTypeChangedException(this + ".resolver: " + e);
    } catch (SchemaNotFoundException e) {
      throw new ObjectTypeChangedException(this + ".resolver: " + e);
    }
    return new Resolver(terms);
  }

  /**
   * Like resolver(), but gives null instead of throwing when the object changed.
   */
  public Object resolverObject()
  {
    try { return resolver(); }
    catch (ObjectTypeChangedException e) { return null; }
  }

  protected void doSetResolver(Resolver newResolver) throws ObjectTypeChangedException
  {
    try { setResolver_(newResolver.patterns(), newResolver.ownerNumbers()); }
    catch (KGEException e) { e.amendMessageAndRethrow(this + ".setResolver"); }
  }

  public void setResolver(Resolver newResolver) throws ObjectTypeChangedException
  {
    doSetResolver(newResolver);
  }

  private native void setDefiners_(boolean definers)
    throws ModifyPermissionException, ObjectTypeChangedException;

  public void setDefiners(boolean definers)
    throws ModifyPermissionException, ObjectTypeChangedException
  {
    try { setDefiners_(definers); }
    catch (KGEException e) { e.amendMessageAndRethrow(this + ".setDefiners"); }
  }

  private native boolean hasExecutePrivilege_(int ownerNumber) throws ObjectTypeChangedException;

  public boolean hasExecutePrivilege(Schema s) throws ObjectTypeChangedException
  {
    return hasExecutePrivilege_(s.ownerNumber());
  }

  private native void setExecutePrivilege(int ownerNumber, boolean grant)
    throws ModifyPermissionException, ObjectTypeChangedException;

  public void grantExecutePrivilege(Schema s)
    throws ModifyPermissionException, ObjectTypeChangedException
  {
    try { setExecutePrivilege(s.ownerNumber(), true); }
    catch (KGEException e) { e.amendMessageAndRethrow(this + ".grantExecutePrivilege"); }
  }

  public void revokeExecutePrivilege(Schema s)
    throws ModifyPermissionException, ObjectTypeChangedException
  {
    try { setExecutePrivilege(s.ownerNumber(), false); }
    catch (KGEException e) { e.amendMessageAndRethrow(this + ".revokeExecutePrivilege"); }
  }

  /**
   * True if the object belongs to the bootstrap set the VM starts from.
   */
  public native boolean classesBinP() throws ObjectTypeChangedException;

  /**
   * The jar the object was loaded from, or null.
   */
  public native String jarName();

  private native boolean derivedFrom_(HandleHolder holder) throws ObjectTypeChangedException;

  protected SourceHandle doDerivedFrom() throws ObjectTypeChangedException
  {
    HandleHolder holder = new HandleHolder();
    // False from the native means the object has no source.
    return derivedFrom_(holder) ? SourceHandle.intern(holder) : null;
  }

  /**
   * The source this object was derived from. Without one, this handle itself, unless orGiveNull. A
   * changed object counts as having none.
   */
  public IUHandle sourceHandle(boolean orGiveNull)
  {
    SourceHandle s = null;
    try { s = doDerivedFrom(); }
    catch (ObjectTypeChangedException e) { }
    if (s == null && !orGiveNull) return this;
    return s;
  }

  /**
   * Every kind that does not override this refuses to load a class.
   */
  public Class loadClass() throws ClassNotFoundException, ObjectTypeChangedException
  {
    throw new ClassNotFoundException(this + " is not a class");
  }

  // ========= names ========

  /**
   * The name, with slashes (the form in the schema) or, for a class outside the aurora name
   * space, with dots.
   */
  public String name(boolean aurNs)
  {
    // e.g. a class "a/b/C" gives "a.b.C" unless aurNs; other kinds keep their slashes.
    return aurNs || type() != 29 ? name : name.replace('/', '.');
  }

  public String toString(String aurNs)
  {
    return aurNs + schema + "." + name;
  }

  public String toString()
  {
    return "Handle(" + type() + ": " + schema + "." + name + ")";
  }

  /**
   * Built from type, name and schema only, like equals, so different versions of one object share
   * a key.
   */
  public int hashCode()
  {
    return (name == null ? 0 : name.hashCode()) ^ (schema == null ? 0 : schema.hashCode()) ^ type();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof Handle)) return false;
    Handle h = (Handle)obj;
    return h.type() == type()
      && (name == null ? h.name == null : name.equals(h.name))
      && (schema == null ? h.schema == null : schema.equals(h.schema));
  }

  // ========= lookups ========

  private static native boolean lookup_(String name, int ownerNumber, int type,
                                        HandleHolder holder);

  /**
   * Makes the handle of the kind asked for from what a native filled in, or gives the interned
   * one.
   */
  static synchronized Handle intern(HandleHolder holder, Schema schema, int type)
  {
    // Probes with the shared key so a hit makes no object; the class lock keeps the probe
    // single-use.
    key.init(holder.name, schema, type);
    Handle h = (Handle)table.get(key);
    // A cached handle is reused only if index and timestamp match. Otherwise the object changed,
    // and a fresh handle becomes the table's value.
    if (h != null && h.index == holder.index && java.util.Arrays.equals(h.timestamp, holder.timestamp)) return h;
    switch (type) {
    case 5: h = new SynonymHandle(holder.name, schema, holder.index, holder.timestamp); break;
    case 28: h = new SourceHandle(holder.name, schema, holder.index, holder.timestamp); break;
    case 29: h = new ClassHandle(holder.name, schema, holder.index, holder.timestamp); break;
    case 30: h = new ResourceHandle(holder.name, schema, holder.index, holder.timestamp); break;
    case 56: h = new SharedDataHandle(holder.name, schema, holder.index, holder.timestamp); break;
    case 57: h = new EditionHandle(holder.name, schema, holder.index, holder.timestamp); break;
    // Unknown kinds get no handle and are not interned.
    default: return null;
    }
    table.put(h, h);
    return h;
  }

  /**
   * The object of this name and type in the schema, or null (also for no schema).
   */
  public static Handle lookup(String name, Schema schema, int type)
  {
    // The lookup runs in schema.concreteSchema(); a negative owner number is never looked up.
    if (name == null || schema == null) return null;
    schema = schema.concreteSchema();
    if (schema == null || schema.ownerNumber() < 0) return null;
    HandleHolder holder = new HandleHolder();
    if (!lookup_(name, schema.ownerNumber(), type, holder)) return null;
    // a class found through a synonym is its target's
    if (holder.schemaNumber != schema.ownerNumber()) schema = Schema.lookup(holder.schemaNumber);
    return intern(holder, schema, type);
  }

  /**
   * With dotted, a class name may be given with dots ("a.b.C") instead of slashes.
   */
  public static Handle lookup(String name, Schema schema, int type, boolean dotted)
  {
    // Only classes are converted; other kinds keep their dots, e.g. a resource "x.properties".
    if (dotted && type == 29 && name != null) name = name.replace('.', '/');
    return lookup(name, schema, type);
  }

  /**
   * Looks the name up through the current schema's default resolver.
   */
  public static Handle lookup(String name, int type)
  {
    return lookup(name, Resolver.defaultResolver(), type);
  }

  /**
   * The first object found through the resolver's terms that match the name.
   */
  public static Handle lookup(String name, Resolver resolver, int type)
  {
    // Terms are tried in resolver order; the first hit wins, and later schemas are not searched.
    ResolverWalker walker = new ResolverWalker(resolver, name);
    Schema s;
    while ((s = walker.next()) != null) {
      String prefix = walker.jarPrefix();
      // A jar term ("///jar///pattern") finds only the members of that jar, named "///jar///name".
      Handle h = lookup(prefix == null ? name : JAR_SEPARATOR + prefix + name, s, type);
      if (h != null) return h;
    }
    return null;
  }

  public static Handle lookup(String name, Resolver resolver, int type, boolean dotted)
  {
    if (dotted && type == 29 && name != null) name = name.replace('.', '/');
    return lookup(name, resolver, type);
  }

  /**
   * Type 29 always interns a ClassHandle, so the cast holds.
   */
  public static ClassHandle lookupClass(String name, Schema schema)
  {
    return (ClassHandle)lookup(name, schema, 29);
  }

  public static ClassHandle lookupClass(String name, Schema schema, boolean dotted)
  {
    return (ClassHandle)lookup(name, schema, 29, dotted);
  }

  public static ClassHandle lookupClass(String name, Resolver resolver)
  {
    return (ClassHandle)lookup(name, resolver, 29);
  }

  public static ClassHandle lookupClass(String name, Resolver resolver, boolean dotted)
  {
    return (ClassHandle)lookup(name, resolver, 29, dotted);
  }

  public static ResourceHandle lookupResource(String name, Resolver resolver)
  {
    return (ResourceHandle)lookup(name, resolver, 30);
  }

  public static ResourceHandle lookupResource(String name, Schema schema)
  {
    return (ResourceHandle)lookup(name, schema, 30);
  }

  public static SharedDataHandle lookupSharedData(String name, Schema schema)
  {
    return (SharedDataHandle)lookup(name, schema, 56);
  }

  public static SharedDataHandle lookupSharedData(String name, Schema schema, boolean dotted)
  {
    return (SharedDataHandle)lookup(name, schema, 56, dotted);
  }

  /**
   * Shared data of this name in the current schema.
   */
  public static SharedDataHandle lookupSharedData(String name)
  {
    return lookupSharedData(name, Schema.currentSchema());
  }

  /**
   * Finds for the host's compiler the objects of a full slash name, filling results; gives their
   * count.
   */
  public static native int lookupHandleForCompiler(String fullname, boolean derived,
                                                   boolean ignoreCase, Handle from,
                                                   IUHandle[] results);

  /**
   * The next method the host's JIT should compile, or null.
   */
  public static native IUHandle getMethodToJit(int candidateLimit, int[] kinds, Member[] members);
}
