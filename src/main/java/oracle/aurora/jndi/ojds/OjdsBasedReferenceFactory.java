/*
 * Declares how OJDS references are built from a name plus addresses given in one of several forms:
 * none, a single RefAddr, a Vector or an array. Each form has a twin that takes a trailing
 * boolean, whose meaning is left to implementers.
 */
package oracle.aurora.jndi.ojds;

import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;

// Creates OjdsBasedReference instances.
public interface OjdsBasedReferenceFactory {

  OjdsBasedReference create(String name) throws NamingException;

  OjdsBasedReference create (String name, boolean b) throws NamingException;
  
  /**
   * Same as the name-only form, but also passes the factory class and location strings.
   */
  OjdsBasedReference create (String name, String fClass, String fClassURL) throws NamingException;
    
  OjdsBasedReference create (String name, String fClass, String fClassURL, boolean b) throws NamingException;

  OjdsBasedReference create (String name, RefAddr addr) throws NamingException;

  OjdsBasedReference create (String name, RefAddr addr, boolean b) throws NamingException;

  OjdsBasedReference create (String name, RefAddr addr, String fClass, String fClassURL) throws NamingException;

  OjdsBasedReference create (String name, RefAddr addr, String fClass, String fClassURL, boolean b) throws NamingException;

  OjdsBasedReference create (String name, Vector addrs, String fClass, String fClassURL) throws NamingException;

  OjdsBasedReference create (String name, Vector addrs, String fClass, String fClassURL, boolean b) throws NamingException;

  OjdsBasedReference create (String name, RefAddr[] addrs, String fClass, String fClassURL) throws NamingException;

  OjdsBasedReference create (String name, RefAddr[] addrs, String fClass, String fClassURL, boolean b) throws NamingException;

  /**
   * Builds an OJDS reference from an existing Reference rather than from a name.
   */
  OjdsBasedReference create (Reference r) throws NamingException;

  OjdsBasedReference create (Reference r, boolean b) throws NamingException;

}
