package oracle.aurora.jndi.ojds;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names of the OJDS namespace, the same on client and server: components are separated
 * by '/', and a leading empty component (a name starting with '/') marks an absolute name.
 * "/" is the root, and "ojds://drv:host:port:sid/x" gives "ojds:", "", "drv:host:port:sid", "x".
 */
public class OjdsNameParser implements NameParser
{
  public OjdsNameParser()
  {
  }

  public Name parse(String name)
    throws NamingException
  {
    // CompositeName splits at '/' and keeps empty components: "a/" gives "a" and "", which the
    // contexts read as the context itself.
    return new CompositeName(name);
  }
}
