package oracle.aurora.jndi.ojds;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

// The basic Directory Attributes used by the Oracle JNDI impl.
final class OjdsAttributes implements Attributes {

  /**
   * Fixed serialization ID; keep it unchanged so serialized instances stay compatible.
   */
  static final long serialVersionUID = 2888783807281123447L;

  /**
   * Keyed by attribute ID with no case folding, matching isCaseIgnored returning false.
   */
  private Hashtable attributes = new Hashtable();

  // Enumerates the attribute IDs held by the enclosing instance.
  class IDEnumImpl implements NamingEnumeration {

    Enumeration list;

    IDEnumImpl () {
      // The Hashtable key enumeration is live, so changes to the table during iteration can show
      // up or be missed.
      list = attributes.keys();
    }

    public void close() throws NamingException { 
      // No side effects => this is a NOP.
    }
    public boolean hasMoreElements () {
      return list.hasMoreElements();
    }
    public Object nextElement () {
      return list.nextElement();
    }

    // NamingEnumeration methods, delegating to the Enumeration ones
    public boolean hasMore () throws NamingException {
      return hasMoreElements();
    }
    public Object next () throws NamingException {
      return nextElement();
    }

  }

  // Enumerates the attributes held by the enclosing instance.
  class AttrEnumImpl implements NamingEnumeration {

    Enumeration list;

    AttrEnumImpl () {
      list = attributes.elements();
    }

    public void close() throws NamingException { 
      // No side effects => this is a NOP.
    }
    public boolean hasMoreElements () {
      return list.hasMoreElements();
    }
    public Object nextElement () {
      return list.nextElement();
    }

    // NamingEnumeration methods, delegating to the Enumeration ones
    public boolean hasMore () throws NamingException {
      return hasMoreElements();
    }
    public Object next () throws NamingException {
      return nextElement();
    }

  }

  /**
   * The given table is used as is rather than copied, so later changes through either reference
   * are shared.
   */
  OjdsAttributes (Hashtable attributes) {
    this.attributes = attributes;
  }

  // Note that 'attrs' cannot be null.
  OjdsAttributes (Attributes attrs) {
    attributes = new Hashtable();

    Enumeration e = attrs.getAll();

    while (e.hasMoreElements()) {
      Attribute attribute = (Attribute)e.nextElement();
      // Each incoming attribute is wrapped as an OjdsAttribute; addTo and update cast every value
      // to that type.
      attributes.put(attribute.getID(), new OjdsAttribute(attribute));
    }
  }

  /**
   * Pushes every held attribute into the storable object, in no set order.
   */
  void addTo(OjdsStorable obj) throws NamingException {

    Enumeration e = attributes.elements();

    while (e.hasMoreElements()) {
      OjdsAttribute attr = (OjdsAttribute)e.nextElement();
      attr.addTo(obj);
    }
  }

  public Object clone() {
    // Returns null rather than a copy, so callers of clone get no object back.
    return null;
  }
  // 
  // Wrapper/Delegation methods
  //

  public void close() throws NamingException { 
    // No side effects => this is a NOP.
  }

  public Attribute get (String id) {
    // Returns null when no attribute has this exact ID.
    return (Attribute)attributes.get(id);
  }

  public NamingEnumeration getAll() {
    return new AttrEnumImpl();
  }

  public NamingEnumeration getIDs() {
    return new IDEnumImpl();
  }

  public boolean isCaseIgnored() {
    return false;
  }

  public Attribute put(String attrID, Object attr) {
    // The previous value is read first so it can be returned after being replaced; null if the ID
    // was absent.
    Object prev = attributes.get(attrID);
    attributes.put(attrID, new OjdsAttribute(attrID, attr));
    return (Attribute)prev;
  }

  public Attribute put(Attribute attr) {

    String attrID = attr.getID();
    Object prev = attributes.get(attrID);

    // Stored under the attribute's own ID, replacing any earlier entry with that ID.
    attributes.put(attrID, OjdsAttribute.from(attr));

    return (Attribute)prev;
  }

  public Attribute remove(String attrID) {
    // Returns the removed attribute, or null if none was held; removing an absent ID changes
    // nothing.
    Object prev = attributes.get(attrID);
    attributes.remove(attrID);
    return (Attribute)prev;
  }

  public int size() {
    return attributes.size();
  }

  /**
   * Applies each held attribute's update to the storable object.
   */
  void update(OjdsStorable obj) throws NamingException {

    Enumeration e = attributes.elements();

    while (e.hasMoreElements()) {
      OjdsAttribute attr = (OjdsAttribute)e.nextElement();
      attr.update(obj);
    }
  }
}
