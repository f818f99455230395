/*
 * Abstract base for named permissions, passing the name straight to BasicPermission.
 */
package oracle.aurora.rdbms.security;

import java.security.BasicPermission;

public abstract class AuroraPermission extends BasicPermission {
  public AuroraPermission(String name){
    super(name);
  }
}
