package oracle.aurora.rdbms.security;

import java.lang.reflect.Constructor;
import java.security.Permission;

/*
 * A RowData is the information in (a relevant subset of) 
 * a row of the policy table.
 *
 *  kind        GRANT, RESTRICT
 *  schema      number identifying the grantee schema
 *  type_schema number of the schema holding the class 
 *              specified in the `type_name` field
 *  type_name   name of a Permission class
 *  name        name of the Permission, e.g., FilePermission's pathname
 *  action      list of actions allowed, e.g., FilePermission actions
 *  status      ACTIVE or INACTIVE
 *  key         key of the policy table row
 */
class RowData {

  /**
   * kind takes GRANT or RESTRICT and status takes ACTIVE or INACTIVE; the four values differ, so
   * one switch in enumConstant names either field.
   */
  static final int GRANT       = 0;
  static final int RESTRICT    = 1;
  static final int ACTIVE      = 2;
  static final int INACTIVE    = 3;

  int kind;
  long schema;
  long type_schema;
  String type_name;
  String name;
  String action;
  int status;
  long key;

  RowData(int kind, long schema, long type_schema,
	  String type_name,
	  String name, String action, int status, long key)
  {
    this.kind = kind;
    this.schema = schema;
    this.type_schema = type_schema;
    this.type_name = type_name;
    this.name = name;
    this.action = action;
    this.status = status;
    this.key = key;
  }

  protected RowData() {}

  /* Copy constructor; a null argument leaves all fields at their defaults. */
  RowData(RowData rhs) {
    if (rhs==null) return;
    this.kind = rhs.kind;
    this.schema = rhs.schema;
    this.type_schema = rhs.type_schema;
    this.type_name = rhs.type_name;
    this.name = rhs.name;
    this.action = rhs.action;
    this.status = rhs.status;
    this.key = rhs.key;
  }

  private String enumConstant(int x) {
    String result;
    switch (x) {
    case GRANT:    result = "GRANT";    break;
    case RESTRICT: result = "RESTRICT"; break;
    case ACTIVE:   result = "ACTIVE";   break;
    case INACTIVE: result = "INACTIVE"; break;
    // Values outside the four constants print as plain numbers.
    default:       result = Integer.toString(x); break;
    }
    return result;
  }

  public String toString() {
    return "<"
      + enumConstant(kind) + ", "
      + schema + ", "
      + type_schema + ", "
      + type_name + ", "
      + name + ", "
      + action + ", "
      + enumConstant(status) + ", "
      + key
      + ">";
  }

  /*
   * Get one of the int's by its column number.
   */
  int getInt(int column) {
    // Columns 1 to 8 follow the field order in the class comment; only 1 and 7 are ints, and any
    // other column gives 0.
    int result = 0;
    switch(column) {
    case 1: result = kind; break;
    case 7: result = status; break;
    }
    return result;
  }

  /*
   * Get one of the numeric fields as a long by its column number.
   */
  long getLong(int column) {
    // Columns 4 to 6 and unknown columns give 0.
    long result = 0;
    switch (column) {
    case 1: result = kind; break;
    case 2: result = schema; break;
    case 3: result = type_schema; break;
    case 7: result = status; break;
    case 8: result = key; break;
    }
    return result;
  }
    
  /*
   * Get one of the string's by its column number.
   */
  String getString(int column) {
    // Non-string and unknown columns give null.
    String result = null;
    switch (column) {
    case 4: result = type_name; break;
    case 5: result = name; break;
    case 6: result = action; break;
    }
    return result;
  }

  /*
   * Instantiate and return the given Permission class for this row.
   * If the action is null, a constructor of the form (String name)
   * is tried first; otherwise, or if that fails, a constructor of
   * the form (String name, String action) is used.
   * InstantiationException is thrown if neither constructor
   * produces a Permission.
   */
  protected Permission instantiate(Class permissionClass) 
       throws InstantiationException 
  {
    Object permission = null;
    Class stringClass = "".getClass();


    // The name-only constructor is tried only when there is no action.
    if (action == null) {
      try {
	Class[] oneArgParams = { stringClass };
	Object args[] = { name };
	Constructor ctor = permissionClass.getConstructor(oneArgParams);
	
	// Any failure here, including a missing constructor or one that throws, is swallowed and the
	// two-argument form is tried next.
	permission = ctor.newInstance(args);
      } catch (Exception e) {}
    }
    if (permission == null) {
      try {
	Class[] twoArgParams = { stringClass, stringClass };
	Object args[] = { name, action };
	Constructor ctor = permissionClass.getConstructor(twoArgParams);
	// When action is null this passes null as the second argument.
	permission = ctor.newInstance(args);
      } catch (Exception e) {}
    }
      if (permission == null) {
      throw new InstantiationException("could not create specified Permission: "
				       + permissionClass
				       + ", name " + name
				       + ", action " + action);
    }
    // If permissionClass is not a Permission subclass, this cast throws ClassCastException.
    return (Permission)permission;
  }

}
