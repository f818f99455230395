package oracle.aurora.rdbms;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdNotFoundException;
import oracle.sql.CHAR;

/**
 * A representation of the schema type.
 * <p>
This class defines instances and methods for manipulating
schemas and for testing all user's roles. A <i>schema</i> is the
form in which data is physically stored in an Oracle Server. It
consists mainly of table definitions and storage parameters, but
may also contain other kinds of objects. The term <i>schema</i> also
refers to an Oracle server user's private logical domain (a set of
objects and other information) within a database structure. These same
ideas hold true for this definition of <i>Schema</i>.

<p>
 This class implements <code>oracle.aurora.vm.Id</code>, from which it
 derives the <code>getName()</code>,
 <code>getNumber()</code>, <code>getGroups()</code>,
 <code>inGroup()</code>, and <code>lookupClass()</code> methods.
 */
public class Schema implements Id
{
  /**
   * The owner number for <code>systemSchema</code>.
   * SYS Schema's owner number.
   * Always zero.
   */
  public static final int SYSTEM_OWNER_NUMBER = 0;
  /**
   * The owner number for publicSchema.
   * PUBLIC "Schema"'s owner number.
   * Always one.
   */
  public static final int PUBLIC_OWNER_NUMBER = 1;

  /**
   * Negative owner numbers mark pseudo schemas that are never found by name in the database;
   * lookup(int) maps each one to its singleton without consulting the table.
   */
  protected static final int NO_OWNER_NUMBER = -1;
  protected static final int DYNAMIC_OWNER_NUMBER = -2;
  protected static final int LOGIN_OWNER_NUMBER = -3;

  /**
   * Interning cache keyed by owner number, since equals and hashCode use only ownerNumberField. A
   * Schema's owner number must not change after intern(), or its entry becomes unreachable.
   */
  private static final Hashtable table = new Hashtable();
  /**
   * Reusable probe for get(). Mutating it is not thread safe, so concurrent lookups can race on
   * the shared key.
   */
  private static final Schema key = new Schema();
  /**
   * True once the system schema is registered for end-of-call notification; cleared with the role
   * caches so the next hasRole registers again.
   */
  private static boolean callbackRegistered = false;

  protected static CHAR systemCharName;
  protected static String systemStringName;
  
  protected static int javaSysOwnerNumber = -1;
  protected static CHAR javaSysCharName;
  protected static String javaSysStringName;

  protected static int javaUserOwnerNumber = -1;
  protected static CHAR javaUserCharName;
  protected static String javaUserStringName;

  protected static int ojvmSysOwnerNumber = -1;
  protected static CHAR ojvmSysCharName;
  protected static String ojvmSysStringName;

  protected static CHAR noSchemaCharName;
  protected static final String noSchemaStringName = "-";

  protected CHAR charName;
  protected String stringName;
  protected int ownerNumberField;
  protected Schema baseSchema;
  protected EditionHandle edition;
  protected boolean editionInitialized = false;

  private Hashtable cachedRoles;    // roles for which we know whether they're active.
  
  public static final SystemSchema systemSchema = SchemaReadOnly.systemSchema;

  public static final PublicSchema publicSchema = new PublicSchema();

  public static final DynamicSchema dynamicSchema = SchemaReadOnly.dynamicSchema;

  public static final NoSchema noSchema = SchemaReadOnly.noSchema;

  public static final LoginSchema loginSchema = SchemaReadOnly.loginSchema;

  public static final JavaSysSchema javaSysPrivSchema = SchemaReadOnly.javaSysPrivSchema;

  public static final JavaUserSchema javaUserPrivSchema = SchemaReadOnly.javaUserPrivSchema;

  public static final OjvmSysSchema ojvmSysSchema = SchemaReadOnly.ojvmSysSchema;
  
  /**
   * Runs after the final fields above, which SchemaReadOnly builds first, so every special schema
   * exists before it is interned. Without this, get(0) or get(1) would miss and lookup(CHAR) would
   * create a second object for those numbers.
   */
  static
  {
    // Load special schemas into hashtable.
    systemSchema.intern();
    publicSchema.intern();
    javaSysPrivSchema.intern();
    javaUserPrivSchema.intern();
    ojvmSysSchema.intern();
  }

  Schema() {}

  protected Schema(CHAR name, int ownerNumber)
  {
    this.charName = name; this.ownerNumberField = ownerNumber;
  }
  
  protected void init(CHAR name, int ownerNumber)
  {
    this.charName = name; this.ownerNumberField = ownerNumber;
  }

  /**
   * Get the schema corresponding to this name in the current
   * database.  The name is converted to a <code>CHAR</code> using the
   * default <code>CHAR</code> conversion.
   *
   * @param name the name to lookup.  
   */
  public static Schema lookup(String name)
  {
    // The conversion failure is swallowed, leaving cname null, which lookup(CHAR) then
    // dereferences in name.equals.
    CHAR cname = null;
    try {
      cname = new CHAR(name, CHAR.DEFAULT_CHARSET);
    } catch (SQLException e) {/* can't happen */}
    return lookup(cname);
  }

  /** 
   * Get the schema corresponding to this name in the current
   * database.
   *
   * @param name the name to lookup.
   */
  public static Schema lookup(CHAR name)
  {
    Schema result = null;
    // A name equal to the no-schema name yields -1 here; get(-1) misses because noSchema is never
    // interned, so the else branch below supplies it.
    int ownerNumber = lookupOwnerNumber(name, false, false, false, null);
    result = get(ownerNumber);
    if (result == null)
    {
      // PUBLIC is returned as the shared singleton rather than a fresh Schema, so identity
      // comparisons against publicSchema hold.
      if (ownerNumber >= 0)
      {
        if (ownerNumber == PUBLIC_OWNER_NUMBER)
        {
          result = publicSchema;
        } else {
          result = new Schema();
          result.init(name, ownerNumber);
          result.intern();
        }
      } else if (name.equals(noSchema.name()))
      {
        result = noSchema;
      }
    }
    return result;
  }

  /**
   * Get the schema corresponding to this owner number in the current
   * database.
   *
   * @param ownerNumber the owner number
   * 
   */
  public static Schema lookup(int ownerNumber)
  {
    return lookup(ownerNumber, null);
  }
  
  /**
   * Get the schema corresponding to this owner number in the current
   * database.
   *
   * @param ownerNumber the owner number
   * @param initee the object to initialize.  if non-null will not
   * return a special schema.
   *
   */
  static Schema lookup(int ownerNumber, Schema initee)
  {
    Schema result = null;
    // The PUBLIC and SYSTEM cases fall through on purpose. When an initee is supplied, they reach
    // default so the caller's object is initialised instead of a special schema being returned.
    switch(ownerNumber)
    {
    case LOGIN_OWNER_NUMBER:
      // The login owner number is resolved to its real name and then looked up by name, giving an
      // ordinary interned schema rather than loginSchema.
      CHAR lname = lookupName(ownerNumber, false, false, false, null);
      if (lname != null)
      {
	result = lookup(lname);
      }
      break;
    case DYNAMIC_OWNER_NUMBER:
      result = dynamicSchema;
      break;
    case NO_OWNER_NUMBER:
      result = noSchema;
      break;
    case PUBLIC_OWNER_NUMBER:
      if (initee == null)
      {
	result = publicSchema;
	break;
      }
    case SYSTEM_OWNER_NUMBER:
      if (initee == null)
      {
	result = systemSchema;
	break;
      }
    default:
      if (ownerNumber >= 0)
      {
	result = get(ownerNumber);
	// A schema already in the table is returned as is, so an initee is left uninitialised in that
	// case. Callers must use the returned object, not the initee.
	if (result == null)
	{
	  CHAR name = lookupName(ownerNumber, false, false, false, null);
	  if (name == null)
	  {	
	    // An unknown non-negative number returns null without interning anything.
	    return null;
	  } else {
	    result = (initee == null) ? new Schema() : initee;
	    result.init(name, ownerNumber);
	    result.intern();
	  }
	}
      }
      break;
    }
    return result;
  }

  /**
   * Returns the schema for the owner number, substituting the current
   * schema for the dynamic schema.  Returns null if the resulting
   * schema has a negative owner number.
   *
   * @param ownerNumber the owner number
   *
   */
  public static Schema lookupFixed(int ownerNumber)
  {
    Schema s = lookup(ownerNumber);
    if (s == dynamicSchema) s = currentSchema();
    // Returns null for pseudo schemas, and also when the current schema is itself dynamic or
    // negative.
    if (s != null && s.ownerNumberField < 0) s = null;
    return s;
  }
  
  /**
   * Returns the owner number corresponding to the given name.
   *
   * @param      name name of the schema.
   * @param      allowRole flag indicating that roles are permitted.
   * @param      disallowPublic flag indicating that public is to be excluded.
   * @param      disallowNonRole flag indicating that this method should return
   *             role owner numbers only.
   * @param      isRole (optional) must be an array of length at least one,
   *             and if supplied will be set to true or false, depending
   *             upon whether the role owner number is for a role.
   * @return     the owner number, -1 for the name of the no-schema.
   */
  public static int lookupOwnerNumber(CHAR name, boolean allowRole, 
                                      boolean disallowPublic,
                                      boolean disallowNonRole,
                                      boolean[] isRole)
  {
    // Null name throws NullPointerException here.
    if (name.equals(noSchema.name())) return NO_OWNER_NUMBER;
    else return lookupNumber(name, allowRole, disallowPublic, disallowNonRole, isRole);
  }

  /** Same as above, but the name must be a <code>String</code>.
   * @param      name name of the schema.
   * @return     the owner number.
   * @see #lookupOwnerNumber(CHAR,boolean,boolean,boolean,boolean[]) 
   */
  public static int lookupOwnerNumber(String name, boolean allowRole,
                                      boolean disallowPublic,
                                      boolean disallowNonRole,
                                      boolean[] isRole) throws SQLException
  {
    return lookupOwnerNumber(new CHAR(name, CHAR.DEFAULT_CHARSET),
                             allowRole, disallowPublic, disallowNonRole, isRole);
  }

  /**
   * Returns the owner name corresponding to the given number.
   *
   * @param      ownerNumber owner number of the schema.
   * @param      permitRole flag indicating that roles are permitted.
   * @param      denyPublic flag indicating that denying public.
   * @param      denyNonRole flag indicating non roles are denied.
   * @param      isRole if non-null, must be an boolean array of length at
   *               least one, and if available will be set to true or false, depending
   *               upon whether the role owner number is for a role.
   *
   * @return <code>systemSchema.toString()</code> if <code>ownerNumber</code>
   * is 0, <code>publicSchema.toString()</code> if <code>ownerNumber</code>
   * is 1, and <code>noSchema.toString()</code> if <code>ownerNumber</code>
   * is -1.
   */
  public static String lookupOwnerName(int ownerNumber, 
                                       boolean permitRole, 
                                       boolean denyPublic,
                                       boolean denyNonRole,
                                       boolean[] isRole)
  {
    String result = null;

    // isRole is cleared first so paths that never consult the database still report false.
    if (isRole != null) isRole[0] = false;
    switch(ownerNumber)
    {
    case LOGIN_OWNER_NUMBER:
      CHAR cname = lookupName(ownerNumber, permitRole, denyPublic, 
                              denyNonRole, isRole);
      if (cname != null) result = cname.toString();
      break;
    case DYNAMIC_OWNER_NUMBER:
      if (!denyNonRole) result = dynamicSchema.toString();
      break;
    case NO_OWNER_NUMBER:
      result = noSchema.toString();
      break;
    case SYSTEM_OWNER_NUMBER:
      if (!denyNonRole) result = systemSchema.toString();
      break;
    case PUBLIC_OWNER_NUMBER:
      if (!denyPublic && !denyNonRole) result = publicSchema.toString();
      break;
    default:
      // Negative numbers other than -1, -2 and -3 have no name and give null.
      if (ownerNumber < 0) break;
      cname = lookupName(ownerNumber, permitRole, denyPublic, denyNonRole, isRole);
      if (cname != null) result = cname.toString();
    }
    return result;
  }
  
  public static Schema currentSchema()
  {
    // A null name asks the native lookup for the current schema's owner number.
    int currentOwnerNumber = lookupNumber(null, false, false, false, null);
    return lookup(currentOwnerNumber);
  }

  public CHAR name()
  {
    return charName;
  }
    
  public String toString()
  { 
    // Caches the string form on first use, except for the probe key and unnamed schemas, whose
    // text depends on the current owner number.
    if (stringName==null)
    {
      if (this==key) return "Internal lookup key Schema";
      CHAR n = name();
      if (n == null) return "Schema number: " + ownerNumberField + ", name unknown";
      stringName = n.toString();
      // Forces edition initialisation, which may call native code and lookup during toString.
      if (edition() != null)
        stringName = baseSchema.toString() + "[edition " + edition.name() + "]";
    }
    return stringName; 
  }

  public int ownerNumber()
  {
    return ownerNumberField;
  }


  /**
   * Called lazily from baseSchema() and edition(); editionInitialized is set last, so a failure
   * leaves it to be retried.
   */
  protected void initializeEditionInfo()
  {
    HandleHolder holder = new HandleHolder();
    int baseSchemaNumber = initializeEditionInfo(holder);
    if (holder.name != null) {
      edition = new EditionHandle(holder.name, systemSchema, 
                                  holder.index, holder.timestamp);
    }
    baseSchema = lookup(baseSchemaNumber);
    editionInitialized = true;
  }

  /** If this schema is in an edition view, get the base schema.
   */
  public Schema baseSchema()
  {
    if (!editionInitialized) initializeEditionInfo();
    return baseSchema;
  }

  /** Returns the edition of this schema, or null if there is none.
   * @see oracle.aurora.rdbms.Schema#baseSchema
   */
  public EditionHandle edition()
  {
    if (!editionInitialized) initializeEditionInfo();
    return edition;
  }

  public int hashCode()
  {
    return ownerNumberField;
  }
    
  public boolean equals(Object obj)
  {
    // Identity is by owner number only, matching hashCode, so the probe key finds any schema with
    // the same number.
    return obj instanceof Schema && ((Schema)obj).ownerNumber()==ownerNumberField;
  }

  public boolean equals(int id) 
  {
    return id == ownerNumberField;
  }

  protected void intern()
  {
    table.put(this, this);
  }

  protected static Schema get(int ownerNumber)
  {
    // The key object is mutated in place, so this method is not reentrant across threads.
    key.ownerNumberField = ownerNumber;
    return (Schema)table.get(key);
  }


  public int[] getGrantedRoles()
  {
    return DbmsJava.grantedRoles(ownerNumber(), true);
  }


  protected final native static CHAR lookupName(int ownerNumber, 
                                                boolean permitRole, 
                                                boolean denyPublic,
                                                boolean denyNonRole,
                                                boolean[] isRole);

  protected final native static int lookupNumber(CHAR name, 
                                                 boolean permitRole,
                                                 boolean denyPublic,
                                                 boolean denyNonRole,
                                                 boolean[] isRole);

  protected final native static int lookupNumber(int ownerNumber);
  protected native int initializeEditionInfo(HandleHolder holder);  

  private void clearCachedRoles()
  {
    // Drops the whole per-schema cache; it is rebuilt on demand by hasRole.
    if (cachedRoles!=null) cachedRoles = null;
  }
  
  /** method to invalidate all role caches in this scope */
  static void clearCachedSchemaRoles()
  {
    // Clears caches only for interned schemas; a schema never interned keeps its cache.
    for (Enumeration schemas = table.keys(); schemas.hasMoreElements(); )
      ((Schema)schemas.nextElement()).clearCachedRoles(); 
    callbackRegistered = false;
  }

  public boolean hasRole(int role) 
  {
    Schema r = lookupRole(role);
    if (r == null) return false;
    return hasRole(r);
  }

  public boolean hasRole(Schema role) 
  {
    if (role == null)
      throw new IllegalArgumentException("Role is null");

    // Registering once per call cycle lets the end-of-call callback invalidate cached answers,
    // which may change between calls.
    if (!callbackRegistered)
    {
      EndOfCallRegistry.registerCallback(Schema.systemSchema); 
      callbackRegistered=true;
    }

    if (this.cachedRoles==null)
    {
      this.cachedRoles = new Hashtable();
    } else {
      // A cached answer, true or false, is returned without asking the database again.
      Boolean hasRole = (Boolean)cachedRoles.get(role);
      if (hasRole!=null) return hasRole.booleanValue();
    }

    // now we forward this to DbmsJava.hasRole_
    boolean reallyHasRole = DbmsJava.hasRole_(ownerNumberField, role.ownerNumber());
    if (reallyHasRole)
    {
      this.cachedRoles.put(role, Boolean.TRUE);
      return true;
    }

    this.cachedRoles.put(role, Boolean.FALSE);
    return false;
  }

  public boolean hasRole(String rolename)
  {
    // An unknown role name yields null, which hasRole(Schema) rejects with
    // IllegalArgumentException.
    return hasRole(lookupRole(rolename));
  }

  /**
   * Get the role for a particular name.
   */
  public static Schema lookupRole(CHAR name)
  {
    Schema result = null;
    // permitRole, denyPublic and denyNonRole are all true, so only role owner numbers are
    // expected.
    int ownerNumber = lookupNumber(name, true, true, true, null);
    result = get(ownerNumber);

    if (result == null && ownerNumber >= 0)
    {
      if (ownerNumber == PUBLIC_OWNER_NUMBER)
      {
        result = publicSchema;
      } else {
        result = new Schema();
        result.init(name, ownerNumber);
        result.intern();
      }
    }
    return result;

  }

  /**
   * Get the role for a particular ownerNumber (roleid).
   */
  public static Schema lookupRole(int ownerNumber)
  {
    // The cache is shared with ordinary schemas, so any interned schema with this number is
    // returned, role or not.
    Schema result = get(ownerNumber);
    if (result != null) return result;
    CHAR name = lookupName(ownerNumber, true, true, true, null);
    if (name == null) return null;
    result = new Schema();
    result.init(name, ownerNumber);
    result.intern();
    return result;
  }

  /**
   * Get the role for a particular name.
   */
  public static Schema lookupRole(String name)
  {
    CHAR cname = null;
    try {
      cname = new CHAR(name, CHAR.DEFAULT_CHARSET);
    } catch (SQLException e) {/* can't happen */}
    return lookupRole(cname);
  }

  public Schema concreteSchema() { return this; }
  public boolean isConcrete() { return true; }

  public boolean resolvesTo(Object obj) {
    return obj instanceof Schema && ((Schema)obj).ownerNumber()==ownerNumber();
  } 

  public Id getId() { return this;}
    
  public Class lookupClass(String name) throws ClassNotFoundException {
    return DbmsJava.classForNameAndSchema(name, this);
  }

  public final String getName() {
    return toString();
  }

  public long getNumber() {
    return ownerNumber();
  }

  public boolean inGroup(Id group) {
    // Narrows the long id to int; this assumes the number fits, since owner numbers here are int.
    return hasRole((int)group.getNumber());
  }

  public Id[] getGroups() {
    int[] ints = getGrantedRoles();
    int nids = ints == null? 0 : ints.length;
    Id[] ids = new Id[nids];
    for (int xId = 0; xId < nids; xId++) {
      try {
	int id = ints[xId];
	// Keeps PUBLIC at index 0. If PUBLIC appears later, the entry at 0 is moved into its slot. For
	// example, roles [5, 1] give [PUBLIC, id 5].
	if (id == Schema.PUBLIC_OWNER_NUMBER) {
	  if (xId == 0) {
	    ids[xId] = publicSchema;
	  } else {
	    ids[xId] = ids[0];
	    ids[0]   = publicSchema;
	  }
	} else {
	  ids[xId] = systemSchema.getId(id);
	}
      } catch (IdNotFoundException ex) {
	// An unresolvable role becomes the invalid-id marker, so the array has no nulls.
	ids[xId] = systemSchema.invalidId();
      }
    }
    return ids;
  }

  public static boolean checkInheritPrivileges(Schema on_user,
					       Schema to_user,
					       int    action)
  {
    if (on_user == null)
    {
      throw new IllegalArgumentException("on_user must not be be null");
    }
    if (to_user == null)
    {
      throw new IllegalArgumentException("to_user must not be be null");
    }
    int on_user_id = on_user.ownerNumber();
    int to_user_id = to_user.ownerNumber();
    return checkInheritPrivileges_(on_user_id, to_user_id, action);
  }
  public static boolean checkInheritPrivileges(Schema on_user,
					       Schema to_user)
  {
    // The two-argument form uses the check-and-signal action.
    return checkInheritPrivileges(on_user, to_user, CIP_CHECK_AND_SIGNAL);
  }
  public static boolean checkInheritPrivileges(int    action)
  {
    // Checks the current schema against PUBLIC.
    return checkInheritPrivileges(currentSchema(), publicSchema, action);
  }
  private static native boolean checkInheritPrivileges_
  (int onUserId, int toUserId, int action);

  public static final int CIP_CHECK_AND_SIGNAL          = 0;
  public static final int CIP_CHECK_AND_RETURN          = 1;
  public static final int CIP_SIGNAL                    = 2;
  public static final int CIP_CHECK_PUBLIC_AND_RETURN   = 3;
}
