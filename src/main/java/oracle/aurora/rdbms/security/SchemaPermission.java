/*
 * Lets a permission supply the permissions it implicitly grants to a schema.
 */
package oracle.aurora.rdbms.security;

import java.security.PermissionCollection;

import oracle.aurora.rdbms.Schema;

interface SchemaPermission {
  PermissionCollection implicitPermissions(Schema s);
}
