/*
 * Holds SchemaJServerPermissions keyed by their full names. implies tries a direct name match
 * first, then a full scan when there are five or fewer entries. Otherwise it tries the schema-wide
 * "<...>:*" key and then ever shorter ".*" prefixes of the name. All entries must share one class.
 * The map is read and written under synchronized(this).
 */
package oracle.aurora.rdbms.security;

import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.aurora.security.JServerPermission;

// first cut - mutex or more syncs or stupid synchronized Map?

final class SchemaJServerPermissionCollection extends PermissionCollection {
    private Class permClass;
    private boolean all_allowed;
    private transient Map perms;
    private SchemaJServerPermission allTarget;

    public SchemaJServerPermissionCollection() {
	super();
	perms = new HashMap(11);
	allTarget = null;
    }

    public void add(Permission permission) {
	if (!(permission instanceof BasicPermission))
	    throw new IllegalArgumentException("invalid permission: "+
					       permission);
	if (isReadOnly())
	    throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");

	BasicPermission bp = (BasicPermission) permission;
	Class bpcl;
	// Every JServerPermission subclass counts as JServerPermission.theClass, so subclasses can be
	// mixed.
	bpcl = (bp instanceof JServerPermission)
		? JServerPermission.theClass : bp.getClass();
		
	// The first permission added fixes the class that every later addition must match.
	if (perms.size() == 0){
	    permClass = bpcl;
	} else {
	    if (bpcl != permClass)
		throw new IllegalArgumentException("invalid permission: "+
						   permission);
	}

	synchronized (this) {
	    // A permission with a name already present replaces the earlier one.
	    perms.put(bp.getName(), permission);
	}

	if (!all_allowed) {
	    if (bp.getName().equals("*"))
		all_allowed = true;
	}
    }

    public boolean implies(Permission permission) {

	int collectionSize = perms.size();
	// An empty collection implies nothing.
	if (collectionSize == 0)
	    return false;

	// Only SchemaJServerPermission requests can be implied.
	if (!(permission instanceof SchemaJServerPermission))
	    return false;
	SchemaJServerPermission sjsp = (SchemaJServerPermission)permission;

	// is this an optimization worth having?
	if (allTarget != null) {
	    boolean shortcut_ok =
		(allTarget.impliesByBase(sjsp) &&
		 allTarget.impliesBySchema(sjsp) &&
		 allTarget.impliesByActions(sjsp));
	    if (shortcut_ok)
		return true;
	}

	// see if direct entry exists

	String path = sjsp.getName();
	SchemaJServerPermission x;
	synchronized (this) {
	    x = (SchemaJServerPermission) perms.get(path);
	}
	if (x != null) {
	    // A direct name match must also cover the requested actions.
	    boolean direct_hit_ok = x.impliesByActions(sjsp);
	    if (direct_hit_ok)
		return true;
	}

	// see if simple linear search should be just as fast
	// is this optimization worth having?

	if (collectionSize <= 5) {

	    // Each entry's full implies is used here, so for small collections this scan alone decides
	    // the result.
	    synchronized (this) {
		Iterator it = perms.values().iterator();
		while(it.hasNext()) {
		    if ( ((SchemaJServerPermission)it.next()).implies(sjsp) )
			return true;
		}
	    }

	    return false;
	}

	// the schema-wide grant "<base>.<schema>:*"
	synchronized (this) {
	    // For example, "B.S:x.y" becomes "B.S:*"; a name with no colon becomes "*".
	    x = (SchemaJServerPermission) perms.get(path.substring(0, path.lastIndexOf(':') + 1) + "*");
	}
	if (x != null && x.impliesByActions(sjsp))
	    return true;

	// otherwise, complete the naive but general algorithm

	int last;
	int offset = path.length() - 1;

	// Tracing "B.S:x.y": the loop tries "B.S:x.*", then "B.*", then stops.
	while ((last = path.lastIndexOf(".", offset)) != -1) {

	    path = path.substring(0, last+1) + "*";
	    synchronized (this) {
		x = (SchemaJServerPermission) perms.get(path);
	    }

	    if (x != null) {
		boolean indirect_hit_ok = x.impliesByActions(sjsp);
		if (indirect_hit_ok)
		    return true;
	    }
	    // The search moves to before the dot just found, so the next lookup uses a shorter prefix
	    // of the rewritten path.
	    offset = last - 1;
	}

	return false;
    }

    public Enumeration elements() {
	Enumeration enumeration;
	synchronized (this) {
	    // The enumeration is made over the map's values view.
	    enumeration = Collections.enumeration(perms.values());
	}
	return enumeration;
    }
}
