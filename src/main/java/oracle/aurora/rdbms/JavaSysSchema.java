/*
 * Schema for the java/sys context. Its owner number comes from the JAVASYSPRIV request code, its
 * CHAR name from that number and its string from that name. Each is fetched once and cached, with
 * -1 or null meaning not yet fetched.
 */
package oracle.aurora.rdbms;

import oracle.sql.CHAR;

/**
 * The system maintained "java/sys" authorization context
 **/
public final 
class JavaSysSchema extends MutableOwnerReadOnlySchema {

  JavaSysSchema() {}

  public int ownerNumber() {
    if (javaSysOwnerNumber == -1) {
      javaSysOwnerNumber = mutableOwnerNumber(JAVASYSPRIV_OWNER_NUMBER_REQUEST);
    }
    return javaSysOwnerNumber;
  }

  public CHAR name() {
    if (javaSysCharName == null) {
      javaSysCharName = lookupName(ownerNumber(), true, true, true, null);
    }
    return javaSysCharName;
  }

  public String toString() {
    if (javaSysStringName == null) {
      javaSysStringName = name().toString();
    }
    return javaSysStringName;
  }
}
