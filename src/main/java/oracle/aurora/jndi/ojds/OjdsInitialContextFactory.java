package oracle.aurora.jndi.ojds;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import oracle.sql.NUMBER;

/**
 * Class OjdsInitialContextFactory is a factory for
 * OjdsServerContext or OjdsClientContext, depending
 * on whether the client is running inside or outside
 * the Oracle server.
 */

public class OjdsInitialContextFactory implements InitialContextFactory
{
	/**
	 * Node 1 is the root directory. The client branch below uses the same id as a long.
	 */
	private final static NUMBER ROOT_CONTEXT = new NUMBER(1);

    /*
     * Creates the root context for the given environment.
     *
     * @param env the environment; the URL package prefixes are set in it.
     *
     * @return a server context inside the Oracle server, a client
     * context otherwise.
     *
     */
	
	public Context getInitialContext(Hashtable env)
    throws NamingException
	{
		// Only the presence of the property matters, not its value.
		String ins = System.getProperty("oracle.jserver.version");

		// This writes into the caller's table, and the created context keeps that same table as
		// its environment.
		env.put(Context.URL_PKG_PREFIXES, "oracle.aurora.jndi");

		// A non-null property means this code runs inside the server VM, so the server context is
		// used directly instead of a JDBC client context.
		if (ins != null)
        return new OjdsServerContext(ROOT_CONTEXT, env);

		else
        return new OjdsClientContext(1, env);
	}

}
