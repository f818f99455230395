package oracle.aurora.rdbms;

import oracle.sql.CHAR;

/** This schema represents the absence of any schema kind.  Its owner
 * number field is -1, name() is "-", and the hasRole(role) method returns
 * false for all roles.
 */
public final
class NoSchema extends ReadOnlySchema
{
  NoSchema() { this.ownerNumberField = NO_OWNER_NUMBER; }
  public CHAR name() {
    if (noSchemaCharName == null) {
      // If CHAR construction fails, null is returned and creation is tried again on the next call.
      try { noSchemaCharName = new CHAR("-", CHAR.DEFAULT_CHARSET); }
      catch (Exception e) {}
    }
    return noSchemaCharName;
  }
  
  public String toString() {
    return "-"; 
  }
  
  public boolean hasRole(Schema role) {
    return false;
  }
}
