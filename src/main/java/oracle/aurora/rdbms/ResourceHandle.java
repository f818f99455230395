/*
 * Handle for a resource object stored in a schema. The create overloads turn their input into
 * bytes and check the name and schema. They then call a native creator that fills a HandleHolder
 * and return a handle carrying the bytes. char[] and String data is encoded as UTF-8, and the
 * four-argument forms pass shared as false. intern builds a handle from a holder without creating
 * anything, and resolve always throws.
 */
package oracle.aurora.rdbms;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
  * This class represents an abstract JVM resource.
  * It is an implementation of {@link Handle}.
  *
  * @see     oracle.aurora.rdbms.Handle
  */

public final class ResourceHandle extends Handle
{
  /*
   * constructors
   */
  ResourceHandle(String name, Schema schema, 
                 long index, byte[] timestamp)
  {
    super(name,schema,index,timestamp);
  }

  public int type()
  {
    return 30;
  }

  public SourceHandle derivedFrom() throws ObjectTypeChangedException
  { return doDerivedFrom(); }

  private static native void create(
    byte[] data, String name, 
    int ownerNumber, int flags, HandleHolder result, String handleContext)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException;

  // Creates the resource through the native call and returns its
  // handle with the data member set.

  public static ResourceHandle create(byte[] data, String name,
                                      Schema schema, boolean replace,
                                      boolean shared)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
  {
    // A null schema means the current schema. The name must be non-null, non-empty and not start
    // with '/', and a NoSchema target is refused, all before the native call.
    if (schema == null)
      schema = Schema.currentSchema();
    if (name == null)
      throw new IllegalArgumentException("Null name supplied");
    if (name.length() == 0 || name.charAt(0) == '/')
      throw new IllegalArgumentException("Illegal name supplied");
    if (schema instanceof NoSchema)
      throw new IllegalArgumentException("Schema instanceof NoSchema");

    int id = schema.ownerNumber();
    HandleHolder holder = new HandleHolder();
    // Flag bits: 2 for replace and 16 for shared, so replace=true with shared=true gives 18.
    int flags = (replace ? 2 : 0) | (shared ? 16 : 0);
    try {
      create(data, name, id, flags, holder, null);
    } catch (KGEException e) {
      e.amendMessageAndRethrow("ResourceHandle.create for "
			       + schema.toString() + "." + name);
    }
    // If the native call leaves holder.handle null, a new handle is built from the name, index and
    // timestamp it reported, under the schema given.
    ResourceHandle h = (ResourceHandle)holder.handle;
    if (h == null) {
      h = new ResourceHandle(holder.name, schema,
			     holder.index, holder.timestamp);
    }
    // The caller's array is assigned directly, so later changes to it are visible through the
    // handle.
    h.data = data;
    return h;
  }

  public static ResourceHandle create(byte[] data, String name,
                                      Schema schema, boolean replace)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
  { return create(data, name, schema, replace, false); }

  public static ResourceHandle create(char[] cdata, String name,
                                      Schema schema, boolean replace,
                                      boolean shared)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
  {
    // Encodes through a CharsetEncoder, which by default reports malformed input such as an
    // unpaired surrogate instead of replacing it. copyOf trims the buffer to its limit. On an
    // encoding failure the method returns null and nothing is created.
    byte[] data = null;
    try {
      Charset charset = Charset.forName("UTF8");
      final String dataStr = String.valueOf(cdata);
      java.nio.ByteBuffer bb = charset.newEncoder().encode(java.nio.CharBuffer.wrap(dataStr));
      data = java.util.Arrays.copyOf(bb.array(), bb.limit());
    } catch (CharacterCodingException badData) {
      // Leaving data null makes this method return null
    }

    if (data == null) return null;
    return create(data, name, schema, replace, shared);
  }

  public static ResourceHandle create(char[] cdata, String name,
                                      Schema schema, boolean replace)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
  { return create(cdata, name, schema, replace, false); }

  public static ResourceHandle create(String sdata, String name,
                                      Schema schema, boolean replace,
                                      boolean shared)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
  { return create(sdata.toCharArray(), name, schema, replace, shared); }

  public static ResourceHandle create(String sdata, String name,
                                      Schema schema, boolean replace)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
  { return create(sdata.toCharArray(), name, schema, replace, false); }

  /**
   * Reuses the handle already in the holder. Otherwise it builds one from the holder's schema
   * number, and returns null when Schema.lookupFixed finds no schema.
   */
  static ResourceHandle intern(HandleHolder holder)
  {
    ResourceHandle h = (ResourceHandle)holder.handle;
    if (h == null) {
      Schema schema = Schema.lookupFixed(holder.schemaNumber);
      if (schema != null)
        h = new ResourceHandle(holder.name, schema,
			       holder.index, holder.timestamp);
    }
    return h;
  }

  /**
    * Resources cannot be resolved; this always throws.
    */
  public int resolve()
  {
    throw new Error("Resources can not be resolved:" + this + ".resolve");
  }
}
