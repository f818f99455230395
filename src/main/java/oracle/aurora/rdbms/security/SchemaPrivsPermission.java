/*
 * Defines a permission that guards one user inheriting another user's privileges, plus the static
 * entry point that checks it. checkInheritPrivileges first asks Schema whether the public check
 * already succeeds. Only when it does not does it run the security manager against the shared
 * ERROR-kind instance. A denial caused by this class is turned into a Schema signal, and any other
 * denial is rethrown. Implication compares the checker's schema, the grantee, against the
 * permission's schema, using the current schema when that is null.
 */
package oracle.aurora.rdbms.security;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.PermissionCollection;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.vm.Id;


public final class SchemaPrivsPermission extends AuroraPermission implements SchemaPermission
{
  public static final int ERROR = 0;
  public static final int LOG = 1;


  /**
   * Compared by identity in checkInheritPrivs to tell whether a denial came from this permission
   * type.
   */
  static final Class theClass = SchemaPrivsPermission.class;

  private static void check(SchemaPrivsPermission p)
  {
    SecurityManager sm = System.getSecurityManager();
    // With no security manager installed, the check passes without any test.
    if (sm != null) sm.checkPermission(p);
  }

  public static final SchemaPrivsPermission
		    INHERIT_PRIVS_ON_CURRENT_USER = new SchemaPrivsPermission(ERROR);

  public static final SchemaPrivsPermission LOG_INHERIT_PRIVS = new SchemaPrivsPermission(LOG);

  private static void checkInheritPrivs()
  {
    try {
      check(INHERIT_PRIVS_ON_CURRENT_USER);
    }
    catch (java.security.AccessControlException e) {
      Permission p = e.getPermission();
      // Only denials of this exact class are handled here; failures for other permissions
      // propagate unchanged.
      if (p == null || p.getClass() != theClass) throw e;
      Schema.checkInheritPrivileges(Schema.CIP_SIGNAL);
    }
  }

  public static void checkInheritPrivileges()
  {
    if (Schema.checkInheritPrivileges(Schema.CIP_CHECK_PUBLIC_AND_RETURN))
      return;
    else
      checkInheritPrivs();
  }


  Schema schema;
  int kind;

  public SchemaPrivsPermission(Schema schema, int kind)
  {
    // Any kind other than ERROR, not only LOG, gets the "logging" name.
    super(kind == ERROR ? "checking" : "logging");
    this.schema = schema;
    this.kind = kind;
  }

  public SchemaPrivsPermission(Id schema) { this((Schema) schema); }

  public SchemaPrivsPermission(Schema schema)
  {
    this(schema, ERROR);
  }

  public SchemaPrivsPermission(int kind)
  {
    this((Schema) null, kind);
  }

  static boolean implies(Schema to_schema, Permission implicand)
  {
    boolean result = false;
    
    if (to_schema != null && implicand != null &&
        implicand instanceof SchemaPrivsPermission) {
      SchemaPrivsPermission spp = (SchemaPrivsPermission) implicand;
      Schema on_schema = spp.schema;
      // A null schema, as in both static instances, stands for the schema that is current at check
      // time.
      if (on_schema == null) on_schema = Schema.currentSchema();

      if (spp.kind != LOG) {
	result = Schema.checkInheritPrivileges(on_schema, to_schema);
      } else {
	Schema.checkInheritPrivileges
	  (on_schema, to_schema, Schema.CIP_CHECK_AND_RETURN);

	System.out.println(" user " + to_schema + 
			   (result ? " can    " : " can not") + 
			   " inherit privileges from user " + on_schema);
	// A LOG-kind permission is always implied once both operands are non-null, so logging never
	// causes a denial.
	result = true;
      }
    }
    return result;
  }

  public boolean implies(Permission implicand)
  {
    return implies(schema, implicand);
  }

  public PermissionCollection implicitPermissions(Schema schema)
  {
    return new SchemaPrivsPermissionCollection(schema);
  }

  public PermissionCollection newPermissionCollection()
  {
    return new SchemaPrivsPermissionCollection((Schema)null);
  }
}
