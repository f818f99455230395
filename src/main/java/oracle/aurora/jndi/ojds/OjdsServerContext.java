/*
 * Each operation resolves its name either to the target with context or to the holder of the last
 * component with parent, and hands the call to that context with the last component when it
 * belongs to another namespace. Otherwise the parent's rights are checked and the change is
 * written through db. Every change made here ends with db.commitTxn, which is reached only after
 * all checks and store steps have succeeded. Rights and owner questions go to a reference helper
 * built for the same node. Search, schema reading and attribute modification are refused with
 * OperationNotSupportedException.
 */
package oracle.aurora.jndi.ojds;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import oracle.aurora.rdbms.Schema;
import oracle.sql.NUMBER;

/**
 * The server-side context of the OJDS namespace: one context node of the ojds$ tables, reached
 * through the session's own connection (OjdsStorable.db). Names are resolved binding by binding
 * from this node, or from the root (node 1) when they start with an empty component.
 * Reading a context needs its read right, changing its bindings needs its write right.
 */
final class OjdsServerContext implements OjdsBasedContext, OjdsStorable {

  /**
   * Node number of the namespace root; context starts from it when a name begins with an empty
   * component.
   */
  private static final NUMBER ROOT_CONTEXT = new NUMBER(1);

  /**
   * Number of this context's node in the ojds$ tables; rename compares two of these with equals to
   * tell whether a binding changes parent.
   */
  private final NUMBER node;
  /**
   * Environment shared, as the same table, with the root and subcontexts built from this context
   * and passed to every b.lookup; addToEnvironment and removeFromEnvironment change it in place,
   * and getEnvironment hands out this table itself.
   */
  private Hashtable env;

  /**
   * Owner and rights of a context node are kept in the same inode and permission rows as those
   * of a reference node, so they are read and changed by the reference's rules.
   */
  private final OjdsReference rights;

  /**
   * A null environment becomes a new empty table, so env is never null afterwards.
   */
  OjdsServerContext(NUMBER node, Hashtable env) {
    this.node = node;
    this.env = (env == null) ? new Hashtable() : env;
    // The helper is made for this same node, so its checks read this context's own owner and
    // rights.
    rights = new OjdsReference(node);
  }

  //
  // Name resolution
  //

  /**
   * The context named by name; "" components other than a leading one are skipped. A reference
   * on the way is dereferenced, and must give a context; the rest of the name is then looked up
   * there.
   */
  private Context context(Name name) throws NamingException {
    // Starts at this context, then walks the components one binding at a time, replacing ctx at
    // each context binding.
    OjdsServerContext ctx = this;
    int i = 0;
    // "/a/b" parses to "", "a", "b", so the walk starts at the root node and skips the leading
    // empty component.
    if (name.size() > 0 && name.get(0).equals("")) {
      ctx = new OjdsServerContext(ROOT_CONTEXT, env);
      i = 1;
    }
    for (; i < name.size(); i++) {
      String id = name.get(i);
      // Inner empty components, as in "a//b", are skipped rather than looked up.
      if (id.equals("")) continue;
      // Looks the component up among the bindings of the node reached so far.
      NamespaceBinding b = db.get_binding(ctx.node, id);
      if (b == null)
        throw new NameNotFoundException(NamespaceErrors.msg("NAME_NOT_EXIST", id));
      // A context binding is followed in this namespace and the loop goes on with the next
      // component.
      if (b.isContext()) {
        ctx = (OjdsServerContext) b.lookup(env);
        continue;
      }
      // A non-context binding is resolved by lookup on the one-component name, so a stored
      // reference is dereferenced there; for "a/r/x/y" with r a reference, "r" is looked up in a's
      // context and must give a Context.
      Object o = ctx.lookup(name.getSuffix(i).getPrefix(1));
      if (!(o instanceof Context))
        throw new NotContextException(NamespaceErrors.msg("NOT_A_CONTEXT"));
      // If the reference was the last component, the context it gave is the result.
      if (i + 1 == name.size()) return (Context) o;
      // The remaining components, "x/y" in the example above, are resolved by that other context,
      // and the result must again be a Context.
      o = ((Context) o).lookup(name.getSuffix(i + 1));
      if (!(o instanceof Context))
        throw new NotContextException(NamespaceErrors.msg("NOT_A_CONTEXT"));
      return (Context) o;
    }
    // Reached when every component was a context binding or empty; an empty name gives this
    // context.
    return ctx;
  }

  // The context that holds the last component of name.
  private Context parent(Name name) throws NamingException {
    // For a one-component name the prefix is empty, so the parent is this context itself.
    return context(name.getPrefix(name.size() - 1));
  }

  private static String last(Name name) {
    return name.get(name.size() - 1);
  }

  // The last component of a name to be bound, which must not be empty.
  private static String id(Name name) throws NamingException {
    // Rejects the empty name and a trailing "/", since "a/" parses to "a" and "", whose last
    // component is empty.
    if (name.size() == 0 || last(name).equals(""))
      throw new PersistentStoreException(NamespaceErrors.msg("EMPTY_NAME"));
    return last(name);
  }

  /**
   * Called on the parent context, so the right checked is that of the context whose bindings
   * change.
   */
  private void checkWrite() throws NamingException {
    if (!check_write_rights())
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION_ON_PARENT"));
  }

  /**
   * The name is only used in the error message; the right checked is that of the context the
   * method is called on.
   */
  private void checkRead(Name name) throws NamingException {
    if (!check_read_rights())
      throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION", name));
  }

  /**
   * The stored form of an object to be bound: a context or stored reference as it is, anything
   * else as a new reference node (a Serializable through SerializedObjectFactory).
   */
  private OjdsStorable storable(Object obj) throws NamingException {
    // Contexts and already stored references are bound as they are, without making a new reference
    // node.
    if (obj instanceof OjdsStorable)
      return (OjdsStorable) obj;
    // A Referenceable is turned into its Reference; a Serializable that is neither is wrapped in a
    // Reference by SerializedObjectFactory.
    if (obj instanceof Referenceable)
      obj = ((Referenceable) obj).getReference();
    else if (!(obj instanceof Reference) && obj instanceof Serializable) {
      try {
        obj = SerializedObjectFactory.createReference((Serializable) obj);
      } catch (IOException e) {
        // The IOException of serialization is kept as root cause of the NamingException.
        NamingException ne = new NamingException(e.getMessage());
        ne.setRootCause(e);
        throw ne;
      }
    }
    // Whatever is not a Reference by now (neither Referenceable nor Serializable) cannot be
    // stored.
    if (!(obj instanceof Reference))
      throw new NamingException(NamespaceErrors.msg("INVALID_BIND_OBJECT"));
    // The reference factory stores the Reference as a node; its result must be an OjdsStorable.
    return (OjdsStorable) OjdsInitialContext.getReferenceFactory().create((Reference) obj);
  }

  //
  // Context
  //

  public Object addToEnvironment(String key, Object value) throws NamingException {
    // Returns the previous value of the key, or null if it had none.
    return env.put(key, value);
  }

  public void bind(String name, Object obj) throws NamingException {
    bind(parse(name), obj, null);
  }

  public void bind(Name name, Object obj) throws NamingException {
    bind(name, obj, null);
  }

  public void bind(String name, Object obj, Attributes attrs) throws NamingException {
    bind(parse(name), obj, attrs);
  }

  public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
    Context c = parent(name);
    // A foreign parent gets the plain Context bind when no attributes are given and it is not a
    // DirContext; otherwise it must be a DirContext.
    if (!(c instanceof OjdsServerContext)) {
      if (attrs == null && !(c instanceof DirContext))
        c.bind(last(name), obj);
      else
        ((DirContext) c).bind(last(name), obj, attrs);
      return;
    }
    OjdsServerContext parent = (OjdsServerContext) c;
    // The name is checked for emptiness before rights, so an empty name fails with EMPTY_NAME even
    // without write right.
    String id = id(name);
    parent.checkWrite();
    // bind never replaces an existing binding; rebind, which skips this test, is the way to do
    // that.
    if (db.exists(parent.node, id))
      throw new NameAlreadyBoundException(NamespaceErrors.msg("ALREADY_BOUND", id));
    // The object is converted only after the checks pass, so no reference node is made for a
    // refused bind.
    OjdsStorable s = storable(obj);
    db.bind(s.binding(parent.node, id));
    // Attributes go onto the stored object after its binding row is written, and before the single
    // commit.
    if (attrs != null)
      new OjdsAttributes(attrs).addTo(s);
    db.commitTxn();
  }

  /**
   * Holds no resources of its own, so there is nothing to release.
   */
  public void close() throws NamingException {
  }

  public String composeName(String name, String prefix) throws NamingException {
    return composeName(parse(name), parse(prefix)).toString();
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    // The prefix is cloned so the caller's Name is not changed; prefix "a/b" and name "x" give
    // "a/b/x".
    return ((Name) prefix.clone()).addAll(name);
  }

  public Context createSubcontext(String name) throws NamingException {
    return createSubcontext(parse(name));
  }

  public Context createSubcontext(Name name) throws NamingException {
    Context c = parent(name);
    // A parent that is not a DirContext gets the plain call; any other parent goes through the
    // attribute form with null attributes, which resolves the parent again.
    if (!(c instanceof DirContext))
      return c.createSubcontext(last(name));
    return createSubcontext(name, null);
  }

  public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
    return createSubcontext(parse(name), attrs);
  }

  public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
    Context c = parent(name);
    if (!(c instanceof OjdsServerContext))
      return ((DirContext) c).createSubcontext(last(name), attrs);
    OjdsServerContext parent = (OjdsServerContext) c;
    String id = id(name);
    parent.checkWrite();
    if (db.exists(parent.node, id))
      throw new NameAlreadyBoundException(NamespaceErrors.msg("ALREADY_BOUND", id));
    // Creates the new node under the parent's node, owned by the current schema, then binds it to
    // the parent under id.
    OjdsServerContext ctx =
      new OjdsServerContext(db.create_context(parent.node, Schema.currentSchema()), env);
    db.bind(ctx.binding(parent.node, id));
    if (attrs != null)
      new OjdsAttributes(attrs).addTo(ctx);
    db.commitTxn();
    // The new context shares this context's environment table.
    return ctx;
  }

  public void destroySubcontext(String name) throws NamingException {
    destroySubcontext(parse(name));
  }

  /** Only an empty context is destroyed; a name that is not bound is no error. */
  public void destroySubcontext(Name name) throws NamingException {
    Context c = parent(name);
    if (!(c instanceof OjdsServerContext)) {
      c.destroySubcontext(last(name));
      return;
    }
    OjdsServerContext parent = (OjdsServerContext) c;
    // Uses last rather than id, so an empty last component is not rejected here.
    String id = last(name);
    parent.checkWrite();
    NamespaceBinding b = db.get_binding(parent.node, id);
    // An unbound name returns silently, but only after the write check has passed.
    if (b == null) return;
    if (!b.isContext())
      throw new NotContextException(NamespaceErrors.msg("NOT_A_CONTEXT"));
    // The child node is destroyed before the parent's binding to it is removed, and both are
    // committed together.
    db.destroy_subcontext(b.child);
    db.unbind(parent.node, id);
    db.commitTxn();
  }

  public Hashtable getEnvironment() throws NamingException {
    return env;
  }

  public String getNameInNamespace() throws NamingException {
    // The full name is read from the store for this node, not built from the names used to reach
    // it.
    return db.get_fullname(node);
  }

  public NameParser getNameParser(String name) throws NamingException {
    return PARSER;
  }

  public NameParser getNameParser(Name name) throws NamingException {
    return PARSER;
  }

  public NamingEnumeration list(String name) throws NamingException {
    return list(parse(name));
  }

  public NamingEnumeration list(Name name) throws NamingException {
    // Resolves the whole name with context, since the name denotes the context to list; a foreign
    // context lists itself through "".
    Context c = context(name);
    if (!(c instanceof OjdsServerContext))
      return c.list("");
    OjdsServerContext ctx = (OjdsServerContext) c;
    ctx.checkRead(name);
    // The enumeration from the store is returned as it is.
    return db.list_context(ctx.node);
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return listBindings(parse(name));
  }

  /** Bound contexts and stored references are listed as lookupLink gives them. */
  public NamingEnumeration listBindings(Name name) throws NamingException {
    Context c = context(name);
    if (!(c instanceof OjdsServerContext))
      return c.listBindings("");
    OjdsServerContext ctx = (OjdsServerContext) c;
    ctx.checkRead(name);
    OjdsNamingEnumeration bindings = new OjdsNamingEnumeration();
    // Each binding's object is made by b.lookup, so stored references are listed undereferenced
    // and need no execute right here.
    Enumeration e = db.list_context_bindings(ctx.node);
    while (e.hasMoreElements()) {
      NamespaceBinding b = (NamespaceBinding) e.nextElement();
      bindings.add(new Binding(b.id, b.className(), b.lookup(env)));
    }
    return bindings;
  }

  public Object lookup(String name) throws NamingException {
    return lookup(parse(name));
  }

  /** A stored reference is dereferenced in its context, which needs its execute right. */
  public Object lookup(Name name) throws NamingException {
    // The empty name, or one ending in "/", is resolved as a context and returned without
    // dereferencing.
    if (name.size() == 0 || last(name).equals(""))
      return context(name);
    Context c = parent(name);
    if (!(c instanceof OjdsServerContext))
      return c.lookup(last(name));
    // The last component as a one-component Name, passed both to lookupLink and to dereference.
    Name id = name.getSuffix(name.size() - 1);
    // lookupLink does the read check on the parent and fails with NameNotFoundException if the
    // name is unbound.
    Object o = c.lookupLink(id);
    // Contexts and objects that are not stored references are returned as found.
    if (!(o instanceof OjdsBasedReference))
      return o;
    try {
      return ((OjdsBasedReference) o).dereference(id, c, env);
    } catch (NamingException e) {
      throw e;
    } catch (Exception e) {
      NamingException ex = new ActivationException("Cannot dereference");
      ex.setRootCause(e);
      throw ex;
    }
  }

  public Object lookupLink(String name) throws NamingException {
    return lookupLink(parse(name));
  }

  /** The empty name, or one ending in "/", gives the context itself. */
  public Object lookupLink(Name name) throws NamingException {
    if (name.size() == 0 || last(name).equals(""))
      return context(name);
    Context c = parent(name);
    if (!(c instanceof OjdsServerContext))
      return c.lookupLink(last(name));
    OjdsServerContext parent = (OjdsServerContext) c;
    // Reading a binding needs the read right of the context that holds it, not of the bound
    // object.
    parent.checkRead(name);
    NamespaceBinding b = db.get_binding(parent.node, last(name));
    if (b == null)
      throw new NameNotFoundException(NamespaceErrors.msg("NAME_NOT_EXIST", name));
    // Builds the bound object without dereferencing it.
    return b.lookup(env);
  }

  public Name parse(String name) throws NamingException {
    return PARSER.parse(name);
  }

  public void rebind(String name, Object obj) throws NamingException {
    rebind(parse(name), obj, null);
  }

  public void rebind(Name name, Object obj) throws NamingException {
    rebind(name, obj, null);
  }

  public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
    rebind(parse(name), obj, attrs);
  }

  /**
   * Same path as bind, but with no exists test and with db.rebind writing the binding row.
   */
  public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
    Context c = parent(name);
    if (!(c instanceof OjdsServerContext)) {
      if (attrs == null && !(c instanceof DirContext))
        c.rebind(last(name), obj);
      else
        ((DirContext) c).rebind(last(name), obj, attrs);
      return;
    }
    OjdsServerContext parent = (OjdsServerContext) c;
    String id = id(name);
    parent.checkWrite();
    OjdsStorable s = storable(obj);
    db.rebind(s.binding(parent.node, id));
    if (attrs != null)
      new OjdsAttributes(attrs).addTo(s);
    db.commitTxn();
  }

  public Object removeFromEnvironment(String key) throws NamingException {
    // Returns the removed value, or null if the key was not set.
    return env.remove(key);
  }

  public void rename(String oldName, String newName) throws NamingException {
    rename(parse(oldName), parse(newName));
  }

  /** Both contexts must be of this namespace; a context moved keeps ".." pointing at its parent. */
  public void rename(Name oldName, Name newName) throws NamingException {
    Context c1 = parent(oldName);
    Context c2 = parent(newName);
    // Moving a binding across namespaces is refused; both parents must be contexts of this store.
    if (!(c1 instanceof OjdsServerContext) || !(c2 instanceof OjdsServerContext))
      throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    OjdsServerContext from = (OjdsServerContext) c1;
    OjdsServerContext to = (OjdsServerContext) c2;
    // Both parents need the write right, since one loses a binding and the other gains one.
    from.checkWrite();
    to.checkWrite();
    NamespaceBinding b = db.get_binding(from.node, last(oldName));
    if (b == null)
      throw new NameNotFoundException(NamespaceErrors.msg("NAME_NOT_EXIST", oldName));
    // The new binding points at the same child node with the same binding type, so no object is
    // copied; it is written before the old one is removed.
    db.bind(new NamespaceBinding(to.node, b.child, id(newName), b.binding_type));
    // A context moved to another parent has its ".." binding pointed at the new parent's node;
    // moving a/c to b/c makes c's ".." name b's node instead of a's.
    if (b.isContext() && !from.node.equals(to.node))
      db.rebind(NamespaceBinding.Context(b.child, to.node, ".."));
    // The old binding is removed by its stored id, and all three writes are committed together.
    db.unbind(from.node, b.id);
    db.commitTxn();
  }

  public void unbind(String name) throws NamingException {
    unbind(parse(name));
  }

  /** A name that is not bound is no error. */
  public void unbind(Name name) throws NamingException {
    Context c = parent(name);
    if (!(c instanceof OjdsServerContext)) {
      c.unbind(last(name));
      return;
    }
    OjdsServerContext parent = (OjdsServerContext) c;
    // The write check comes first; the name itself need not be bound.
    parent.checkWrite();
    db.unbind(parent.node, last(name));
    db.commitTxn();
  }

  //
  // DirContext
  //

  public Attributes getAttributes(String name) throws NamingException {
    return getAttributes(parse(name), null);
  }

  public Attributes getAttributes(Name name) throws NamingException {
    return getAttributes(name, null);
  }

  public Attributes getAttributes(String name, String[] ids) throws NamingException {
    return getAttributes(parse(name), ids);
  }

  /** The attributes of the named context or reference; ids, if given, select some of them. */
  public Attributes getAttributes(Name name, String[] ids) throws NamingException {
    // Uses lookupLink, so the read right of the holding context is checked and a stored reference
    // is not dereferenced; a non-stored result must be a DirContext.
    Object o = lookupLink(name);
    if (!(o instanceof OjdsStorable))
      return ((DirContext) o).getAttributes("", ids);
    // All stored attributes of the object's node are read at once.
    OjdsAttributes all = db.get_attributes(((OjdsStorable) o).node());
    if (ids == null)
      return all;
    // Only the requested ids found are kept; ids {"a", "z"} with only "a" stored give one
    // attribute, and unknown ids are skipped without error.
    Hashtable some = new Hashtable();
    for (int i = 0; i < ids.length; i++) {
      Attribute a = all.get(ids[i]);
      if (a != null) some.put(ids[i], a);
    }
    return new OjdsAttributes(some);
  }

  public DirContext getSchema(String name) throws NamingException {
    // Schema reading is not offered by this namespace.
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public DirContext getSchema(Name name) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public DirContext getSchemaClassDefinition(String name) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public DirContext getSchemaClassDefinition(Name name) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  /**
   * Attributes can only be given at bind, rebind or createSubcontext; changing them later is
   * refused.
   */
  public void modifyAttributes(String name, int op, Attributes attrs) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public void modifyAttributes(Name name, int op, Attributes attrs) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  /**
   * Searching by attributes or filter is refused in every form.
   */
  public NamingEnumeration search(String name, Attributes match) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public NamingEnumeration search(Name name, Attributes match) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public NamingEnumeration search(String name, Attributes match, String[] ret)
          throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public NamingEnumeration search(Name name, Attributes match, String[] ret)
          throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public NamingEnumeration search(String name, String filter, SearchControls cons)
          throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public NamingEnumeration search(Name name, String filter, SearchControls cons)
          throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public NamingEnumeration search(String name, String filter, Object[] args,
                                  SearchControls cons) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public NamingEnumeration search(Name name, String filter, Object[] args,
                                  SearchControls cons) throws NamingException {
    throw new OperationNotSupportedException(NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  //
  // OjdsStorable and ProtectedObject
  //

  public NamespaceBinding binding(NUMBER parent, String name) {
    // The binding row that makes this context a child of parent under name; bind, rebind and
    // createSubcontext write it through db.
    return NamespaceBinding.Context(parent, node, name);
  }

  /**
   * getAttributes reads the stored attributes by this number.
   */
  public NUMBER node() {
    return node;
  }

  /**
   * Each rights and owner method passes straight to the helper made for this same node.
   */
  public boolean check_execute_rights() throws PersistentStoreException {
    return rights.check_execute_rights();
  }

  public boolean check_owner() throws PersistentStoreException {
    return rights.check_owner();
  }

  public boolean check_read_rights() throws PersistentStoreException {
    return rights.check_read_rights();
  }

  public boolean check_write_rights() throws PersistentStoreException {
    return rights.check_write_rights();
  }

  public Date getCreationTS() throws NamingException {
    return rights.getCreationTS();
  }

  public Schema[] getExecuteRights() throws NamingException {
    return rights.getExecuteRights();
  }

  public Date getLastModified() throws NamingException {
    return rights.getLastModified();
  }

  public Schema getOwner() throws NamingException {
    return rights.getOwner();
  }

  public Schema[] getReadRights() throws NamingException {
    return rights.getReadRights();
  }

  public Schema[] getWriteRights() throws NamingException {
    return rights.getWriteRights();
  }

  public void setExecuteRights(Schema[] schemas) throws NamingException {
    rights.setExecuteRights(schemas);
  }

  public void setOwner(Schema schema) throws NamingException {
    rights.setOwner(schema);
  }

  public void setReadRights(Schema[] schemas) throws NamingException {
    rights.setReadRights(schemas);
  }

  public void setWriteRights(Schema[] schemas) throws NamingException {
    rights.setWriteRights(schemas);
  }
}
