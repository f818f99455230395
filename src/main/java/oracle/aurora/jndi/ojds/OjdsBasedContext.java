package oracle.aurora.jndi.ojds;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

// A directory context of the OJDS naming implementation.
public interface OjdsBasedContext extends DirContext, ProtectedObject {

  // Shared name parser instance.
  OjdsNameParser PARSER = new OjdsNameParser();

  // Parses the given string into a Name for this context.
  Name parse(String nameString) throws NamingException;
}
