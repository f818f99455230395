/*
 * Models an OJDS naming entry as a JNDI Reference that records whether it names a context or a
 * leaf object, and whether it is shared. Subclasses supply the class-name, factory and update
 * operations. Dereferencing hands the reference to NamingManager, and asReference reduces it to a
 * plain Reference.
 */
package oracle.aurora.jndi.ojds;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

public abstract class OjdsBasedReference extends Reference implements ProtectedObject {
  // false => Object (terminal leaf in naming graph)
  // true => Context (non-terminal node in naming graph)
  protected boolean isContext = false;
  // Whether this reference is shared.
  protected boolean shared = false;

  // Returns a plain Reference copy with the same class, factory and addresses.
  public Reference asReference() {
    // The new Reference holds the same RefAddr objects as this one, in the same order.
    Reference ref = new Reference(className, classFactory, classFactoryLocation);
    Enumeration e = addrs.elements();

    while (e.hasMoreElements()) {
	ref.add((RefAddr)e.nextElement());
    }

    return ref;
  }

  protected OjdsBasedReference () {
    // Starts with a null class name and no factory or addresses.
    super(null);
  }

  public Object dereference () throws Exception {
    // Resolves with no name, context or environment, so the factory sees only the reference
    // itself.
    return dereference(null, null, null);
  }

  public Object dereference (Name name, Context context, Hashtable env) throws Exception {
    // NamingManager looks up the object factory this reference names; if none can build the
    // object, the reference itself is returned.
    return NamingManager.getObjectInstance(this, name, context, env);
  }

  public boolean isContext () {
    return isContext;
  }
    
  public boolean isShared () {
    return shared;
  }

  public abstract void setClassName (String name) throws NamingException;
    
  public abstract void setFactoryClassName (String name) throws NamingException;

  public abstract void setFactoryLocation (String location) throws NamingException;

  public void setShared (boolean sh) throws NamingException {
    shared = sh;
  }
  
  public abstract void update () throws NamingException;

}
