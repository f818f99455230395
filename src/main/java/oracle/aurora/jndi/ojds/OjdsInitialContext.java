package oracle.aurora.jndi.ojds;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * The JNDI function for Java namespaces 
 */

public class OjdsInitialContext extends InitialDirContext
{
    /**
     * Shares the parser instance of OjdsBasedContext, so names parse the same way in both.
     */
    static final OjdsNameParser PARSER = OjdsBasedContext.PARSER;

    /**
     * InitialDirContext builds its environment from system properties and application resource
     * files.
     */
    public OjdsInitialContext()
    throws NamingException
    {}

    public OjdsInitialContext(Hashtable environment)
    throws NamingException
    {
        super(environment);
    }

    /*
     * Retrieves the default initial context, creating it
     * on first use.
     *
     * @return The default initial context.
     * @exception NamingException if a naming exception occurs 
     *            in getting the default initial context.
     */

    protected Context getDefaultInitCtx() throws NamingException
    {
        // The default context is created once, on first use, by OjdsInitialContextFactory
        // directly. Any Context.INITIAL_CONTEXT_FACTORY setting in myProps is not consulted here.
        if (defaultInitCtx == null)
            defaultInitCtx = new OjdsInitialContextFactory().getInitialContext(myProps);

        return defaultInitCtx;
    }
    
    public Name parse(String name)
    throws NamingException
    {
		// Parsing is local and needs no connection or default context.
		return PARSER.parse(name);
    }

	public static OjdsBasedReferenceFactory getReferenceFactory()
	{
		// A new factory instance is returned on each call.
		return new OjdsReferenceFactory();
	}

}
