/*
 * System-schema protection domain that grants every permission, because implies returns true
 * without consulting any policy.
 */
package oracle.aurora.rdbms.security;

import java.security.Permission;

import oracle.aurora.rdbms.Schema;

class SysProtectionDomain extends SchemaProtectionDomain
{
  SysProtectionDomain()
  {
    super(Schema.systemSchema);
  }

  public boolean implies(Permission p)
  {
    return true;
  }
}
