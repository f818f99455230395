package oracle.aurora.rdbms;

import java.sql.SQLException;

import oracle.sql.CHAR;

/**
   Handle for a synonym.  A synonym's target is a name together
   with the Schema of the aliased object.

   @see Handle
*/

public final class SynonymHandle extends Handle {
  public int type() { return 5; }

  SynonymHandle (String name, Schema schema, long index, byte[] timestamp) {
    super (name, schema, index, timestamp);
  }

  /**
      internal representation of target
   */

  private CHAR targetAsCHAR;

  private String target;

  /**
      schema of target
   */

  private Schema targetSchema;

  private static native void create
    (String name, int ownerNumber, CHAR target, int targetOwnerNumber, int flags,
     HandleHolder holder, String spec)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException;
  
  /**
     Create new synonym.
     @param name - name of the synonym.
     @param schema - The Schema in which the binding is performed.  If null, the
     current Schema is used.
     @param target - name of the object to be aliased by this synonym.
     @param targetSchema - schema of the target object.  If null, the current
     Schema is used.
     @param replace - sets the replace flag.
     @param sharing - sets the sharing flag.
     @return the handle of the created synonym.
     @exception IllegalArgumentException if name or target is null.
  */


  public static SynonymHandle create (String name, Schema schema, CHAR target, Schema targetSchema,
				    boolean replace, boolean sharing)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException, IllegalArgumentException
    {
      // Both nulls are rejected before any schema lookup or native call.
      if (name == null) throw new IllegalArgumentException ("Null name supplied");
      if (target == null) throw new IllegalArgumentException ("Null target supplied");
      if (schema == null) schema = Schema.currentSchema();
      int ownerNumber = schema.ownerNumber();
      // Each schema falls back to the current Schema on its own, so a synonym and its target can
      // sit in different schemas.
      if (targetSchema == null) targetSchema = Schema.currentSchema();
      int targetOwnerNumber = targetSchema.ownerNumber();
      
      HandleHolder holder = new HandleHolder ();
      // Same bit values as source creation: replace is 2, sharing is 16.
      int flags = (replace ? 2 : 0) | (sharing ? 16 : 0);
      try {
        create (name, ownerNumber, target, targetOwnerNumber, flags, holder, null);
      } catch (KGEException e) {
        e.amendMessageAndRethrow ("SynonymHandle.create for " + schema.toString() + "." + name);
      }
      SynonymHandle h = (SynonymHandle) holder.handle;
      if (h == null) {
        h = new SynonymHandle (holder.name, schema, holder.index, holder.timestamp);
      }
      // The target and its schema are cached now, so the accessors do not need a lookup.
      h.targetAsCHAR = target;
      h.targetSchema = targetSchema;
      return h;
    }

    public static SynonymHandle create(String name, Schema schema , CHAR target, Schema targetSchema , boolean replace)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
    {
      return create(name, schema, target, targetSchema, replace, false);
    }

  
  /**
     Convenience method taking the target as a String.
     @return the handle, or null if the target could not be converted to a CHAR.
  */

  public static SynonymHandle create (String name, Schema schema, String target, Schema targetSchema,
				      boolean replace, boolean sharing)
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
    {
      CHAR targetAsCHAR = null;
      try {
        // The conversion uses the default charset; a SQLException yields null instead of a thrown
        // exception.
        targetAsCHAR = new CHAR (target, CHAR.DEFAULT_CHARSET);
      } catch (SQLException e) {
        return null;
      }
      SynonymHandle h = create (name, schema, targetAsCHAR, targetSchema, replace, sharing);
      // The String form is cached as well, so target() does not convert back from the CHAR.
      if (h != null) h.target = target;
      return h;
    }

    public static SynonymHandle create( String name, Schema schema, String target, Schema targetSchema,
    boolean replace )
    throws NameInUseException, WouldReplaceException, ModifyPermissionException
  {
    return create (name, schema, target, targetSchema, replace, false);
  }

     
  /**
     For use by class SynonymHandle.
  */

  private native int lookupTarget (String name) throws ObjectTypeChangedException;

  /**
     For use by class SynonymHandle.
  */

  private void lookupTarget () throws ObjectTypeChangedException {
    int ownerNumber = 0;
    try {
      // A negative owner number means the target could not be found.
      ownerNumber = lookupTarget (null);
    } catch (KGEException e) {
      e.amendMessageAndRethrow (this + ".lookupTarget");
    }
    if (ownerNumber >= 0) {
      // Only targetSchema is set on success; targetAsCHAR stays as it was, so targetAsCHAR() can
      // still return null.
      targetSchema = Schema.lookup (ownerNumber);
    }
    else {
      	targetSchema = null;
        targetAsCHAR = null;
    }
  }


  /**
      @return the target set at creation, looked up if not known.
      If the target cannot be found, <tt>null</tt> is returned.
  */

   public CHAR targetAsCHAR () throws ObjectTypeChangedException {
    if (targetAsCHAR == null) lookupTarget ();
    return targetAsCHAR;
  }

     public String target () throws ObjectTypeChangedException {
    if (target == null) {
      // Called for its lookup side effect; the field is read on the next line.
      targetAsCHAR ();
      if (targetAsCHAR != null) {
         target = targetAsCHAR.toString();
      }
    }
    return target;
  }


  public Schema targetSchema () throws ObjectTypeChangedException {
    // A failed lookup leaves targetSchema null, so each call retries the native lookup.
    if (targetSchema == null) lookupTarget ();
    return targetSchema;
  }
}
