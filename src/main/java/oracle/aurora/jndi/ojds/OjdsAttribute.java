/*
 * Directory attribute whose values live in a Vector that can be filled lazily from the store. When
 * the attribute is built from a node, values stays null until values() first runs. cacheValues
 * then reads a count and that many serialized objects from OjdsStorable.db. addTo and update write
 * the same format, creating or replacing the stored record for the owner's node. Server-side
 * object streams are used when OjdsServerNamespace.inServer is set. add, contains, remove and size
 * cannot throw NamingException, so on a load failure they return false or 0 instead.
 */
package oracle.aurora.jndi.ojds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

import oracle.aurora.rdbms.DbmsObjectInputStream;
import oracle.aurora.rdbms.DbmsObjectOutputStream;
import oracle.sql.NUMBER;

final class OjdsAttribute implements Attribute
{
  static final long serialVersionUID = -1489112912046151120L;

  private transient NUMBER  node;  // NOT serializable
  private String    attrID;
  private Vector    values;

  class ValuesEnumImpl
    implements NamingEnumeration
  {
    Enumeration list = values.elements();

    public void close() throws NamingException {}
    
    public boolean hasMoreElements()
    {
      return list.hasMoreElements();
    }
    
    public Object nextElement()
    {
      return list.nextElement();
    }
    
    public boolean hasMore() throws NamingException
    {
      return hasMoreElements();
    }
    
    public Object next() throws NamingException
    {
      return nextElement();
    }
  }
  
  public OjdsAttribute(String attrID)
  {
    this.attrID = attrID;
    this.values = new Vector();
  }

  public OjdsAttribute(String attrID, Object o)
  {
    this.attrID = attrID;
    this.values = new Vector();
    this.values.addElement(o);
  }

  /**
   * Leaves values null so the first values() call loads them from the store for node.
   */
  OjdsAttribute(String attrID, NUMBER node)
  {
    this.attrID = attrID;
    this.node = node;
  }

  /**
   * Copies the values of another Attribute; if its enumeration throws, copying stops and the
   * values read so far are kept.
   */
  public OjdsAttribute(Attribute attr)
  {
    this.attrID = attr.getID();
    this.values = new Vector();
    try {
      Enumeration vals = attr.getAll();
      while (vals.hasMoreElements())
        this.values.addElement(vals.nextElement());
    }
    catch (NamingException e) {
      // Stop iteration
    }
  }
  
  public void add(int ix, Object attrVal) {}
  
  public boolean add(Object obj)
  {
    try {
      values().addElement(obj);
    }
    catch(NamingException e) {
      return false;
    }
    return true;
  }
  
  void addTo(OjdsStorable obj)
    throws NamingException
  {
    // Takes the owner's node before writing, so this attribute and the stored record refer to the
    // same node.
    node = obj.node();
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream os = objectOutputStream(bytes);
      int count = values().size();
      // The count goes first, then each value; cacheValues reads them back in exactly this order.
      os.writeInt(count);
      Enumeration vals = values.elements();
      while (vals.hasMoreElements())
        os.writeObject(vals.nextElement());
      os.flush();
      
      OjdsStorable.db.create_attribute(node, attrID, bytes.toByteArray());
      os.close();
    }
    catch (IOException e) {
      NamingException ex = new PersistentStoreException
        (NamespaceErrors.msg("IOEXCEPTION_SERIALIZING", e.getMessage()));
      ex.setRootCause(e);
      throw ex;
    }
  }
  
  private void cacheValues()
    throws NamingException
  {
    if (values != null) return;
    values = new Vector();
    // With no node there is no stored record, so the attribute starts with no values.
    if (node == null) return;
    InputStream is = null;
    try {
      is = OjdsStorable.db.get_attribute(node, attrID);
      // A missing record leaves the values empty, not null.
      if (is == null) return;
      ObjectInputStream os = objectInputStream(is);
      int count = os.readInt();
      for (int i=0; i<count; i++) values.addElement(os.readObject());
    }
    catch (IOException e) {
      // Reset to null on failure, so the next values() call retries the load instead of seeing a
      // partial list.
      values = null;
      NamingException ex = new ActivationException
        (NamespaceErrors.msg("IO_EXCEPTION_DESERIALIZING", e.getMessage()));
      ex.setRootCause(e);
      throw ex;
    }
    catch (ClassNotFoundException e) {
      values = null;
      NamingException ex = new ActivationException
        (NamespaceErrors.msg("CLASS_NOT_FOUND_DESERIALIZING", e.getMessage()));
      ex.setRootCause(e);
      throw ex;
    }
    finally {
      // Runs on every exit from the try, including the return when no record was found.
      OjdsStorable.db.close(is);
    }
    // Reached only after a full load; the node is then dropped and values holds the only copy.
    node = null;    // free up copy of object-id
  }
  
  public void clear()
  {
    values = new Vector();
  }

  public Object clone()
  {
    try {
      // Attribute extends Cloneable, so Object.clone gives a shallow copy that shares the values
      // Vector with this attribute.
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      // unreachable
      return null;
    }
  }
  
  public void close() throws NamingException {}
  
  public boolean contains(Object obj)
  {
    try {
      return values().contains(obj);
    }
    catch(NamingException e) {
      return false;
    }
  }

  public static Attribute from(Attribute attr)
  {
    // Returns the argument itself when it is already an OjdsAttribute; otherwise it copies the
    // values.
    if (attr instanceof OjdsAttribute) 
      return attr;
    else 
      return new OjdsAttribute(attr);
  }

  public Object get()
    throws NamingException
  {
    try {
      // An empty attribute returns null instead of throwing.
      return values().firstElement();
    }
    catch (NoSuchElementException e) {
      return null;
    }
  }

  public Object get(int ix)
    throws NamingException
  {
    try {
      // Vector.get throws ArrayIndexOutOfBoundsException for a bad index. It is wrapped in a
      // NamingException with the original as root cause.
      return values().get(ix);
    }
    catch (ArrayIndexOutOfBoundsException aioob) {
      NamingException ne = new NamingException();
      ne.setRootCause(aioob);
      throw ne;
    }
  }

  public NamingEnumeration getAll()
    throws NamingException
  {
    // Loads values first, because the ValuesEnumImpl field initializer reads the values field
    // directly and would fail on null.
    values();
    return new ValuesEnumImpl();
  }
  
  public DirContext getAttributeDefinition() throws NamingException
  {
    throw new OperationNotSupportedException
      (NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }

  public DirContext getAttributeSyntaxDefinition() throws NamingException
  {
    throw new OperationNotSupportedException
      (NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
  }
  
  public String getID()
  {
    return attrID;
  }
  
  public boolean isOrdered()
  {
    return false;
  }
  
  private ObjectInputStream objectInputStream(InputStream is)
    throws IOException
  {
    // Picks the stream class by where the code runs; objectOutputStream makes the same choice, so
    // writer and reader match.
    if (OjdsServerNamespace.inServer)
      return new DbmsObjectInputStream(is);
    else
      return new ObjectInputStream(is);
  }

  private ObjectOutputStream objectOutputStream(OutputStream os)
    throws IOException
  {
    if (OjdsServerNamespace.inServer)
      return new DbmsObjectOutputStream(os);
    else
      return new ObjectOutputStream(os);
  }
  
  public Object remove(int ix)
  {
    return null;
  }
  
  public boolean remove(Object obj)
  {
    try {
      return values().removeElement(obj);
    }
    catch(NamingException e) {
      return false;
    }
  }
  
  public Object set(int ix, Object attrVal)
  {
    return null;
  }
  
  public int size()
  {
    try {
      return values().size();
    }
    catch(NamingException e) {
      return 0;
    }
  }
  
  /**
   * Unlike addTo, this serializes before taking the node and replaces the existing record through
   * update_attribute.
   */
  void update(OjdsStorable obj)
    throws NamingException
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream os = objectOutputStream(bytes);
      int count = values().size();
      os.writeInt(count);
      Enumeration vals = values.elements();
      while (vals.hasMoreElements())
        os.writeObject(vals.nextElement());
      os.flush();

      node = obj.node();
      OjdsStorable.db.update_attribute(node, attrID, bytes.toByteArray());
    }
    catch (IOException e) {
      NamingException ex = new PersistentStoreException
        (NamespaceErrors.msg("IOEXCEPTION_SERIALIZING", e.getMessage()));
      ex.setRootCause(e);
      throw ex;
    }
  }

  /**
   * Every value accessor goes through here, so a lazily built attribute is loaded on first use. A
   * load failure propagates as NamingException and leaves values null.
   */
  Vector values()
    throws NamingException
  {
    if (values == null) cacheValues();
    return values;
  }
}
