/*
 * Keeps the rows of a policy table that grant or restrict permissions to schemas, and checks the
 * calling schema's rights before changing any of them. Each change finds the table through
 * getTable, checks the current Id's permissions, updates the row and then commits. grant and
 * restrict go through activate, which reuses a matching row (enabling it again if it is inactive)
 * or inserts a new one. revoke goes through deactivate, which disables every active matching row.
 * The key-based enable, disable and delete first require some PolicyTablePermission, then one for
 * the row's type and name.
 */
package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.sql.SQLException;
import java.util.Enumeration;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SecurityManagerImpl;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdManager;
import oracle.aurora.vm.IdNotFoundException;

public class PolicyTableManager {
    static int debugLevel = 0;
    /**
     * Used only when the installed security manager supplies no table.
     */
    static PolicyTable cachedTable; // initialized by getTable()

    public static PolicyTable getTable() {

	// The table is looked up in order: the SecurityManagerImpl's table, then the cached one, then
	// a new PolicyTable.
	PolicyTable table = null;
	SecurityManager m = System.getSecurityManager();
	if (m != null && m instanceof SecurityManagerImpl)
	    table = ((SecurityManagerImpl) m).getPolicyTable();

	if (table == null)
	    table = cachedTable;
	// If the constructor throws SQLException the method returns null and cachedTable stays null,
	// so the next call tries to build the table again.
	if (table == null) {
	    try {
		cachedTable = new PolicyTable();
		table = cachedTable;
	    } catch (SQLException ex) {
	    }

	}

	return table;
    }

    /**
     * Resolves schema names to Ids and gives the current Id for every permission check.
     */
    static final IdManager manager = Schema.systemSchema;
    static final String permissionClassname =
	"SYS:oracle.aurora.rdbms.security.PolicyTablePermission";

    static void commit() {
	getTable().commit();
    }

    /**
     * Lets a schema update PolicyTablePermission rows about types it owns without any explicit
     * grant. For a name built by pName, such as "42:a.B#x", the part before '#' is resolved as a
     * type, and the check passes only if the updater is that type's schema. A name without '#', or
     * a type that cannot be resolved, gives false.
     */
    private static boolean bedrock(Id updater, TypeDescriptor type, String name) {
	boolean ok = false;
	TypeDescriptor bedrockType =
	    new TypeDescriptor(getTable(), Schema.systemSchema,
			       "oracle.aurora.rdbms.security.PolicyTablePermission");
	if (type.equals(bedrockType)) {
	    try {
		int xHash = name.indexOf('#');
		if (xHash >= 0) {
		    TypeDescriptor onType =
			new TypeDescriptor(getTable(), name.substring(0, xHash));
		    Id owner = onType.getSchema();
		    ok = updater.equals(owner);
		}
	    } catch (IdNotFoundException ex) {
	    } catch (ClassNotFoundException ex) {
	    }
	}
	return ok;
    }

    private static void checkPermission(TypeDescriptor td, String type,
	String name) {
	checkPermission(td, type, name, null);
    }

    /**
     * Passes if the current schema's permissions imply a PolicyTablePermission named td.unparse()
     * + "#" + name with these actions, or if the bedrock rule holds. Otherwise it throws
     * SecurityException.
     */
    private static void checkPermission(TypeDescriptor td, String type,
	String name,
	String actions) {

	PermissionCollection schemaPermissions =
	    getTable().getSchemaPermissionsFor(manager.currentId());
	Permission required =
	    new PolicyTablePermission(td.unparse() + "#" + name,
				      actions);
	if (!schemaPermissions.implies(required) &&
	    !bedrock(manager.currentId(), td, name))
	    throw new SecurityException("policy table update " + type + ", " +
					name);
    }

    /**
     * A coarse gate for the key-based methods, which cannot know the row's type until the row has
     * been read: any PolicyTablePermission at all will pass it.
     */
    private static boolean hasAnyPolicyTablePermission() {

	PermissionCollection schemaPermissions =
	    getTable().getSchemaPermissionsFor(manager.currentId());
	Enumeration en = schemaPermissions.elements();

	while (en.hasMoreElements()) {
	    if (en.nextElement() instanceof PolicyTablePermission)
		return true;
	}
	return false;
    }

    private static void checkPermission() {

	if (!hasAnyPolicyTablePermission())
	    throw new SecurityException("policy table access permission");
    }


    // ------------------------- enable/disable/delete -------------------

    public static void enable(long key) {

	checkPermission();

	PolicyTableRows e = getTable().select("key = " + key);
	// An unknown key does nothing and raises no error.
	if (e.hasNext()) {
	    PolicyTableRow r = e.nextRow();
	    String type = r.type_name;
	    long type_schema = r.type_schema;
	    String name = r.name;
	    try {
		TypeDescriptor td =
		    new TypeDescriptor(getTable(), type_schema, type);
		checkPermission(td, type, name);
		getTable().enableRow(key);
		commit();
	    } catch (IdNotFoundException ex) {
		if (debug())
		    ex.printStackTrace();
	    }
	}
    }

    public static void disable(long key) {
	checkPermission();

	PolicyTableRows e = getTable().select("key = " + key);
	if (e.hasNext()) {
	    PolicyTableRow r = e.nextRow();
	    String type = r.type_name;
	    long type_schema = r.type_schema;
	    String name = r.name;
	    try {
		TypeDescriptor td =
		    new TypeDescriptor(getTable(), type_schema, type);
		checkPermission(td, type, name);
		getTable().disableRow(key);
		commit();
	    } catch (IdNotFoundException ex) {
		if (debug())
		    ex.printStackTrace();
	    }
	}
    }

    public static void delete(long key) {

	checkPermission();

	// Only INACTIVE rows match, so an active row must be disabled before it can be deleted;
	// otherwise the call does nothing.
	PolicyTableRows e =
	    getTable().select("key = " + key + " and " + "status#" + " = " +
			      RowData.INACTIVE);
	if (e.hasNext()) {
	    PolicyTableRow r = e.nextRow();
	    String type = r.type_name;
	    long type_schema = r.type_schema;
	    String name = r.name;
	    try {
		TypeDescriptor td =
		    new TypeDescriptor(getTable(), type_schema, type);
		checkPermission(td, type, name);
		getTable().deleteRow(key);
		commit();
	    } catch (IdNotFoundException ex) {
		if (debug())
		    ex.printStackTrace();
	    }
	}
    }

    // ------------------------- grant/restrict plus convenience wrappers -------------------

    static String pName(String onSchema, String onClass,
			String name) throws IdNotFoundException {
	// The schema name is replaced by its Id number; for example, schema number 42, class "a.B" and
	// name "x" give "42:a.B#x". An unknown schema throws IdNotFoundException.
	return manager.getId(onSchema).getNumber() + ":" + onClass + "#" +
	    name;
    }

    public static long grantPolicyPermission(String schema, String onSchema,
					     String onClass, String name,
					     String action) throws IdNotFoundException,
								   ClassNotFoundException {
	return grant(schema, permissionClassname, pName(onSchema, onClass,
						       name),
		     action);
    }

    public static long grantPolicyPermission(String schema, String onSchema,
					     String onClass,
					     String name) throws IdNotFoundException,
								 ClassNotFoundException {

	return grant(schema, permissionClassname, pName(onSchema, onClass,
						       name),
		     null);
    }

    /**
     * Goes through addGrant, so this always inserts a new row rather than reusing a matching one.
     * Lookup failures are reported as -1 in key[0], and key may be null. SecurityException still
     * propagates.
     */
    public static void grantPolicyPermission(String schema, String onSchema,
					     String onClass, String name,
					     String action,
					     long[] key) {

	long result;

	try {
	    result =
addGrant(schema, permissionClassname, pName(onSchema, onClass, name),
	     action);
	} catch (IdNotFoundException ex) {
	    result = -1;
	} catch (ClassNotFoundException ex) {
	    result = -1;
	}
	if (key != null)
	    key[0] = result;
    }

    public static void grantPolicyPermission(String schema, String onSchema,
					     String onClass, String name,
					     long[] key) {
	grantPolicyPermission(schema, onSchema, onClass, name, null, key);
    }

    // create a grant or restriction row
    public static long add(int kind, String schema, String type, String name,
			   String action) throws IdNotFoundException,
						 ClassNotFoundException {
	TypeDescriptor td = new TypeDescriptor(getTable(), type);
	return add(kind, schema, td, name, action);
    }

    private static long add(int kind, String schema, TypeDescriptor td,
			    String name, String action) throws IdNotFoundException,
							       ClassNotFoundException {
	// The schema is resolved before the permission check, so an unknown grantee fails before
	// access is checked.
	Id id = manager.getId(schema);
	checkPermission(td, td.getName(), name, action);
	// insertRow returns the new row's key, which is what callers receive.
	long result = getTable().insertRow(kind, id, td, name, action);
	commit();
	return result;
    }

    public static long addGrant(String schema, String type, String name,
				String action) throws IdNotFoundException,
						      ClassNotFoundException {
	return add(RowData.GRANT, schema, type, name, action);
    }

    public static long addRestrict(String schema, String type, String name,
				   String action) throws IdNotFoundException,
							 ClassNotFoundException {
	return add(RowData.RESTRICT, schema, type, name, action);
    }

    static PolicyTableRows findAll(int kind, String schema, TypeDescriptor td,
				   String name,
				   String action) throws ClassNotFoundException,
							 IdNotFoundException {

	// A template row with status 0 and key 0; those two columns are excluded from matching by the
	// flags below.
	PolicyTableRow r =
	    new PolicyTableRow(getTable(), kind, manager.getId(schema).getNumber(),
			       td.getSchemaNumber(), td.getName(), name,
			       action, 0, 0);
	// Every bit is set except the status and key bits, so all other columns are bound as query
	// parameters and must match.
	int flags =
	    ~((1 << PolicyTable.STATUS_COLUMN) | (1 << PolicyTable.KEY_COLUMN)); // all but status and key
	PolicyTableRows e = getTable().match(r, flags);
	return e;
    }

    static PolicyTableRow find(int kind, String schema, TypeDescriptor td,
			       String name,
			       String action) throws ClassNotFoundException,
						     IdNotFoundException {

	PolicyTableRow found = null;
	PolicyTableRows e = findAll(kind, schema, td, name, action);
	// Takes the first match if there are several, and closes the rows in either case.
	if (e.hasNext())
	    found = e.nextRow();
	e.close();
	return found;
    }

    static long activate(int kind, String schema, String type, String name,
			    String action) throws IdNotFoundException,
						  ClassNotFoundException {
	// A null type fails as ClassNotFoundException before any table lookup.
	if (type == null)
	    throw new ClassNotFoundException("type specified was null");
	TypeDescriptor td = new TypeDescriptor(getTable(), type);
	PolicyTableRow existing = find(kind, schema, td, name, action);
	// The check comes after the lookup but before any change, so a caller without rights can still
	// fail here even if the row already exists.
	checkPermission(td, type, name, action);
	long result;
	if (existing == null)
	    result = PolicyTableManager.add(kind, schema, type, name, action);
	else if (existing.status == RowData.INACTIVE) {
	    // enable repeats both permission checks and commits on its own.
	    enable(existing.key);
	    result = existing.key;
	} else
	    result = existing.key;
	// Refresh runs on every path, including when an active row already existed.
	getTable().refresh();
	return result;
    }

    static void deactivate(int kind, String schema, String type, String name,
			   String action) throws IdNotFoundException,
						 ClassNotFoundException {
	TypeDescriptor td = new TypeDescriptor(getTable(), type);
	checkPermission(td, type, name, action);
	// Each active match is disabled through disable, which commits once per row. If nothing
	// matches, nothing happens.
	PolicyTableRows existing = findAll(kind, schema, td, name, action);
	while (existing.hasNext()) {
	    PolicyTableRow r = existing.nextRow();
	    if (r.status == RowData.ACTIVE)
		disable(r.key);
	}
    }

    public static long grant(String schema, String type, String name,
			     String action) throws IdNotFoundException,
						   ClassNotFoundException {
	return activate(RowData.GRANT, schema, type, name, action);
    }

    public static long restrict(String schema, String type, String name,
				String action) throws IdNotFoundException,
						      ClassNotFoundException {
	return activate(RowData.RESTRICT, schema, type, name, action);
    }

    /**
     * Unlike the four-argument grant, this calls add directly, so an identical row may be inserted
     * again. Lookup failures leave -1 in key[0].
     */
    public static void grant(String schema, String type, String name,
			     String action,
			     long[] key) {
	long result = -1;
	try {
	    result = add(RowData.GRANT, schema, type, name, action);
	} catch (IdNotFoundException ex) {
	    if (debug())
		ex.printStackTrace();
	} catch (ClassNotFoundException ex) {
	    if (debug())
		ex.printStackTrace();
	}
	if (key != null)
	    key[0] = result;
    }


    public static void revoke(String schema, String type, String name,
			      String action) throws IdNotFoundException,
						    ClassNotFoundException {

	// The coarse gate runs first, and deactivate then checks the specific type and name.
	checkPermission();

	try {
	    deactivate(RowData.GRANT, schema, type, name, action);
	} catch (IdNotFoundException ex) {
	    if (debug())
		ex.printStackTrace();
	    throw ex;
	} catch (ClassNotFoundException ex) {
	    if (debug())
		ex.printStackTrace();
	    throw ex;
	}
    }


    public static void restrict(String schema, String type, String name,
				String action,
				long[] key) {
	long result = -1;
	try {
	    result = add(RowData.RESTRICT, schema, type, name, action);
	} catch (IdNotFoundException ex) {
	    if (debug())
		ex.printStackTrace();
	} catch (ClassNotFoundException ex) {
	    if (debug())
		ex.printStackTrace();
	}
	if (key != null)
	    key[0] = result;
    }

    // ------------------------- debugging -----------------

    public static void setDebugLevel(int n) {
	debugLevel = n;
    }

    public static int getDebugLevel() {
	return debugLevel;
    }

    private static boolean debug() {
	return debugLevel > 0;
    }

    // implies: access query
    public static boolean implies(String type, String name,
				  String action) throws IdNotFoundException,
							ClassNotFoundException,
							InstantiationException {
	TypeDescriptor td = new TypeDescriptor(getTable(), type);
	// A template row with kind, grantee and key set to zero and status ACTIVE, used only to build
	// the Permission it describes. It is then tested against the current schema's proxy.
	PolicyTableRow r =
	    new PolicyTableRow(getTable(), 0,
			       0, td.getSchemaNumber(), td.getName(), name,
			       action, RowData.ACTIVE, 0);
	Permission want = r.instantiate();
	PolicyTableProxy have = getTable().getProxy(manager.currentId());
	boolean result = have.implies(want);
	return result;
    }
}
