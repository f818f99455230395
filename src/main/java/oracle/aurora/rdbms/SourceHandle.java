package oracle.aurora.rdbms;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
   Handle for a Java source object bound in a Schema.  The source is
   kept as UTF-8 bytes; the classes and resources derived from it can
   be listed via derivedClasses() and derivedResources().

   @see Handle
   @see Resolver
*/

public final class SourceHandle extends Handle {
  public int type() { return 28; }

  /**
     char[] representation of this.data()
  */

  char[] chars;

  /**
     Sets the resolver of this source.
  */

  public void setResolver (Resolver newResolver) throws ObjectTypeChangedException {
    doSetResolver (newResolver);
    return;
  }

  SourceHandle (String name, Schema schema, long index, byte[] timestamp) {
    super (name, schema, index, timestamp);
  }

  private static native void create
    (byte[] UTF8Source, String name, int ownerNumber, String [] patterns, int [] ownerNumbers,
     int flags, HandleHolder holder, String spec)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException;
  
  /**
     Creates a Java source object from its UTF-8 bytes.
     @param source UTF-8 bytes of the Java source.
     @param name The name under which the source is bound.
     @param schema The Schema in which the binding is performed.  If null, the
     current Schema is used.
     @param resolver The resolver to record.  If null, the default resolver for
     the schema is used.
     @param definers sets the definer's rights flag.
     @param replace sets the replace flag.
     @param andCompile sets the compile flag.
     @param sharing sets the sharing flag.
     @return the handle of the created source.
     @exception IllegalArgumentException if schema is a NoSchema.
  */

  public static SourceHandle create
    (byte[] source, String name, Schema schema, Resolver resolver, boolean definers,
     boolean replace, boolean andCompile, boolean sharing) throws NameInUseException, WouldReplaceException, ModifyPermissionException 
    {
      // A null schema falls back to the current Schema before the NoSchema check, so the check
      // also applies to the fallback.
      if (schema == null) schema = Schema.currentSchema();
      if (schema instanceof NoSchema) throw new IllegalArgumentException ("Schema instanceof NoSchema");
      // The resolver is resolved against the final schema, so it must come after the schema
      // fallback.
      if (resolver == null) resolver = Resolver.defaultCreateHandleResolver (schema); 
      int id = schema.ownerNumber();
      
      HandleHolder holder = new HandleHolder ();
      // Flag bits: definers 1, replace 2, andCompile 8, sharing 16; bit 4 is never set here. For
      // example, replace and sharing give 2|16 = 18.
      int flags = (definers    ? 1 : 0) |
                  (replace     ? 2 : 0) |
	          (andCompile  ? 8 : 0) |
	          (sharing     ? 16 : 0);
      try {
        // The native call fills holder; a KGEException is rethrown with the schema-qualified name
        // added to its message.
        create (source, name, id, resolver.patterns(), resolver.ownerNumbers(), flags, holder, null);
      } catch (KGEException e) {
        e.amendMessageAndRethrow ("SourceHandle.create for " + schema.toString() + "." + name);
      }
      // The holder may already carry an interned handle; otherwise a new one is built from the
      // name, index and timestamp the native call reported.
      SourceHandle h = (SourceHandle) holder.handle;
      if (h == null) {
        h = new SourceHandle (holder.name, schema, holder.index, holder.timestamp);
      }

      // Keep the source bytes as the handle's data and drop any chars decoded from older data.
      h.data = source;
      h.chars = null;

      return h;
    }

  /**
     Creates a Java source object, with sharing off.
     */

  public static SourceHandle create
    (byte[] source, String name, Schema schema, Resolver resolver, boolean definers,
     boolean replace, boolean andCompile) throws NameInUseException, WouldReplaceException, ModifyPermissionException
    {
      return create (source, name, schema, resolver, definers, replace, andCompile, false);
    } 


   /**
     Creates a Java source object, with compiling and sharing off.
     */

  public static SourceHandle create
    (byte[] source, String name, Schema schema, Resolver resolver, boolean definers,
     boolean replace) throws NameInUseException, WouldReplaceException, ModifyPermissionException
    {
      return create (source, name, schema, resolver, definers, replace, false, false);
    } 


 /**
     Creates a Java source object from characters, which are encoded as UTF-8.
     @return the handle, or null if the characters could not be encoded.
     */ 

  public static SourceHandle create
    (char[] UNICODEsource, String name, Schema schema, Resolver resolver, boolean definers,
     boolean replace, boolean andCompile, boolean sharing) throws NameInUseException, WouldReplaceException, ModifyPermissionException
    {
      byte[] UTF8Source = null;
      try {
        // The source is encoded to UTF-8 because the byte-array create stores UTF-8 bytes.
        Charset charset = Charset.forName ("UTF8");
        String UNICODEsourceStr = String.valueOf(UNICODEsource);
        java.nio.ByteBuffer bb = charset.newEncoder().encode (java.nio.CharBuffer.wrap (UNICODEsourceStr));
        UTF8Source = java.util.Arrays.copyOf (bb.array(), bb.limit());
      }
      catch (CharacterCodingException e) {
        // UTF8Source stays null and null is returned
      }
      // An encoding failure yields null instead of an exception, so callers must check the result.
      if (UTF8Source == null) return null;
      return create (UTF8Source, name, schema, resolver, definers, replace, andCompile, sharing);
    } 

  /**
     Creates a Java source object from characters, with sharing off.
     */

  public static SourceHandle create
    (char[] UNICODEsource, String name, Schema schema, Resolver resolver, boolean definers,
     boolean replace, boolean andCompile) throws NameInUseException, WouldReplaceException, ModifyPermissionException
    {
      return create (UNICODEsource, name, schema, resolver, definers, replace, andCompile, false);
    } 


  /**
     Creates a Java source object from characters, with compiling and sharing off.
     */

  public static SourceHandle create
    (char[] UNICODEsource, String name, Schema schema, Resolver resolver, boolean definers,
     boolean replace) throws NameInUseException, WouldReplaceException, ModifyPermissionException
    {
      return create (UNICODEsource, name, schema, resolver, definers, replace, false, false);
    } 

  /**
     Creates a Java source object from a String.
     */

  public static SourceHandle create
    (String source, String name, Schema schema, Resolver resolver, boolean definers,
     boolean replace, boolean andCompile, boolean sharing) throws NameInUseException, WouldReplaceException, ModifyPermissionException 
    {
      // A null source throws NullPointerException here, before any encoding.
      return create (source.toCharArray(), name, schema, resolver, definers, replace, andCompile, sharing);
    } 

  /**
     Creates a Java source object from a String, with sharing off.
     */

  public static SourceHandle create
    (String source, String name, Schema schema, Resolver resolver, boolean definers,
     boolean replace, boolean andCompile) throws NameInUseException, WouldReplaceException, ModifyPermissionException
    {
      return create (source.toCharArray(), name, schema, resolver, definers, replace, andCompile, false);
    } 


  /**
     Creates a Java source object from a String, with compiling and sharing off.
     */

  public static SourceHandle create
    (String source, String name, Schema schema, Resolver resolver, boolean definers,
     boolean replace) throws NameInUseException, WouldReplaceException, ModifyPermissionException
    {
      return create (source, name, schema, resolver, definers, replace, false, false);
    } 


  /**
     Returns the handle held by holder, creating one if needed;
     null if the holder's schema cannot be found.
  */

  public static SourceHandle intern (HandleHolder holder) {
    // Reuse the handle already held, if any, so one object stays bound to one handle.
    SourceHandle h = (SourceHandle) holder.handle;
    if (h == null) {
      Schema schema = Schema.lookupFixed (holder.schemaNumber);
      // If the schema number is unknown, null is returned instead of a handle with no schema.
      if (schema != null) {
        h = new SourceHandle (holder.name, schema, holder.index, holder.timestamp);
      }
    }
    return h;
  }

  /**
     For use by class SourceHandle.
  */

  private native HandleHolder [] derivees (boolean classesOnly, String pattern)
    throws ObjectTypeChangedException;

  /**
     For use by class SourceHandle.
  */

  private Handle [] derivees (boolean classesp)
    throws ObjectTypeChangedException
    {
      HandleHolder [] holders = null;
      try {
        holders = derivees (classesp, null);
      } catch (KGEException e) {
        e.amendMessageAndRethrow (this + ".derivees");
      }
      // A null from the native call passes through, so the public callers may return null rather
      // than an empty array.
      if (holders == null) return null;
      int length = holders.length;
      // The array element type follows classesp, so the casts in derivedClasses and
      // derivedResources hold.
      if (classesp) {
	ClassHandle [] handles = new ClassHandle [length];
	// Entries are interned one by one; an entry can be null if its schema cannot be found.
	for (int i = 0; i < length; i++) handles [i] = ClassHandle.intern (holders [i]);
	return handles;
      }
      else {
	ResourceHandle [] handles = new ResourceHandle [length];
	for (int i = 0; i < length; i++) handles [i] = ResourceHandle.intern (holders [i]);
	return handles;
      }
    }

  /** 
      @return the class handles of classes derived from this source,
      or null if none are reported.
  */

  public ClassHandle [] derivedClasses () throws ObjectTypeChangedException
    {
      return (ClassHandle []) derivees (true);
    }

  /** 
      @return the resource handles of resources derived from this source,
      or null if none are reported.
  */

  public ResourceHandle [] derivedResources () throws ObjectTypeChangedException
    {
      return (ResourceHandle []) derivees (false);
    }

  /**
     @return the source as characters decoded from its UTF-8 data,
     or null if it could not be decoded.
     */

  public char[] source() throws ObjectTypeChangedException {
    // Decoding happens once; after a failure chars stays null, so the next call tries again.
    if (chars == null) {
      try {
        Charset charset = Charset.forName ("UTF8");
        String str = charset.newDecoder().decode (java.nio.ByteBuffer.wrap (data())).toString();
        chars = str.toCharArray();
      }
      catch (CharacterCodingException e) {
        // chars stays null
      }  
    }
    return chars;
  }
}
