/*
 * A schema-scoped permission under the fixed base name HandleInputStream. The schema form names
 * the target "schema:what", with "*" used when what is null. implies defers entirely to the parent
 * class.
 */
package oracle.aurora.rdbms;

import java.security.Permission;

import oracle.aurora.rdbms.security.SchemaJServerPermission;

public class HandlePermission extends SchemaJServerPermission {
  public static final String base = "HandleInputStream";

  public HandlePermission(String name, String actions) {
    super(base, name, actions);
  }
  public HandlePermission(Schema schema, String what, String actions) {
    super(base, schema.toString() + ":" + starForNull(what), actions);
  }

  private static
  String starForNull(String what) {
    return what != null ? what : "*";
  }

  public boolean implies(java.security.Permission p) {
    return super.implies(p);
  }
}
