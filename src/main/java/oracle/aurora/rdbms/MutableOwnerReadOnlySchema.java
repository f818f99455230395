package oracle.aurora.rdbms;

/**
 * <p>
 * <b>The class <code>MutableOwnerReadOnlySchema</code> is used for 
 * bootstrap constructs only and is private to this package</b>.  
 * <p>
 * The class represents those classes whose owner numbers may
 * sometimes be unknown, or otherwise mutable.  Hence, the "name()" method
 * must be obtained dynamically.
 * <p>
 * The owner number must be obtained via calls to our private bootstrapping
 * method <code>mutableOwnerNumber</code>.
 * <P>
 **/
abstract class
MutableOwnerReadOnlySchema extends ReadOnlySchema {

  /** 
   * "What do you think the owner number for 'java/sys' is"?
   */
  protected static final int JAVASYSPRIV_OWNER_NUMBER_REQUEST = 1;

  /**
   * How about "java/user"?
   */
  protected static final int JAVAUSERPRIV_OWNER_NUMBER_REQUEST = 2;

  /**
   * How about ojvmsys (aka "java/sys" in SYS)?
   */
  protected static final int OJVMSYS_OWNER_NUMBER_REQUEST = 3;

  /**
   * -1 sets the owner number field apart from any real owner; the real number comes from
   * ownerNumber().
   */
  protected MutableOwnerReadOnlySchema() {
  // Use -1 which is garunteed to differ from all ownerNumberField
  // values used here
    ownerNumberField = -1;
  }

  /**
   * <b>"Mutable" schema information is not known at schema
   * creation.  Therefore this method looks the owner number up
   * from the request code.</b><BR>
   *
   * @param ownerNumberRequest   An illegal value, for which we must
   * supply a valid owner number in return, according to its meaning.
   *
   * @returns the current ownerNumber() value.
   **/
  protected int mutableOwnerNumber(int ownerNumberRequest) {
    // The request code (1, 2 or 3) is passed through, and the lookup returns the actual owner
    // number.
    return lookupNumber(ownerNumberRequest);
  }

  public boolean 
  hasRole(Schema role) 
  {
    if (role == null)
    {
      throw new IllegalArgumentException ("Role is null");
    }
    return DbmsJava.hasRole_ (ownerNumber(), role.ownerNumber());
  }
  public int hashCode()
  {
    // Hash and equality both use ownerNumber(), so equal schemas hash alike even when the number
    // is resolved later.
    return ownerNumber();
  }

  public boolean 
  equals (Object obj) 
  {
      // Any Schema with the same owner number is equal, whatever its class.
      return (obj instanceof Schema) && 
              ((Schema) obj).ownerNumber() == ownerNumber();
  }

  public boolean 
  equals (int id) 
  {
      return id == ownerNumber();
  }

}
