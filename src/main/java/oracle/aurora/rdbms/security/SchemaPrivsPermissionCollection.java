/*
 * Permission collection for SchemaPrivsPermission that holds one schema and passes every
 * implication test to SchemaPrivsPermission.implies, with that schema as the grantee.
 */
package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.vm.Id;

final class SchemaPrivsPermissionCollection extends PermissionCollection
{
  private Schema schema;

  public SchemaPrivsPermissionCollection(Schema schema)
  {
    this.schema = schema;
  }

  public SchemaPrivsPermissionCollection(Id schema)
  {
    this((Schema) schema);
  }

  public void add(Permission permission)
  {
    // Adding replaces the held schema rather than accumulating it, and permissions of other types
    // are ignored.
    if (permission instanceof SchemaPrivsPermission)
      schema = ((SchemaPrivsPermission)permission).schema;
  }

  public boolean implies(Permission implicand)
  {
    return SchemaPrivsPermission.implies(schema, implicand);
  }

  public Enumeration elements()
  {
    // Only a single permission for the collection's schema is enumerated.

    Vector collection = new Vector();
    collection.add(new SchemaPrivsPermission(schema));
    return collection.elements();
  }

}
