/*
 * Represents a JNDI Reference stored as a numbered node in the shared database namespace `db`. The
 * constructors that take content allocate a node and write it at once. The NUMBER constructor
 * makes a lazy proxy whose fields are filled by load() through db.load_reference on first use.
 * Mutators check rights with check_rights, which grants owners and the system schema first and
 * then scans the stored rights rows. Rights and owner setters write and commit straight away,
 * while setClassName and the factory setters only change loaded fields until update() writes and
 * commits them. dereference checks execute rights and then caches the resolved object on the
 * instance.
 */
package oracle.aurora.jndi.ojds;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.RefAddr;
import javax.naming.Reference;

import oracle.aurora.rdbms.Schema;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.NUMBER;

/**
 * A Reference kept in the persistent namespace that can be dereferenced on the server
 * and implements <classname>OjdsStorable</classname>.
 */
final class OjdsReference extends OjdsBasedReference implements OjdsStorable {

  // Each Reference has a number identifying it within the database
  // If node is null the Reference isn't allocated yet
  transient NUMBER node;

  /**
   * Holds the result of the first successful _dereference; together with dereferenced it makes
   * later calls return this same object without going back to the database.
   */
  private transient Object object;
  private transient boolean dereferenced = false;
  /**
   * Not transient, so a serialized copy arrives marked loaded and never tries to load from
   * storage; writeReplace loads first, before the superclass fields are written, so the fields it
   * carries are complete.
   */
  private boolean loaded = false;

  /**
   * Leaves node null, so isValid reports false until a node is assigned.
   */
  OjdsReference() {
  }

  /**
   * Marks the reference loaded before allocate and updatePS, so no later load() overwrites these
   * fields from storage; the write is not committed here, so callers must commit (the factory
   * calls commitTxn).
   */
  OjdsReference(String className, Vector<RefAddr> addresses,
                String factory, String factoryLocation,
                boolean isContext)
          throws PersistentStoreException {
    this.className = className;
    classFactory = factory;
    classFactoryLocation = factoryLocation;
    this.addrs = addresses;
    // A null address list becomes an empty vector, so updatePS and the inherited accessors always
    // get a list.
    if (addrs == null)
      addrs = new Vector<RefAddr>();
    this.isContext = isContext;
    this.loaded = true;
    allocate();
    updatePS();
  }

  /**
   * Copies class, factory and location from a plain Reference; the RefAddr objects are added as
   * they are, so both references hold the same address instances.
   */
  OjdsReference(Reference ref, boolean isContext)
          throws PersistentStoreException {
    this.isContext = isContext;
    className = ref.getClassName();
    classFactory = ref.getFactoryClassName();
    classFactoryLocation = ref.getFactoryClassLocation();
    addrs = new Vector<RefAddr>();

    // copy the addresses of the given reference
    Enumeration thoseAddrs = ref.getAll();
    while (thoseAddrs.hasMoreElements())
      addrs.addElement((RefAddr) thoseAddrs.nextElement());

    this.loaded = true;
    allocate();
    updatePS();
  }

  /**
   * Proxy for an existing node: nothing is read until load() or _dereference needs it.
   */
  OjdsReference(NUMBER n) {
    node = n;
  }


  Object _dereference(Name name, Context context, Hashtable env)
          throws Exception {
    if (dereferenced) return object;
    // When not yet loaded, only the shared flag is fetched, so a shared reference resolves without
    // loading its addresses; an exception before dereferenced is set leaves the cache empty and
    // the next call tries again.
    if (!loaded)
      shared = db.get_shared(node); // may be invoked before loaded
    if (shared)
      object = db.get_shared_object(true, this, name, context, env);
    else {
      load();  // load from storage
      object = db.dereference_object(this, name, context, env);
    }
    dereferenced = true;
    return object;
  }

  /**
   * The Reference.add signature allows no checked exceptions, so a storage failure during the
   * rights check is rethrown as IllegalStateException; the same pattern is used in the other list
   * mutators.
   */
  public void add(int index, RefAddr addr) {
    try {
      if (!check_write_rights())
        throw new SecurityException("Illegal attempt to write");
    } catch (PersistentStoreException e) {
      throw new IllegalStateException("Error in persistent storage!");
    }
    load();
    super.add(index, addr);
  }

  public void add(RefAddr addr) {
    try {
      if (!check_write_rights())
        throw new SecurityException("Illegal attempt to write");
    } catch (PersistentStoreException e) {
      throw new IllegalStateException("Error in persistent storage!");
    }
    load();
    super.add(addr);
  }

  /**
   * Idempotent: an existing node is kept, and a new one is created under the current schema's
   * name.
   */
  void allocate() throws PersistentStoreException {
    if (node != null) return;
    node = db.create_reference(Schema.currentSchema().getName());
  }

  public Reference asReference() {
    load();
    return super.asReference();
  }

  /**
   * isContext chooses a Link binding rather than a Reference binding for the same node.
   */
  public NamespaceBinding binding(NUMBER parent, String name) {
    if (isContext)
      return NamespaceBinding.Link(parent, node, name);
    else
      return NamespaceBinding.Reference(parent, node, name);
  }

  public boolean check_execute_rights() throws PersistentStoreException {
    return check_rights(db.EXECUTE);
  }

  /**
   * The system schema is always treated as owner; anyone else is owner only if the owner row for
   * this node names their schema, and a missing row means false.
   */
  public boolean check_owner() throws PersistentStoreException {
    Schema user = Schema.currentSchema();
    if (theSystemSchema.equals(user)) return true;  // sys is always an owner

    OraclePreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      pstmt = db.getOwnerStatement();
      pstmt.setNUMBER(1, node);
      rs = db.execute(pstmt);

      // there is at most one match
      if (!rs.next()) return false;
      String uorid = rs.getString(1); // uorid
      return user.getName().equals(uorid);
    } catch (SQLException e) {
      // Hands the error to db.sql_error; if that returns, the answer is false.
      db.sql_error((e));
      return false;
    } finally {
      db.close(pstmt);
      db.close(rs);
    }
  }


  public boolean check_read_rights() throws PersistentStoreException {
    return check_rights(db.READ);
  }

  /**
   * @param right the right to check for
   */
  boolean check_rights(NUMBER right) throws PersistentStoreException {
    OraclePreparedStatement pstmt = null;
    ResultSet rs = null;

    if (check_owner()) return true;   // owners or system

    Schema user = Schema.currentSchema();

    try {
      pstmt = db.getRightsStatement();
      pstmt.setNUMBER(1, node);
      pstmt.setNUMBER(2, right);
      rs = db.execute(pstmt);

      // A row grants the right if it names PUBLIC or the current schema; for example, a READ row
      // for PUBLIC lets any schema read.
      while (rs.next()) {
        String uorid = rs.getString(1); // uorid

        if (uorid.equals(publicSchemaName)
                || user.getName().equals(uorid))
          return true;

        // Role grants are resolved only inside the server, where schemas can be looked up and role
        // membership checked.
        if (db.inServer) {
          Schema u = db.lookup_user(uorid);
          if (u != null && user.hasRole(u.ownerNumber()))
            return true;
        }
      }
    } catch (SQLException e) {
      // After sql_error returns, control falls through to deny the right.
      db.sql_error(e);
    } finally {
      db.close(pstmt);
      db.close(rs);
    }

    return false;
  }


  public boolean check_write_rights() throws PersistentStoreException {
    return check_rights(db.WRITE);
  }

  public void clear() {
    try {
      if (!check_write_rights())
        throw new SecurityException("Illegal attempt to write");
    } catch (PersistentStoreException e) {
      throw new IllegalStateException("Error in persistent storage!");
    }
    load();
    super.clear();
  }

  /** Loads the reference if needed before cloning it. */
  public Object clone() {
    load();
    return super.clone();
  }


  /** Commits the current namespace transaction. */
  void commitTxn() throws PersistentStoreException {
    db.commitTxn();
  }

  /**
   * Synchronized so concurrent dereferences of one instance resolve once and share the cached
   * object.
   */
  public synchronized Object dereference(Name name, Context context,
                                         Hashtable env)
          throws Exception {
    if (!check_execute_rights())
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION"));
    return _dereference(name, context, env);
  }

  /**
   * Identity is the node number alone, whatever content is loaded; a non-OjdsReference argument
   * yields false through the caught ClassCastException.
   */
  public boolean equals(Object o) {
    try {
      return node.equals(((OjdsReference) o).node);
    } catch (ClassCastException e) {
      return false;
    }
  }

  /** get does not require permission */
  public RefAddr get(int index) {
    load();
    return super.get(index);
  }

  public RefAddr get(String name) {
    load();
    return super.get(name);
  }

  /** Does not require permissions */
  public Enumeration getAll() {
    load();
    return super.getAll();
  }

  public String getClassName() {
    load();
    return super.getClassName();
  }

  /**
   * Metadata getters read by node straight from the database, so they need read rights but no
   * load().
   */
  public Date getCreationTS() throws NamingException {
    if (!check_read_rights())
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION"));
    return db.get_creation_timestamp(node);
  }

  public Schema[] getExecuteRights() throws NamingException {
    if (!check_read_rights())    // same as read rights
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION"));
    return db.get_execute_rights(node);
  }

  public String getFactoryClassLocation() {
    load();
    return super.getFactoryClassLocation();
  }

  public String getFactoryClassName() {
    load();
    return super.getFactoryClassName();
  }

  public Date getLastModified() throws NamingException {
    if (!check_read_rights())
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION"));
    return db.get_last_modified(node);
  }

  public Schema getOwner() throws NamingException {
    if (!check_read_rights())
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION"));
    // The stored owner name is turned into a Schema through lookup_user.
    return db.lookup_user(db.get_owner(node));
  }

  public Schema[] getReadRights() throws NamingException {
    if (!check_read_rights())
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION"));
    return db.get_read_rights(node);
  }

  public Schema[] getWriteRights() throws NamingException {
    if (!check_read_rights()) // you dont need write rights to read
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION"));
    return db.get_write_rights(node);
  }

  /**
   * Loads first because the inherited hash is computed from class name and addresses.
   */
  public int hashCode() {
    load();
    return super.hashCode();
  }

  /**
   * Sets fields in memory only, with no rights check and no database write.
   */
  void initialize(String className, String classFactory,
                  String classFactoryLocation, boolean isContext,
                  boolean shared) {
    this.className = className;
    this.classFactory = classFactory;
    this.classFactoryLocation = classFactoryLocation;
    this.isContext = isContext;
    this.shared = shared;
  }

  /**
   * Stores the given vector itself rather than a copy.
   */
  void initialize(Vector<RefAddr> addrs) {
    this.addrs = addrs;
  }


  public boolean isContext() {
    load();
    return super.isContext();
  }

  /**
   * Loads so the flag reflects storage rather than the default.
   */
  public boolean isShared() {
    load();
    return shared;
  }

  public boolean isValid() {
    return (node != null);
  }

  /**
   * Loads the reference from persistent storage if it is not loaded yet.
   */
  void load() {
    // loaded is set only after a successful read, so a failed load is retried on the next call;
    // the checked storage error becomes IllegalStateException for callers that cannot throw it.
    if (!loaded) {
      try {
        db.load_reference(this);
        loaded = true;
      } catch (PersistentStoreException e) {
        throw new IllegalStateException((e.getMessage()));
      }
    }
  }

  public NUMBER node() {
    return node;
  }

  public Object remove(int index) {
    try {
      if (!check_write_rights())
        throw new SecurityException("Illegal attempt to write");
    } catch (PersistentStoreException e) {
      throw new IllegalStateException("Error in persistent storage!");
    }
    load();
    return super.remove(index);
  }

  /** Requires write rights. */
  public void setClassName(String newClassName) throws NamingException {
    if (!check_write_rights())
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION"));
    // Loading before assigning matters: otherwise a later load() would replace the new name with
    // the stored one.
    load();
    this.className = newClassName;
  }

  /**
   * Only the owner or system may change rights lists, and each change is committed immediately.
   */
  public void setExecuteRights(Schema[] rights) throws NamingException {
    if (!check_owner())
      throw new NoPermissionException(NamespaceErrors.msg("NO_SET_EXEC"));
    db.set_execute_rights(node, rights);
    db.commitTxn();
  }

  public void setFactoryClassName(String factoryClassName)
          throws NamingException {
    if (!check_write_rights())
      throw new NoPermissionException();
    load();
    this.classFactory = factoryClassName;
  }

  public void setFactoryLocation(String factoryLocation)
          throws NamingException {
    if (!check_write_rights())
      throw new NoPermissionException();
    load();
    this.classFactoryLocation = factoryLocation;
  }

  /**
   * Only the system schema may reassign ownership.
   */
  public void setOwner(Schema user) throws NamingException {
    if (!theSystemSchema.equals(Schema.currentSchema()))
      throw new NoPermissionException(NamespaceErrors.msg("NO_SET_OWN"));
    db.set_owner(node, user);
    db.commitTxn();
  }

  public void setReadRights(Schema[] rights) throws NamingException {
    if (!check_owner())
      throw new NoPermissionException(NamespaceErrors.msg("NO_SET_READ"));
    db.set_read_rights(node, rights);
    db.commitTxn();
  }

  public void setShared(boolean shared) throws NamingException {
    if (!check_owner())
      throw new NoPermissionException(NamespaceErrors.msg("NO_SET_SHARED"));
    // The database is updated and committed before the in-memory flag, so memory changes only
    // after storage accepted the value.
    db.update_shared(node, shared);
    db.commitTxn();
    super.setShared(shared); // agree with db
    db.commitTxn();    // agree with db
  }

  public void setWriteRights(Schema[] rights) throws NamingException {
    if (!check_owner())
      throw new NoPermissionException(NamespaceErrors.msg("NO_SET_WRITE"));
    db.set_write_rights(node, rights);
    db.commitTxn();
  }

  public int size() {
    load();
    return super.size();
  }

  public String toString() {
    load();
    return super.toString();
  }

  /** Writes the reference to storage and commits. */
  public void update() throws PersistentStoreException {
    updatePS();
    db.commitTxn();
  }

  /**
   * Writes every field and bumps the last-modified time without committing; constructors rely on
   * their caller to commit, while update() commits itself.
   */
  private void updatePS() throws PersistentStoreException {
    db.update_reference(node, className, addrs, classFactory,
      classFactoryLocation, isContext, shared);
    db.update_last_modified(node);
  }

  private Object writeReplace() {
    load();
    return this;
  }
}
