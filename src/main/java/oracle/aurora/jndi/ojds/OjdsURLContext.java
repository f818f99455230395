/*
 * Runs directory operations on names whose first three components pick a database connection and
 * whose remaining components name the entry. Each operation first rejects a name shorter than
 * three components with a CON_INV NamingException. It then obtains a connection for the
 * three-component prefix, using the principal and credentials from the environment, and installs
 * it with setConnection. Only after that does it hand the rest of the name to the inherited
 * operation, so the inherited code runs against the connection picked by this name.
 */
package oracle.aurora.jndi.ojds;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/*
* This class is a *thin* layer around OJDSClientContext. By extending 
* this class every method gets the thin layer for free, automatically. 
*/
public class OjdsURLContext extends OjdsClientContext {
	
	static final long serialVersionUID = 8244583102810056984L;

	//Client context can be created only by the factory.
	OjdsURLContext(Hashtable environment) throws NamingException {
		
		super(1L, environment);
	}
	
	public void bind(Name nm, Object o, Attributes attrs) throws NamingException {
		// A two-component name fails here, while a five-component name sends its first three
		// components to getConnection and its last two to the superclass.
		if (nm.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", nm));

		// The connection must be set before the superclass call; swapping these two lines would
		// run the bind on whatever connection was installed earlier.
		getConnection(nm.getPrefix(3));
		super.bind(nm.getSuffix(3), o,attrs);
	}
	
	public DirContext createSubcontext(Name nm, Attributes attrs) throws NamingException {
		if (nm.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", nm));

		getConnection(nm.getPrefix(3));		
		return super.createSubcontext(nm.getSuffix(3), attrs);
	}
	
	public void destroySubcontext(Name nm) throws NamingException {
		if (nm.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", nm));

		getConnection(nm.getPrefix(3));		
		super.destroySubcontext(nm.getSuffix(3));
	}
	
	public NamingEnumeration list(Name nm) throws NamingException {
		if (nm.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", nm));

		getConnection(nm.getPrefix(3));		
		return super.list(nm.getSuffix(3));
	}
	
	public Object lookupLink(Name nm) throws NamingException {
		if (nm.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", nm));

		getConnection(nm.getPrefix(3));
		return super.lookupLink(nm.getSuffix(3));
	}

	public void rebind(Name nm, Object o, Attributes attrs) throws NamingException {
		if (nm.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", nm));

		getConnection(nm.getPrefix(3));		
		super.rebind(nm.getSuffix(3), o, attrs);
	}

	/**
	 * Only the old name is checked and picks the connection, and both names are resolved through
	 * that one connection.
	 */
	public void rename(Name oldName, Name newName) throws NamingException {
		if (oldName.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", oldName));

		getConnection(oldName.getPrefix(3));	
		Name tnm;
		// A new name given as an ojds: URL is made relative by
		// stripping its URL part; any other name is used as is.
		if (newName.getPrefix(1).toString().startsWith("ojds:")) {
			tnm = newName.getSuffix(3);
		} else {
			tnm = newName;
		}
		super.rename(oldName.getSuffix(3), tnm);
	}

	public void unbind(Name nm) throws NamingException {
		if (nm.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", nm));

		getConnection(nm.getPrefix(3));
		super.unbind(nm.getSuffix(3));
	}
	
	public Attributes getAttributes(Name nm, String[] attrIds) throws NamingException {
		if (nm.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", nm));

		getConnection(nm.getPrefix(3));	
		return super.getAttributes(nm.getSuffix(3), attrIds);
	}
	
	public NamingEnumeration listBindings(Name contextName)
	    throws NamingException {
		if (contextName.size() < 3) 
			throw new NamingException(NamespaceErrors.msg("CON_INV", contextName));

		getConnection(contextName.getPrefix(3));		
		return super.listBindings(contextName.getSuffix(3));
	}
	
	/**
	 * Connects to the target named by the three leading components, using the SECURITY_PRINCIPAL
	 * and SECURITY_CREDENTIALS entries of this context's environment.
	 */
	private void getConnection(Name name) throws NamingException {
		Connection conn = null;
		String user = (String) getEnv(Context.SECURITY_PRINCIPAL);
		String pw = (String) getEnv(Context.SECURITY_CREDENTIALS);
		// Both entries must be present; if either is null, a CommunicationException with the
		// CON_CRED message is thrown and setConnection is not called.
		if (pw != null && user != null) {
			conn =  new OjdsURL(name).getConnection(user, pw);
		} else {
			NamingException ne =
				new CommunicationException(NamespaceErrors.msg("CON_CRED"));
			throw ne;
		}
		setConnection(conn);
	}
}
