/*
 * Stands in for the login schema by looking it up again by LOGIN_OWNER_NUMBER on every call and
 * falling back to noSchema when none is found. Results therefore follow whatever the lookup
 * returns at call time. It reports itself as not concrete, and concreteSchema gives the resolved
 * schema.
 */
package oracle.aurora.rdbms;

import oracle.sql.CHAR;

/** This schema always resolves to the originally logged-in user,
 *  or to noSchema when there is none.
 */

public final class LoginSchema extends ReadOnlySchema {
  LoginSchema() { ownerNumberField = LOGIN_OWNER_NUMBER; }
  private Schema lookup() {
    Schema s = lookup(LOGIN_OWNER_NUMBER);
    if (s == null) s = noSchema;
    return s;
  }
  public CHAR name()        { return lookup().name(); }
  public int ownerNumber()  { return lookup().ownerNumber(); }
  public String toString()  { return lookup().toString(); }
  public Schema concreteSchema() { return lookup(); }
  public boolean isConcrete()    { return false; }
  public boolean hasRole(Schema role) { return concreteSchema().hasRole(role); }
  public Schema baseSchema() { return lookup().baseSchema(); }
  public EditionHandle edition() { return lookup().edition(); }
}
