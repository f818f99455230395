package oracle.aurora.rdbms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.aurora.util.classfile.Mutable;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.tools.ToolException;
import oracle.aurora.vm.VMClassHandle;
import oracle.sql.CHAR;

/**
 * Handle to a schema object of type CLASS.
 */
public final class ClassHandle extends ReferencingHandle implements VMClassHandle {

  /**
   * Package-private, so handles come from create, intern or lookup rather than from callers
   * outside the package.
   */
  ClassHandle(String name, Schema schema, long tag, byte[] timestamp) {
    super(name,schema,tag,timestamp);
  }

  /**
   * Returns the schema object type code for a class.
   */
  public int type() { return 29; }

  /**
   * Returns the {@link SourceHandle} that is the source of this one, or null.
   */
  public SourceHandle derivedFrom() throws ObjectTypeChangedException {
    return doDerivedFrom();
  }

  public void setResolver(Resolver newResolver) throws ObjectTypeChangedException {
    doSetResolver(newResolver);
  }

  /**
   * Create a new Handle, and put it in the given schema.
   *
   * @param classFileImage The binary classfile; can not be null.
   * @param schema Into which schema to place the new Handle; uses the current schema if null.  Can not be "NoSchema".
   * @param resolver Used to find dependent classes; uses {@link oracle.aurora.rdbms.Resolver#defaultCreateHandleResolver} if null.
   * @param definersRights If true, the class is created with definer's rights.
   * @param allowReplace If true, replaces a class of the same name.
   * @param replaceOnlyIfChanged If true, replaces only if the class has changed.
   * @param andResolve If true, then resolves, too.
   * @param sharing If true, sets the sharing flag.
   *
   * @exception NameInUseException Creation failed because a class of the same name already exists.
   * @exception WouldReplaceException Creation failed because it would supersede an existing class.
   * @exception ModifyPermissionException Creation failed because user lacks necessary privilege.
   */
  private static native void create(byte[] classFileImage, int ownerNumber, String[] patterns,
  			    int[] ownerNumbers, int flags, HandleHolder holder,
			    String altName)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException;
  /**
   * The later arguments are packed into one flags word for the native create; a bit's position is
   * its meaning, so adding an option needs a fresh bit.
   */
  public static ClassHandle create(byte[] classFileImage, Schema schema, Resolver resolver,
		  		   boolean definersRights, boolean allowReplace,
				   boolean replaceOnlyIfChanged, boolean andResolve, boolean sharing)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
  {
    if (classFileImage == null)
      throw new IllegalArgumentException("classFileImage can not be null");
    // A null schema means the current one; NoSchema is refused after this default, so even the
    // default is checked.
    if (schema == null) schema = Schema.currentSchema();
    if (schema instanceof NoSchema)
      throw new IllegalArgumentException("Schema instanceof NoSchema");
    // The default resolver is built for the chosen schema, which is why it is picked only after
    // the schema is settled.
    if (resolver == null) resolver = Resolver.defaultCreateHandleResolver(schema);

    int id = schema.ownerNumber();
    HandleHolder holder = new HandleHolder();
    // Bits are definersRights 1, allowReplace 2, replaceOnlyIfChanged 4, andResolve 8, sharing 16;
    // for example replace plus resolve gives 2 | 8 = 10.
    int flags = (definersRights ? 1 : 0)
      | (allowReplace ? 2 : 0)
      | (replaceOnlyIfChanged ? 4 : 0)
      | (andResolve ? 8 : 0)
      | (sharing ? 16 : 0);
    try {
      // The trailing null is the altName argument, so the name comes from the class file image.
      create(classFileImage, id, resolver.patterns(), resolver.ownerNumbers(), flags, holder, null);
    } catch (KGEException e) {
      // The rethrow adds the schema to the message; when it returns normally, control falls
      // through to read the holder.
      e.amendMessageAndRethrow("ClassHandle.create in schema "+ schema.toString());
    }

    // The native call may fill in an existing handle; only when it leaves none is a new one built
    // from the holder's name, index and timestamp.
    ClassHandle h = (ClassHandle)holder.handle;
    if (h == null) h = new ClassHandle(holder.name, schema, holder.index, holder.timestamp);
    // The image given here is kept on the handle, whichever branch produced it.
    h.data = classFileImage;
    return h;
  }
  /** @see #create(byte[],Schema,Resolver,boolean,boolean,boolean,boolean,boolean) */
  public static ClassHandle create(byte[] classFileImage, Schema schema, Resolver resolver,
				   boolean definersRights, boolean allowReplace,
				   boolean replaceOnlyIfChanged, boolean andResolve)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
  {
    return create(classFileImage,schema,resolver,definersRights,allowReplace,replaceOnlyIfChanged,andResolve,false);
  }
  /** @see #create(byte[],Schema,Resolver,boolean,boolean,boolean,boolean,boolean) */
  public static ClassHandle create(byte[] classFileImage, Schema schema, Resolver resolver,
				   boolean definersRights, boolean replace) throws
    NameInUseException, WouldReplaceException, ModifyPermissionException
  {
    // Here replace alone sets allowReplace; replace only if changed, resolve and sharing stay off.
    return create(classFileImage,schema,resolver,definersRights,replace,false,false,false);
  }

  /**
   * Reuses a handle the holder already carries; otherwise one is built only when the holder's
   * schema number maps to a fixed schema, and null is returned if it does not.
   */
  public static ClassHandle intern(HandleHolder holder) {
    ClassHandle h = (ClassHandle)holder.handle;
    if (h == null) {
      Schema schema = Schema.lookupFixed(holder.schemaNumber);
      if (schema != null) h = new ClassHandle(holder.name, schema, holder.index, holder.timestamp);
    }
    return h;
  }

  /** Returns a stream for the class in its transformed form. */
  public InputStream transformedInputStream() throws IOException {
    return super.inputStream();
  }

  /**
   * Returns a stream for the class with the Aurora-specific
   * modifications stripped.
   */
  public InputStream untransformedInputStream() throws IOException {
    // The stream is read as a raw class and rebuilt, so the Aurora changes can be removed before
    // the bytes are handed back.
    Mutable m;
    try {
      m = new Mutable(new Raw.Class(super.inputStream()));
    } catch (ToolException te) {
      // The ToolException is turned into an IOException to match this method's throws clause, and
      // its detail is not passed on.
      throw new IOException("Mutable creation failed");
    }
    return new ByteArrayInputStream(m.stripAurora());
  }

  private native static boolean lookup_(Class cl, HandleHolder holder);

  /**
   * Private wrapper over the native call; it also gives the public lookup an overload to call.
   */
  private static boolean lookup(Class cl, HandleHolder holder) {
    return lookup_(cl, holder);
  }

  /**
   * Some Classes lack ClassHandles, e.g. primitives, and arrays of primitives.
   *
   * @param cl A Class which may, but which need not, have been loaded by this Aurora ClassLoader.
   * @return The ClassHandle of that class, or null if none.
   */
  public static ClassHandle lookup(Class cl) {
    // A null class returns null without reaching the native lookup.
    HandleHolder holder = new HandleHolder();
    if (cl != null && lookup(cl, holder)) return intern(holder);
    else return null;
  }

  private native Class loadClass(boolean onlyIfAlreadyLoaded,
  				 String name, boolean resolve)
    throws ObjectTypeChangedException, ClassNotFoundException;

  public Class loadClass()
    throws ClassNotFoundException, ObjectTypeChangedException
  { return loadClass(false); }

  public Class loadClass(boolean onlyIfAlreadyLoaded)
    throws ClassNotFoundException, ObjectTypeChangedException
  {
    Class c = null;
    try {
      // A null name and no resolution ask for this handle's own class; with onlyIfAlreadyLoaded
      // set, the class is not loaded if it is not loaded yet.
      c = loadClass(onlyIfAlreadyLoaded, null, false);
    }
    catch (KGEException e) { e.amendMessageAndRethrow(this+".loadClass"); }
    // Null can come back, and ClassResolver reads that as found but not loaded.
    return c;
  }


  // ========= VMClassHandle methods ========

  /**
   * @return The fully-qualified Java class name, e.g. "java.lang.StringBuffer".
   */
  public String className() { return pureName(); }

  /**
   * @return The owner number of the schema this class belongs to.
   */
  public int ownerNumber() { return schema.ownerNumber(); }

  /**
   * @return The hash of the class name.
   */
  public int classHash() { return pureNameHash(); }

  /**
   * @return The known class number, or -1 if the class is not owned by
   * owner number 0.
   * @see #wellKnownID
   */
  public int knownClassNum() { return (schema.ownerNumber()!=Schema.SYSTEM_OWNER_NUMBER ? -1: knownClassNum_()); }
  /**
   * Called only when the owner number is 0; the public method returns -1 for every other owner.
   */
  private native int knownClassNum_();

  /**
   * @return The well-known class identifier, or -1 if the class is not
   * owned by owner number 0.
   */
  public int wellKnownID() { return (schema.ownerNumber()!=Schema.SYSTEM_OWNER_NUMBER ? -1: wellKnownID_()); }
  private native int wellKnownID_();


  /**
   *	@return If it is a java.lang primitive class, e.g. "int"; always false here.
   */
  public boolean isPrimitive() { return false; }


  // =========== CHAR ACCESSORS FOR NATIVE COMPILER NAMES =============
  /**
   * Get the source file name for this class.
   * @return the source name CHAR object.
   */
  public CHAR getNcompSourceNameAsCHAR() {
	return new CHAR(getNcompSourceName(), null);
  }

  /**
   * Get the library file name for the native compiler.
   * @return the lib name CHAR object.
   */
  public CHAR getNcompLibNameAsCHAR() {
	return new CHAR(getNcompLibName(), null);
  }

  /**
   * Get the Dynamic Link Library name for this class.
   * @return the dll name CHAR object.
   */
  public CHAR getNcompDllNameAsCHAR() {
	return new CHAR(getNcompDllName(), null);
  }

  /**
   * Get the native function name for this class.
   * @return the function name CHAR object.
   */
  public CHAR getNcompFunctionNameAsCHAR() {
	return new CHAR(getNcompFunctionName(), null);
  }

  /**
   * Set the native source name for this class.
   * @param chr_name the CHAR name.
   * @return true if set worked, otherwise false.
   */
  public boolean setNcompSourceName(CHAR chr_name) {
	return setNcompSourceName(getBytes(chr_name));
  }

  /**
   * Set the native lib name for this class/library.
   * @param chr_name the CHAR name; e.g., test_ncomp or /tmp/test_ncomp.so
   * @return true if set worked, otherwise false.
   */
  public boolean setNcompLibName(CHAR chr_name) {
    return setNcompLibName(getBytes(chr_name));
  }

  /**
   * Set the native function name for this class.
   * @param chr_name the CHAR name.
   * @return true if set worked, otherwise false.
   */
  public boolean setNcompFunctionName(CHAR chr_name) {
	return setNcompFunctionName(getBytes(chr_name));
  }

  // ========= NATIVE COMPILER (NCOMP) INTERFACE METHODS ========================
  private byte [] getBytes(CHAR ch) {
	// shareBytes hands over the CHAR's bytes for the native setters, and a null result stops here
	// rather than reaching native code.
	byte[] bytes = ch.shareBytes();

	if (bytes == null) // program error!
	  throw new NullPointerException("byte array in name attribute can not be null");

	return bytes;
  }

  /**
   * Return true if native compilation is enabled for this class.
   * @return true if this class is enabled, otherwise false.
   */
  public native boolean getNcompIsEnabled();

  /**
  * Return true if this class is allowed for native compilation.
  * @return true if this class is allowed, otherwise false.
  */
  public native boolean getNcompIsAllowed();

  /**
  * Get the source file name for this class.
  * @return the source name byte array.
  */
  private native byte[] getNcompSourceName();

  /**
  * Get the native compiler dll name for this class.
  * @return the dll name byte array.
  */
  private native byte[] getNcompDllName();

  /**
   * Get the native compiler library name for this class.
   * @return the library name byte array.
   */
  private native byte[] getNcompLibName();

  /**
  * Get the native compiler function name for this class.
  * @return the function name byte array.
  */
  private native byte[] getNcompFunctionName();

  /**
  * Set the native compiler enabled status for this class.
  * @param enabled <code>true</code> to enable this class.
  * @return true if the status was set, otherwise false.
  */
  public native boolean setNcompIsEnabled(boolean enabled);

  /**
   * Set the native compiler allowed status for this class.
   * @param allowed <code>true</code> to allow this class to be native compiled.
   * @return true if the status was set, otherwise false.
   */
  public native boolean setNcompIsAllowed(boolean allowed);


  // Set the native compiler source name for this class.
  private native boolean setNcompSourceName(byte [] value);

  /**
  * Set the native compiler library name for this class.
  * @param value the byte array name.
  * @return true if set worked, otherwise false.
  */
  private native boolean setNcompLibName(byte [] value);

  /**
  * Set the native compiler function name for this class.
  * @param value the byte array name.
  * @return true if set worked, otherwise false.
  */
  private native boolean setNcompFunctionName(byte [] value);
}
