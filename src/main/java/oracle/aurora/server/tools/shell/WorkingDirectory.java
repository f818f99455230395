/*
 * Describes a naming context that also tracks a current directory. It can change that directory,
 * resolve relative, absolute and "~" names against it, and give access to the initial context, the
 * current directory's context, and name-splitting helpers.
 */
package oracle.aurora.server.tools.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

import oracle.aurora.jndi.ojds.OjdsNameParser;

public interface WorkingDirectory extends Context {
    OjdsNameParser PARSER = new OjdsNameParser();

    void cd(String directory) throws NamingException;

    void cd (Name name) throws NamingException;

    Context ic();

    Name parse (String name) throws NamingException;

    Name lead (Name name);

    Name last (Name name);

    Name rootName() throws NamingException;

    Name home() throws NamingException;

    Name transform (Name name) throws NamingException;

    Name transform (Name source, Name transform) throws NamingException;

    Context lookupParent (Name transform) throws NamingException;

    Name wd_name();

    Context wd();
}
