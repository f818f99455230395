/*
 * Creates new persistent references for the JNDI layer, each committed before it is returned.
 * Every overload ends in either the Vector form or the Reference form, and both construct an
 * OjdsReference, which allocates a node and writes its fields, then call commitTxn. Defaults fill
 * the shorter forms: isContext false, factory and location null, and an empty address list. Array
 * forms drop null entries before building the vector.
 */
package oracle.aurora.jndi.ojds;

import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;

final class OjdsReferenceFactory implements OjdsBasedReferenceFactory {

  public OjdsReferenceFactory() {
  }

  public OjdsBasedReference create(String className)
          throws NamingException {
    // Defaults to a non-context reference with no addresses, factory or location.
    return create(className, false);
  }

  public OjdsBasedReference create(String className,
                                   RefAddr[] address,
                                   String factory,
                                   String factoryLocation)
          throws NamingException {
    return create(className, address, factory, factoryLocation, false);
  }


  public OjdsBasedReference create(String className,
                                   RefAddr[] addresses,
                                   String factory,
                                   String factoryLocation,
                                   boolean isContext)
          throws NamingException {
// a null array and null entries are skipped
    final Vector<RefAddr> v = new Vector<RefAddr>();
    if (addresses != null)
      for (int i = 0; i < addresses.length; i++)
        if (addresses[i] != null)
          v.addElement(addresses[i]);
    // For example {a, null, b} is stored as the two addresses a and b.
    return create(className, v, factory, factoryLocation, isContext);
  }

  public OjdsBasedReference create(String className,
                                   String factory,
                                   String factoryLocation)
          throws NamingException {
    // The cast selects the array overload; a bare null would match the array, Vector and
    // single-RefAddr overloads and fail to compile as ambiguous.
    return create(className, (RefAddr[]) null, factory, factoryLocation);
  }

  public OjdsBasedReference create(String className,
                                   String factory,
                                   String factoryLocation,
                                   boolean isContext)
          throws NamingException {
    return create(className, (RefAddr[]) null, factory, factoryLocation,
      isContext);
  }

  public OjdsBasedReference create(String className,
                                   Vector addresses,
                                   String factory,
                                   String factoryLocation)
          throws NamingException {
    // The raw Vector goes to the constructor unchecked, so unlike the array forms its null
    // elements are not filtered.
    return create(className, addresses, factory, factoryLocation, false);
  }

  public OjdsBasedReference create(String className,
                                   Vector addresses,
                                   String factory,
                                   String factoryLocation,
                                   boolean isContext)
          throws NamingException {
    OjdsReference ref = new OjdsReference(className, addresses, factory,
      factoryLocation, isContext);
    // The constructor has already written the node; this commit makes the new reference durable as
    // one step.
    ref.commitTxn();    // transactional semantics
    return ref;
  }

  public OjdsBasedReference create(String className,
                                   RefAddr address)
          throws NamingException {
    return create(className, address, false);
  }


  public OjdsBasedReference create(String className,
                                   RefAddr address,
                                   String factory,
                                   String factoryLocation)
          throws NamingException {
    return create(className, address, factory, factoryLocation, false);
  }

  public OjdsBasedReference create(String className,
                                   RefAddr address,
                                   String factory,
                                   String factoryLocation,
                                   boolean isContext)
          throws NamingException {
    RefAddr[] addrs = new RefAddr[1];
    // A null address gives a one-element array holding null, which the array overload filters, so
    // the reference ends with no addresses.
    addrs[0] = address;
    return create(className, addrs, factory, factoryLocation, isContext);
  }

  public OjdsBasedReference create(String className,
                                   RefAddr address,
                                   boolean isContext)
          throws NamingException {
    // Single address with no factory or location.
    return create(className,
      new RefAddr[]{address}, null, null, isContext);
  }

  public OjdsBasedReference create(String className,
                                   boolean isContext)
          throws NamingException {
    // Both casts are needed to select the array overload over the other four-argument forms.
    return create(className, (RefAddr[]) null,
      (String) null, (String) null, isContext);
  }

  public OjdsBasedReference create(Reference r)
          throws NamingException {
    return create(r, false);
  }

  public OjdsBasedReference create(Reference r, boolean isContext)
          throws NamingException {
    // Copies the given Reference's content into a new node and commits it.
    OjdsReference ref = new OjdsReference(r, isContext);
    ref.commitTxn();
    return ref;
  }

}
