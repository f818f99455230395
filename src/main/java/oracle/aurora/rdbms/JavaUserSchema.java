/*
 * Same lazy scheme for the java/user context, driven by the JAVAUSERPRIV request code. The name
 * lookup depends on ownerNumber(), and toString depends on name(), so the first toString call
 * fills all three cached values.
 */
package oracle.aurora.rdbms;

import oracle.sql.CHAR;

/**
 * The system maintained "java/user" authorization context
 **/
public final 
class JavaUserSchema 
extends MutableOwnerReadOnlySchema {

  JavaUserSchema() {}

  public int ownerNumber() {
    if (javaUserOwnerNumber == -1) {
      javaUserOwnerNumber = mutableOwnerNumber(JAVAUSERPRIV_OWNER_NUMBER_REQUEST);
    }
    return javaUserOwnerNumber;
  }

  public CHAR name() {
    if (javaUserCharName == null) {
       javaUserCharName = lookupName(ownerNumber(), true, true, true, null);
    }
    return javaUserCharName;
  }

  public String toString() {
    if (javaUserStringName == null) {
      javaUserStringName = name().toString();
    }
    return javaUserStringName;
  }

}
