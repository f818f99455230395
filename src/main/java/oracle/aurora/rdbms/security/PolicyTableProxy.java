package oracle.aurora.rdbms.security;

import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.HashMap;

import oracle.aurora.vm.Id;

/**
 * This is a read-only view of one schema's rows. Every cached result is rebuilt when the table's
 * time stamp changes.
 */
public class PolicyTableProxy extends PermissionCollection {
    public static interface TableGetter {
	PolicyTable table();
    }

    private Id schema;
    private long timeStamp;
    private TableGetter tableGetter;
    private PermissionCollection permissions;

    // cache the PermissionCollection for each Permission subclass
    private HashMap typePermissions;

    public PolicyTableProxy(Id schema, TableGetter tableGetter) {
	this.schema = schema;
	this.tableGetter = tableGetter;
	typePermissions = new HashMap();
	// Because the collection is read-only, add() is a no-op. Callers can't add permissions to a
	// schema through this proxy.
	setReadOnly();
    }

    /**
     * Return a <code>String</code> containing a concise human-readable
     * description of the Permission collection.
     *
     * @return     String describing the Permission collection.
     */
    public String toString() {
	return "PolicyTableProxy(" + schema + ")";
    }

    // read-only: added permissions are ignored
    public void add(Permission permission) {
    }

    // find the PermissionCollection for the permission's class
    // so that we cache permissions per class.

    private static final Permission ALL_PERM = new AllPermission();

    public boolean implies(Permission permission) {
	boolean result =
	    getPermissionsFor(permission).implies(permission) || getPermissionsFor(ALL_PERM).implies(ALL_PERM);
	return result;
    }

    public PermissionCollection getPermissionsFor(Permission implicand) {
	Class pClass = implicand.getClass();
	PermissionCollection pc =
	    (PermissionCollection) typePermissions.get(pClass);
	if (pc == null) {
	    // One collection is kept per Permission class. A schema-privileges check gets its own
	    // collection type, and every other class is looked up lazily through Type.
	    pc =
pClass == SchemaPrivsPermission.theClass ? new SchemaPrivsPermissionCollection(schema) : new Type(implicand);
	    typePermissions.put(pClass, pc);
	}
	return pc;
    }

    public PermissionCollection getPermissions() {
	if (permissions == null || tableChanged()) {
	    PolicyTable table = getTable();
	    if (table == null) {
		permissions = new Permissions();
	    } else
		permissions = table.getPermissionsFor(schema);
	}

	return permissions;
    }

    public Enumeration elements() {
	return getPermissions().elements();
    }

    PolicyTable getTable() {
	return tableGetter.table();
    }

    /**
     * This also updates the stored stamp as a side effect. Each Type cache keeps its own stamp,
     * so this stored stamp belongs to the getPermissions() cache alone.
     */
    boolean tableChanged() {
	boolean result = false;
	PolicyTable table = getTable();
	if (table == null)
	    return true;
	long newTime = table.getTimeStamp();

	if (newTime != timeStamp) {
	    timeStamp = newTime;
	    result = true;
	}
	return result;
    }

    // cache the result of getPermissions(type) too
    class Type extends PermissionCollection {
	private Permission type;
	private PermissionCollection granted;
	private long grantedStamp;

	Type(Permission type) {
	    this.type = type;
	}

	PolicyTableProxy getProxy() {
	    return PolicyTableProxy.this;
	}

	public Enumeration elements() {
	    throw new Error("Not Yet Implemented");
	}


	public void add(Permission permission) {
	}

	public boolean implies(Permission implicand) {
	    // Whatever is granted for the first implicand is reused for later checks of the same class
	    // until the table changes.
	    PolicyTable table = getTable();
	    if (table == null)
		return false;
	    long stamp = table.getTimeStamp();
	    if (granted == null || stamp != grantedStamp) {
		grantedStamp = stamp;
		granted =
		    table.getPermissions(schema, implicand);
	    }

	    return granted.implies(implicand);
	}

	public String toString() {
	    return "PolicyTableProxy.Type(" + schema + "," + type + ")";
	}
    }
}
