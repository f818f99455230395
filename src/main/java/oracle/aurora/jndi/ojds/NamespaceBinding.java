/*
 * One row of the namespace: a binding named id from a parent node to a child node, tagged with one
 * of four type codes. lookup turns the row into the object a caller receives: a server context for
 * a context, or an OjdsReference for a reference or link. binding() turns it into a BindingDigest
 * for listings, where only context rows report javax.naming.Context as their class.
 */
package oracle.aurora.jndi.ojds;

import java.util.Hashtable;

import javax.naming.NamingException;

import oracle.sql.NUMBER;

final class NamespaceBinding
{
  /**
   * parent and child are node ids; child is the node that lookup opens.
   */
  NUMBER    parent, child;
  String    id;
  NUMBER    binding_type;

  // Define the distinguished binding types
  public final static NUMBER  OBJECT_TYPE       = new NUMBER(0);
  public final static NUMBER  CONTEXT_TYPE      = new NUMBER(1);
  public final static NUMBER  REFERENCE_TYPE    = new NUMBER(2);
  public final static NUMBER  LINK_TYPE         = new NUMBER(3);

  NamespaceBinding( NUMBER p, NUMBER c, String id_, NUMBER type )
  {
    parent  = p;
    child   = c;
    id      = id_;
    binding_type = type;
  }

  BindingDigest binding()
  {
    // The digest is always marked relative, and flagged as a link only for LINK_TYPE.
    return new BindingDigest( fullName(), className(), true, binding_type.equals(LINK_TYPE) );
  }

  public String className()
  {
    return binding_type.equals(CONTEXT_TYPE)
      ? "javax.naming.Context"
      : "java.lang.Object";
  }
    
  static NamespaceBinding Context( NUMBER p, NUMBER c, String id )
  {
    return new NamespaceBinding( p, c, id, CONTEXT_TYPE );
  }

  public String fullName()
  {
    return id;
  }
  
  boolean isContext()
  {
    return binding_type.equals(CONTEXT_TYPE);
  }
  
  static NamespaceBinding Link( NUMBER p, NUMBER c, String id )
  {
    return new NamespaceBinding( p, c, id, LINK_TYPE );
  }
  
  Object lookup(Hashtable env)
    throws NamingException
  {
    if (binding_type.equals(CONTEXT_TYPE))
      return new OjdsServerContext( child, env );

    if (binding_type.equals(REFERENCE_TYPE))
      return new OjdsReference( child );

    if (binding_type.equals(LINK_TYPE))
      return new OjdsReference( child );
    
    // Any other type, including OBJECT_TYPE, gives a plain new Object rather than a stored value.
    return new Object();
  }
  
  static NamespaceBinding Reference( NUMBER p, NUMBER c, String id )
  {
    return new NamespaceBinding( p, c, id, REFERENCE_TYPE );
  }
  
  public String toString()
  {
    String type = null;

    // An unknown code prints as INVALID instead of throwing.
    if (binding_type.equals(CONTEXT_TYPE))
      type = "Context";
    else if (binding_type.equals(REFERENCE_TYPE))
      type = "Reference";
    else if (binding_type.equals(LINK_TYPE))
      type = "Link";
    else if (binding_type.equals(OBJECT_TYPE))
      type = "Object";
    else
      type = "INVALID";

    return "Entry <" + type + ">: " + parent + " : " + child + " : " + id;
  }

}
