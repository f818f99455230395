/*
 * Publishes an object under a name in a schema and reads it back through the returned handle. The
 * static create methods validate arguments, default a null schema to the current schema, pack the
 * boolean options into a flag word, and call the native create, which fills a HandleHolder. The
 * result is the handle placed in the holder, or a new one built from the holder's name, index and
 * timestamp. access fetches the object natively. sharedPrivateClassName reads a root class name
 * from the handle's stream for names with a fixed prefix.
 */
package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStream;

import oracle.sql.CHAR;

/**
 * An implementation of a shared data handle.
 *<p>
 * A <i>shared data handle</i> allows one Java session to publish an
 * object under a name in a schema, so that it can be accessed later
 * through this handle.
 */


public final class SharedDataHandle extends ReferencingHandle
{
  /**
   * Distinct bit flags, so adding them in create equals OR-ing them: replace with sharing gives 1
   * + 0x10 = 17.
   */
  private static final int REPLACE = 1;
  private static final int FIXED_IN_SESSION = 2;
  private static final int REPLACABLE = 4;
  private static final int SHARING = 0x10;

  SharedDataHandle( String name, Schema schema, long index, byte timestamp[]){
    super( name, schema, index, timestamp);
  }
  public int type(){ return  56;}

  private static native void create( String name, CHAR schemaName, Object root,
      int flags, HandleHolder holder, String sharedClassName)
    throws NameInUseException,WouldReplaceException,
      ModifyPermissionException;
  
  private native Object access(int maxSoftRef) throws ClassNotFoundException;
  
  public static SharedDataHandle create( String name, Schema schema, Object root, boolean replace,
      boolean fixedInSession, boolean replacable, boolean sharing) throws NameInUseException,
    WouldReplaceException, ModifyPermissionException {
    if( schema == null)
      schema = Schema.currentSchema();
    if( name == null)
      throw  new IllegalArgumentException( "Null name supplied");
    // Names must be non-empty and must not start with '/'.
    if( name.length() == 0 || (name.charAt(0) == '/'))
      throw  new IllegalArgumentException("Illegal name supplied");
    
    // Runs after the null default, so a current schema that is a NoSchema is also rejected.
    if( schema instanceof NoSchema)
      throw  new IllegalArgumentException("Schema instanceof NoSchema");
    
    if( root == null)
      throw  new IllegalArgumentException("Null root supplied");
    
    CHAR schemaName = schema.name();
    HandleHolder holder = new HandleHolder();
    int flags = ( ( replace ? REPLACE: 0) + ( fixedInSession ? FIXED_IN_SESSION: 0) +
        ( replacable ? REPLACABLE: 0) + ( sharing ? SHARING: 0));

    try {
      // Any KGEException is passed to amendMessageAndRethrow with a message naming the schema and
      // the handle name.
      create( name, schemaName, root, flags, holder, null);
    }catch ( KGEException e) {
      e.amendMessageAndRethrow( "SharedDataHandle.create for " + schema.toString() + "." + name);
    }

    SharedDataHandle h = (SharedDataHandle )holder.handle;
    // Used when the native call supplies no handle object, only its name, index and timestamp.
    if (h == null) h = new SharedDataHandle(holder.name, schema, holder.index, holder.timestamp);
    return h;
  }

  public static SharedDataHandle create( String name, Schema schema, Object root, boolean replace)
    throws NameInUseException,WouldReplaceException, ModifyPermissionException {
    return  create( name, schema, root, replace, false, false, false);
  }
  
  public static SharedDataHandle create( String name, Schema schema, Object root, boolean replace,
      boolean fixedInSession) throws NameInUseException,
    WouldReplaceException, ModifyPermissionException {
    return  create( name, schema, root, replace, fixedInSession, false, false);
  }

  public static SharedDataHandle createReplacable( String name, Schema schema, Object root, boolean replace,
      boolean fixedInSession) throws NameInUseException,
    WouldReplaceException, ModifyPermissionException {
    return  create( name, schema, root, replace, fixedInSession, true, false);
  }

  /**
   * Calls the native access with 0 as maxSoftRef.
   */
  public Object access() throws ClassNotFoundException { return access(0); }


  String sharedPrivateClassName()
  {
    String result = null;
    // Names without this prefix skip parsing and yield null.
    if (name.startsWith("prv//////"))
    {
      try
      {
        InputStream s = inputStream();
        int available = s.available();
        // Layout read: an 8-byte header, a 4-byte big-endian offset pos, pos skipped bytes, a
        // 2-byte big-endian length, then that many UTF-8 bytes. With pos = 20 and len = 5, the
        // checks need more than 12 bytes available, at least 22 for the length, and at least 27
        // for the name.
        if (available > 12)
        {
          int pos = 0;

          // skip the 8-byte header
          s.skip(8);
          // skip the class list
          pos = (s.read() << 24) + (s.read() << 16) + (s.read() << 8) + s.read();
          if (available >= pos + 2)
          {
            // get the root class name
            s.skip(pos);
            int len = (s.read() << 8) + s.read();
            if (len > 0 && available >= pos + 2 + len)
            {  
              byte b[] = new byte[len];
              if (s.read(b) == len)
              {
                // A short read leaves the result null, as does any IOException caught below.
                result = new String(b, "UTF8");
              }
            }
          }
        }
      } catch (IOException e) {/* treat as not a share */}

    }
    return result;
  }


}
