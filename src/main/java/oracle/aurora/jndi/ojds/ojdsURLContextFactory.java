/*
 * Builds contexts for the ojds URL scheme from the info it is given. Null info yields a new
 * OjdsURLContext. A String is looked up through a temporary context, which is then closed. A
 * String array is tried in order, and the first successful lookup is returned. Any other type of
 * info yields null.
 */
package oracle.aurora.jndi.ojds;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class ojdsURLContextFactory implements ObjectFactory {

	public Object getObjectInstance(Object urlinfo, Name name, 
		Context nameCtx, Hashtable env) 
	throws Exception {
		if (urlinfo == null)
			return new OjdsURLContext(env);
		else if (urlinfo instanceof String) {
			OjdsURLContext dirCtx = new OjdsURLContext(env);
			try {
				return dirCtx.lookup((String)urlinfo);
			} finally {
				dirCtx.close();
			}
		} else if (urlinfo instanceof String[]) {
			OjdsURLContext dirCtx = new OjdsURLContext(env);
			String[] urls = (String[])urlinfo;
			try {
				NamingException ne = null;
				 for (int i = 0; i < urls.length; i++) {
					try {
						return dirCtx.lookup(urls[i]);
					} catch (NamingException e) {
						ne = e;
					}
				}
				// Reached only when every lookup failed; the exception from the last URL tried is
				// rethrown.
				throw ne; // No URL succeeded
			} finally {
				// The temporary context is closed whether a lookup returned or threw.
				dirCtx.close();
			}
		} else        
			return null;

	}
}
