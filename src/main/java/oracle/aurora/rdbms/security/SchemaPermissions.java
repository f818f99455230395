/*
 * A read-only permission collection for one schema. It hands each check to a TypePermissions built
 * for the permission's runtime class from the policy table, and caches that object in typeCache.
 * elements lists only the entry for PolicyTable.jsPermissionClass.
 */
package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import oracle.aurora.vm.Id;

class SchemaPermissions extends PermissionCollection {

    Map typeCache;

    Id schema;
    PolicyTable table;

    SchemaPermissions(PolicyTable table, Id schema) {
	this.table = table;
	this.schema = schema;
	typeCache = new HashMap();
	// The collection is made read-only at once.
	setReadOnly();
    }

    /**
     * Additions are silently dropped rather than rejected.
     */
    public void add(Permission permission) {
	// read-only collection; additions are ignored
    }

    /**
     * Computes a dynamic list of the permissions we may have.
     */
    public Enumeration elements() {
	Class permClass = PolicyTable.jsPermissionClass;
	TypePermissions allPermissions = (TypePermissions)typeCache.get(permClass);

	if (allPermissions == null) {
	    PermissionCollection collection = new Permissions();
	    // The SchemaPrivsPermission seed is added only when elements creates this entry; an entry
	    // already made by getTypePermissionsFor is reused as it is.
	    collection.add(new SchemaPrivsPermission(schema));
	    allPermissions = new TypePermissions(table, schema, permClass, collection);
	    typeCache.put(permClass, allPermissions);
	}
	return allPermissions.elements();
    }
    
    /**
     * Checks the permission against the cached permissions of its class.
     */
    public boolean implies(Permission implicand) {
	boolean result = getTypePermissionsFor(implicand).implies(implicand);
	return result;
    }

    /**
     * Being synchronized lets concurrent checks share one cached entry per class.
     */
    synchronized TypePermissions getTypePermissionsFor(Permission implicand) {
	Class pClass = implicand.getClass();
	TypePermissions typePermissions =  (TypePermissions)typeCache.get(pClass);

	if (typePermissions == null) {

	    PermissionCollection collection = implicand.newPermissionCollection();
	    // Falls back to a general Permissions when the permission supplies no collection of its
	    // own.
	    if (collection == null) collection = new Permissions();

	    typePermissions = new TypePermissions(table, schema, pClass, collection);

	    typeCache.put(pClass, typePermissions);
	}
	return typePermissions;
    }

    public String toString() {
	return "SchemaPermissions:" + schema;
    }
}
