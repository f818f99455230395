package oracle.aurora.jndi.ojds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.spi.NamingManager;

import oracle.jdbc.OracleConnection;
import oracle.sql.NUMBER;

/**
 * Class OjdsClientContext is the client-side implementation of the
 * naming context. It forwards its operations as serialized commands
 * over a JDBC connection to the server-side namespace.
 * 
 * @see javax.naming.directory.DirContext
 */
public class OjdsClientContext implements DirContext, Serializable
{
	// serial version
	static final long serialVersionUID = 6049820660618011222L;

	// The static CHUNK_SIZE variable defines the maximum number
	// of octets read or written during one single call to the
	// namespace read or write procedures.
	private static int CHUNK_SIZE = 4000;

	/**
	 * OjdsNameParser is a public class to provide a namespace
	 * specific name parser that will remain valid across client
	 * and server.
	 */
	public final static NameParser parser = new OjdsNameParser();
	
	// The transient connection variable refers to the JDBC connection
	// to the Server VM, which is implied by the OjdsClientContext.
	private transient Connection connection = null;

	// The env object contains the environment of the context.
	private Hashtable env;
	
	// This node identifies the namespace 'directory', that is implied
	// by the Java Naming Context. The node will be eventually passed
	// to the correct server-side Context.

	long node;

	/**
	 * OjdsClientContext constructor. Construct and initializes an
	 * <code>OjdsClientContext</code> based on a node argument.
	 * An empty hashtable will be used as default environment in
	 * this case.
	 *
	 * @param node The node argument identifies the directory implied
	 * by the client context. 
	 *
	 * @exception NamingException throw
	 */
	OjdsClientContext(long node) throws NamingException
	{
		// Only this constructor starts from a fresh, empty environment. Without provider URL and
		// credentials, the first command sent fails in initialize_connection.
		this.node = node;
		env = new Hashtable();
	}

	/**
	 * OjdsClientContext constructor. Construct and initializes an
	 * <code>OjdsClientContext</code> based on a node argument and
	 * an environment.
	 *
	 * @param node The node argument identifies the directory implied
	 * by the client context. 
	 *
	 * @param environment Environment to use.
	 *
	 * @exception NamingException throw
	 */
	OjdsClientContext(long node, Hashtable environment) throws NamingException
	{
		this.node = node;
		// The table is kept by reference, not copied. Later changes made by the caller, by
		// addToEnvironment or by contexts sharing it all show up here.
		env = environment;
	}
	
	/**
	 * initialize_connection establishes a JDBC connection to the Server VM.
	 * The necessary connection parameters will be taken from the environment
	 * of the OjdsClientContext. The <code>initialize_connection</code> method
	 * depends on the jdbc connection URL validity. See the
	 * <code>OjdsURL.getConnection()</code>method for details.
	 *
	 * @exception NamingException throw
	 *
	 * @see OjdsURL#getConnection
	 *
	 */

	void initialize_connection() throws NamingException
	{
		// These casts assume String values. A value of any other type fails here with a
		// ClassCastException rather than a NamingException.
		String prov_url = (String)env.get(Context.PROVIDER_URL);
		String user = (String)env.get(Context.SECURITY_PRINCIPAL);
		String pw = (String)env.get(Context.SECURITY_CREDENTIALS);

		// The provider URL is checked before the credentials, so a missing URL is reported as
		// CON_MIS even when the credentials are also missing.
		if ((prov_url) == null)
      {
			NamingException ne 
        = new CommunicationException(NamespaceErrors.msg("CON_MIS"));
			throw ne;
      }

		// Both principal and credentials must be present. If either is null, no connection attempt
		// is made and CON_CRED is thrown.
		if ((user != null) && (pw != null))
      {
			try
         {
				// The field is only assigned when getConnection returns. On failure it stays null,
				// so the next send tries again.
				connection = new OjdsURL(prov_url).getConnection(user, pw);
         }
         catch (NamingException nme)
         {
            // The naming error from the URL or driver is wrapped as a CommunicationException, with
            // the original kept as its cause.
            NamingException ex
              = new CommunicationException(NamespaceErrors.msg("SQL_EXCEPTION", nme.getMessage()));
            ex.initCause(nme);
            throw ex;
         }
			catch(java.lang.NumberFormatException nfe)
         {
            // A NumberFormatException raised while parsing the URL or opening the connection is
            // reported as an invalid provider URL.
            throw new CommunicationException(NamespaceErrors.msg("CON_INV", prov_url));
         }
      }
		else
      {
			NamingException ne 
        = new CommunicationException(NamespaceErrors.msg("CON_CRED"));
			throw ne;
      }
	}

	/**
	 * initialize session debug connects the session to a JDWP debugger,
	 * provided <code>"oracle.aurora.jndi.ojds.debughost"</code>
	 * is set in the environment.
	 */

	void initialize_session_debug()
	{
		String debug_host;	// the debugger host name
		String debug_port;	// the debugger port
		PreparedStatement dps;	// the prepared statement
		int port = -1;
		Statement discon;

		// Debug setup is optional. A missing connection, a ping result of -1, or no debughost
		// entry makes this return without any change.
		try {
			// if no connection return
			if(connection == null || ((OracleConnection)connection).pingDatabase()
			== -1)
				return;

			// if no debughost return
			debug_host
			= (String)env.get("oracle.aurora.jndi.ojds.debughost");
			if (debug_host == null)
				return;

			// if no port, get default
			debug_port
			= (String)env.get("oracle.aurora.jndi.ojds.debugport");

			// A missing or non-numeric debugport falls back to port 5555.
			if (debug_port != null)
			{
				try
				{
					port = Integer.parseInt(debug_port);
				}
				catch(NumberFormatException nfe)
				{
					port = 5555;
				}
			}
			else
				port = 5555;

			dps = connection.prepareStatement("begin dbms_debug_jdwp.connect_tcp(:1," + 
								     " :2); end;");
			// Any debugger attachment the session already has is dropped before connecting to the
			// configured host and port.
			discon = connection.createStatement();
			discon.execute("begin dbms_debug_jdwp.disconnect; end;");
			dps.setString(1, debug_host);
			dps.setInt(2, port);
			dps.execute();
			discon.close();
			dps.close();
		} catch (SQLException sqe) 
		{
			// SQL errors only print a message. A failure to attach the debugger never stops the
			// naming command that triggered it.
			System.out.println("Could not initialize session debugging: " + sqe.getMessage());
		}
		
	}

	/**
	 * Get the value of an environment variable.
	 *
	 * @param key the name of the environment variable.
	 *
	 * @return the environment value, or <code>null</code> if not defined.
	 *
	 */

	Object getEnv(String key)
	{
		return env.get(key);
	}

	/**
	 * Add a new environment property to the environment table,
	 * replacing any existing value.
	 *
	 * @param key the name of the environment property.
	 *
	 * @param value the value of the environment property.
	 *
	 * @exception NamingException throw
	 */

	public Object addToEnvironment(String key, Object value)
    throws NamingException
	{
		// Because the table may be shared with contexts handed out by listBindings or
		// returnedResult, the change is visible to them too.
		return env.put(key, value);
	}

	/**
	 * Bind a name to an object. All intermediate contexts and the target
	 * context (that named by all but terminal atomic component of the name)
	 * must already exist.
	 *
	 * @param name the name provided as String instance.
	 *
	 * @param obj object to be bound; possibly <code>null</code>.
	 *
	 * @exception NamingException throw
	 */

	public void bind(String name, Object obj) throws NamingException
	{
		bind (parse(name), obj, (Attributes)null);
	}

	/**
	 * Bind a name to an object. All intermediate contexts and the target
	 * context (that named by all but terminal atomic component of the name)
	 * must already exist.
	 *
	 * @param name the name provided as String instance.
	 *
	 * @param obj object to be bound; possibly <code>null</code>.
	 *	
	 * @param  attr the non-null set of attributes to be associated
	 * with the named object.
	 * 
	 * @exception NamingException throw
	 */

	public void bind(String name, Object obj, Attributes attr) 
    throws NamingException
	{
		bind(parse(name), obj, attr);
	}
	
	/**
	 * Bind a name to an object. All intermediate contexts and the target
	 * context (that named by all but terminal atomic component of the name)
	 * must already exist.
	 *
	 * @param name the name must be a non-empty Name instance 
	 * (no implementation of composite name is available)
	 *
	 * @param obj object to be bound; possibly <code>null</code>.
	 * If the object is associated with additional attributes,
	 * then the <code>Object</code> implementation must be Serializable.
	 * 
	 * @exception NamingException throw
	 */

	public void bind(Name name, Object obj) throws NamingException
	{
		bind (name, obj, (Attributes)null);
	}

	/**
	 * Bind a name to an object. All intermediate contexts and the target
	 * context (that named by all but terminal atomic component of the name)
	 * must already exist.
	 *
	 * @param name the name must be a non-empty Name instance 
	 * (no implementation of composite name is available)
	 *
	 * @param obj object to be bound; possibly <code>null</code>.
	 * If the object is associated with additional attributes,
	 * then the <code>Object</code> implementation must be Serializable.
	 *
	 * @param attr the non-null set of attributes to be associated
	 * with the named object.
	 * 
	 * @exception NamingException throw
	 */

	public void bind(Name name, Object obj, Attributes attr) 
    throws NamingException
	{
		// bind the object (still as reference)
		Reference ref=null;

		try
		{
			// The object must be Serializable or null. Any other object fails this cast with a
			// ClassCastException before anything is sent.
			ref = SerializedObjectFactory.createReference((Serializable) obj);
		}
		catch (java.io.IOException ioe)
		{
			NamingException ne = new NamingException(ioe.getMessage());
			ne.setRootCause(ioe);
			throw ne;
		}

        // A false result means the server stored an exception instead of a result, so that
        // exception is read back and thrown here.
        if (!send(Command.BIND(this, name, ref, attr)))
            throw returnedException ();
	}

	/**
	 * Closes this context. This implementation does nothing.
	 * 
	 * @exception NamingException throw
	 */

	public void close() throws NamingException
	{
		// noop
	}
	
	/**
	 * Close and release SQL statement.
	 */

	static void close(Statement s)
	{
        // Null statements are allowed so callers can close from a finally block without checking.
        if (s == null)
			return;

        try {
			// Close errors are ignored so they cannot hide the exception that is already
			// propagating.
			s.close();
        }
        catch (SQLException e) {}
	}

	/**
	 * Composes the name of this context with a name relative to this context.
	 *
	 * @param string1 a name in this context, relative to this context.
	 *
	 * @param string2 the name of this context relative to the root
	 * of the namespace; it will not be modified.
	 *
	 * @exception NamingException throw
	 *
	 * @return the composition of <code>string1</code> and <code>string2</code>
	 * as <code>String</code>.
	 */
	
	public String composeName(String string1, String string2)
    throws NamingException
	{
		// Both strings are parsed as CompositeName, not with this namespace's parser.
		Name name = composeName(new CompositeName(string1),
                            new CompositeName(string2));
		return name.toString();
	}

	/**
	 * Composes the name of this context with a name relative to this context.
	 *
	 * @param name1 a name in this context, relative to this context.
	 *
	 * @param name2 the name of this context relative to the root
	 * of the namespace; it will not be modified.
	 *
	 * @exception NamingException throw
	 *
	 * @return the composition of <code>name1</code> and <code>name2</code>
	 * as <code>Name</code> object.
	 */
	
	public Name composeName(Name name1, Name name2) throws NamingException
	{
		// name2 is cloned so the caller's Name stays unchanged. The result is name2 followed by
		// name1; for example, name2 "a/b" and name1 "c" give "a/b/c".
		Name name3 = (Name)name2.clone();
		name3.addAll(name1);
		return name3;
	}
	
	/**
	 * Create a new subcontext with the given name.
	 *
	 * @param name the name of the new subcontext.
	 * 
	 * @return the newly created context.
	 * 
	 * @exception NamingException throw
	 */

	public DirContext createSubcontext(String name) throws NamingException
	{
		return createSubcontext(parse(name),(Attributes)null);
	}
	
	/**
	 * Create a new subcontext with the given name and attributes.
	 *
	 * @param name the name of the new subcontext.
	 * 
	 * @param attr the set of attributes to be associated with this context.
	 * 
	 * @return the newly created context.
	 * 
	 * @exception NamingException throw
	 */
	
	public DirContext createSubcontext(String name, Attributes attr)
    throws NamingException
	{
		return createSubcontext(parse(name), attr);
	}

	/**
	 * Create a new subcontext with the given name.
	 *
	 * @param name the name of the new subcontext.
	 * 
	 * @return the newly created context.
	 * 
	 * @exception NamingException throw
	 */

	public DirContext createSubcontext(Name name) throws NamingException
	{
		return createSubcontext(name,(Attributes)null);
	}
	
	/**
	 * Create a new subcontext with the given name and attributes.
	 *
	 * @param name the name of the new subcontext.
	 * 
	 * @param attr the set of attributes to be associated with this context.
	 * 
	 * @return the newly created context.
	 * 
	 * @exception NamingException throw
	 */
	
	public DirContext createSubcontext(Name name, Attributes attr)
    throws NamingException
	{
		// returnedResult attaches this context's connection and environment when the result is an
		// OjdsClientContext.
		if (send(Command.CREATE_SUBCONTEXT(this, name, attr)))
            return (DirContext) returnedResult ();
        else
            throw returnedException ();
	}

	/**
	 * Retrieves attributes associated with a named object.
	 *
	 * @param name the name of the object.
	 *
	 * @return the set of attributes (non-null) associated with the target.
	 *
	 * @exception NamingException throw
	 *
	 */
	
	public Attributes getAttributes(String name) throws NamingException
	{
		return getAttributes(parse(name));
	}
	
	/**
	 * Retrieves attributes associated with a named object.
	 *
	 * @param name the name of the object.
	 *
	 * @return the set of attributes (non-null) associated with the target.
	 *
	 * @exception NamingException throw
	 */
	
	public Attributes getAttributes(Name name) throws NamingException
	{
		return getAttributes(name,(String[])null);
	}
	
	/**
	 * Retrieves attributes associated with a named object.
	 *
	 * @param name the name of the object.
	 *
	 * @param ids the names of attributes to retrieve.
	 *
	 * @return the set of attributes (non-null) associated with the target.
	 *
	 * @exception NamingException throw
	 */
	
	public Attributes getAttributes (String name, String[] ids)
    throws NamingException
	{
		return getAttributes(parse(name), ids);
	}
	
	/**
	 * Retrieves attributes associated with a named object.
	 *
	 * @param name the name of the object.
	 *
	 * @param ids the names of attributes to retrieve.
	 *
	 * @return the set of attributes (non-null) associated with the target.
	 *
	 * @exception NamingException throw
	 */
	
	public Attributes getAttributes(Name name, String[] ids)
    throws NamingException
	{
		if(send(Command.GET_ATTRIBUTES(this, name, ids)))
            return (Attributes) returnedResult ();
        else
            throw returnedException ();
	}
	
	/**
	 * Destroy the subcontext with the given name.
	 *
	 * @param name the name of the subcontext will be destroyed.
	 *
	 * @exception NamingException throw
	 */
	
	public void destroySubcontext(String name) throws NamingException
	{
		destroySubcontext(parse(name));
	}
	
	/**
	 * Destroy the subcontext with the given name.
	 *
	 * @param name the name of the subcontext will be destroyed.
	 *
	 * @exception NamingException throw
	 */
	
	public void destroySubcontext(Name name) throws NamingException
	{
		if (!send(Command.DESTROY_SUBCONTEXT(this, name)))
            throw returnedException ();
	}
	
	/**
	 * Retrieves the environment in effect.
	 *
	 * @return the environment of this context.
	 *
	 * @exception NamingException throw
	 */
	
	public Hashtable getEnvironment() throws NamingException
    {
		// The live table is returned, not a copy. Changes to it affect this context and every
		// context sharing it.
		return env;
    }
	
	/**
	 * Retrieves the full name of this context within its own namespace.
	 * This implementation always returns <code>null</code>.
	 *
	 * @exception NamingException throw
	 */
	
	public String getNameInNamespace() throws NamingException
    {
		return null;
    }
	
	/**
	 * Retrieves the parser associated with the named context.
	 *
	 * @param name the string representation of the name.
	 *
	 * @return the name parser associated with the named context.
	 *
	 * @exception NamingException throw
	 */
	
	public NameParser getNameParser(String name) throws NamingException
	{
		return parser;
	}
	
	/**
	 * Retrieves the parser associated with the named context.
	 * This implementation always returns <code>null</code>.
	 *
	 * @param name the Name representation of the name.
	 *
	 * @exception NamingException throw
	 */
	
	public NameParser getNameParser(Name name) throws NamingException
	{
		return null;
	}
	
	/**
	 * Makes and returns a clone of the param name except its last
	 * component. The last component in name parameter will be removed
	 * even if its size is 1.
	 */	

	static Name lead(Name name)
	{
		// A one-component name gives an empty name. An empty name asks for prefix -1, which the
		// Name contract rejects with an index exception.
		return name.getPrefix(name.size() - 1);
	}
	
	/**
	 * Enumerates the names bound in the named context, along with
	 * the class names of objects bound to them.
	 *
	 * @param name the string representation of the name context.
	 *
	 * @return a enumeration of the names of the bound in the named
	 * context, along with the class names of objects bound to them.
	 *
	 * @exception NamingException throw
	 */
	
	public NamingEnumeration list(String name) throws NamingException
	{
		return list(parse(name));
	}
	
	/**
	 * Enumerates the names bound in the named context, along with
	 * the class names of objects bound to them.
	 *
	 * @param name the Name representation of the name context.
	 *
	 * @return a enumeration of the names of the bound in the named
	 * context, along with the class names of objects bound to them.
	 *
	 * @exception NamingException throw
	 */
	
	public NamingEnumeration list(Name name) throws NamingException
	{
		if (send(Command.LIST(this, name)))
            return (NamingEnumeration) returnedResult ();
        else
            throw returnedException ();
	}
	
	/**
	 * Enumerates the names bound in the named context, along with
	 * the objects bound to them.
	 *
	 * @param name the string representation of the name context.
	 *
	 * @return an enumeration of the bindings of names bound in the named
	 * context, along with the objects bound to them.
	 *
	 * @exception NamingException throw
	 */
	
	public NamingEnumeration listBindings(String name)
    throws NamingException
	{
		return listBindings(parse(name));
	}
	
	/**
	 * Enumerates the names bound in the named context, along with
	 * the objects bound to them. Bound client contexts share the
	 * environment and connection of this context.
	 *
	 * @param name the Name representation of the name context.
	 *
	 * @return an enumeration of the bindings of names bound in the named
	 * context, along with the objects bound to them.
	 *
	 * @exception NamingException throw
	 */
	
	public NamingEnumeration listBindings(Name name) throws NamingException
	{
		// The server enumeration is read to the end right away. Its bindings are copied into a
		// local enumeration, so no further reads reach the connection.
		if (send(Command.LISTBINDINGS(this, name)))
        {
            OjdsNamingEnumeration ret = new OjdsNamingEnumeration();
            NamingEnumeration ne = (NamingEnumeration) returnedResult ();

            while(ne.hasMore())
            {
                Binding b = (Binding)ne.next();
                Object o = b.getObject();

                // Client contexts are not dereferenced. They get this context's environment and
                // connection so they can send commands without a login of their own.
                if(o instanceof OjdsClientContext)
                {
                    ((OjdsClientContext)o).setEnvironment(env);
                    ((OjdsClientContext)o).setConnection(getConnection());
                    b.setObject(o);
                }
                else
                    b.setObject(dereference(o));
                ret.addElement(b);

            } // while(ne.hasMore())
            return ret;
        }
        else
            throw returnedException ();
	}

	/**
	 * Retrieves the named object.
	 *
	 * @param name the name of the object to look up.
	 *
	 * @return the object bound to name
	 *
	 * @exception NamingException throw
	 */
	
	public Object lookup(String name) throws NamingException
	{
		return lookup(parse(name));
	}

	/**
	 * Retrieves the named object. References are dereferenced
	 * through the naming manager.
	 *
	 * @param name the name of the object to look up.
	 *
	 * @return the object bound to name
	 *
	 * @exception NamingException throw
	 */
	
	public Object lookup(Name name) throws NamingException
	{
		// The link lookup returns the raw binding, which is then turned into an object. Contexts
		// are not References, so they pass through unchanged.
		return dereference(lookupLink(name));
	}

	/** A reference as the naming manager makes it an object; anything else as it is. */
	private Object dereference(Object o) throws NamingException
	{
		if (o instanceof Reference)
		{
			try
			{				
				// No name or naming context is passed, only the environment, so factories can rely
				// on nothing but the Reference and env.
				o = NamingManager.getObjectInstance (o, null, null, env);
			}

			catch(Exception e)
			{
				// Any failure of the naming manager or a factory becomes an ActivationException,
				// with the original kept as its root cause.
				NamingException ex = new ActivationException("Cannot dereference");
				ex.setRootCause(e);
				throw ex;
			}
		}

		return o;
	}
	
	/**
	 * Retrieves the named object, following links except
	 * for the terminal atomic component of the name. If the
	 * object bound to name is not a link, returns the object
	 * itself.
	 *
	 * @param name the name of the object to look up.
	 *
	 * @return the object bound to name, not following the terminal link
	 *
	 * @exception NamingException throw
	 */

	public Object lookupLink(String name) throws NamingException
	{
		return lookupLink(parse(name));
	}
	
	/**
	 * Retrieves the named object, following links except
	 * for the terminal atomic component of the name. If the
	 * object bound to name is not a link, returns the object
	 * itself.
	 *
	 * @param name the name of the object to look up.
	 *
	 * @return the object bound to name, not following the terminal link
	 *
	 * @exception NamingException throw
	 */
	
	public Object lookupLink(Name name) throws NamingException
	{
		if (send(Command.LOOKUP_LINK(this, name)))
        {
            Object o = returnedResult ();

            // A ClassCastException here only means the result is not a client context, and that
            // result is returned unchanged.
            try // try to reconnect
            {
                OjdsClientContext ctx = (OjdsClientContext) o;
                ctx.setConnection(connection);
                return ctx;
            }
            catch (ClassCastException e)
            { return o; }
        }
        else
            throw returnedException ();
	}
	
	/**
	 * Produce a server-side Context for the current directory.
	 */
	
	Context node()
	{
		// The node id is wrapped as a NUMBER because the server context is built from one, as the
		// factory does with its root node.
		return new OjdsServerContext(new NUMBER(node), env);
	}

	private Name parse(String name) throws NamingException
	{
		return parser.parse(name);
	}
	
	/**
	 * read a byte array from the server over a
	 * <code>CallableStatement</code>. Reading continues while the
	 * returned chunks are shorter than CHUNK_SIZE, and stops on a
	 * null or full-size chunk.
	 *
	 * @param call the call to use.
	 *
	 * @exception SQLException when an SQL error occurs.
	 *
	 * @exception IOException when an I/O error occurs.
	 */
		
	static byte[] read(CallableStatement call)
    throws SQLException, IOException
	{
		// Each execute returns at most one chunk. The pieces are joined here before the caller
		// deserializes them.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while (true)
      {
			call.execute();
			byte[] bytes = call.getBytes(1);
			// A null chunk ends the read, and so does a chunk of CHUNK_SIZE bytes or more. Shorter
			// chunks keep the loop going; for example, 100 bytes and then null give 100 bytes.
			if ( bytes == null )
				break;
			baos.write(bytes);
			if ( bytes.length >= CHUNK_SIZE )
				break;
		}
		return baos.toByteArray();
	}
	
	/**
	 * Binds a name to an object, overwriting any existing binding.
	 * All intermediate contexts and the target context (that named
	 * by all but terminal atomic component of the name) must already
	 * exist.
	 *
	 * @param name the name of an object to bind
	 * 
	 * @param obj the object
	 * 
	 * @exception NamingException throw
	 */
	
	public void rebind(String name, Object obj) throws NamingException
	{
		rebind(parse(name), obj, (Attributes)null);
	}
	
	/**
	 * Binds a name to an object, along with associated attributes,
	 * and overwriting any existing binding. All intermediate contexts
	 * and the target context (that named by all but terminal atomic
	 * component of the name) must already exist.
	 *
	 * @param name the name of an object to bind
	 * 
	 * @param obj the object to bind and attributes, if any.
	 * 
	 * @param attr the set of attributes to be associated with the name.
	 *
	 * @exception NamingException throw
	 */

	public void rebind(String name, Object obj, Attributes attr)
    throws NamingException
	{
		rebind(parse(name), obj, attr);
	}
	
	/**
	 * Binds a name to an object, overwriting any existing binding.
	 * All intermediate contexts and the target context (that named
	 * by all but terminal atomic component of the name) must already
	 * exist.
	 *
	 * @param name the name of an object to bind
	 * 
	 * @param obj the object
	 * 
	 * @exception NamingException throw
	 *
	 */
	
	public void rebind(Name name, Object obj) throws NamingException
	{
		rebind(name, obj, (Attributes)null);
	}
	
	/**
	 * Binds a name to an object, along with associated attributes,
	 * and overwriting any existing binding. All intermediate contexts
	 * and the target context (that named by all but terminal atomic
	 * component of the name) must already exist.
	 *
	 * @param name the name of an object to bind
	 * 
	 * @param obj the object to bind and attributes, if any.
	 * 
	 * @param attr the set of attributes to be associated with the name.
	 *
	 * @exception NamingException throw
	 *
	 */
	
	public void rebind(Name name, Object obj, Attributes attr)
    throws NamingException
	{
		Reference ref = null;

		try
		{
			// The same rule as bind applies: a non-Serializable object fails the cast before the
			// REBIND command is built.
			ref = SerializedObjectFactory.createReference((Serializable) obj);
		}
		catch (java.io.IOException ioe)
		{
			NamingException ne = new NamingException(ioe.getMessage());
			ne.setRootCause(ioe);
			throw ne;
		}

		if (send (Command.REBIND(this, name, ref, attr)))
            return;
        else
			throw returnedException ();
	}

	/**
	 * Removes an environment property from the environment of context.
	 *
	 * @param key the name of the environment property.
	 *
	 * @return the previous property value, <code>null</code> if the property
	 * was undefined.
	 *
	 * @exception NamingException throw
	 */
	
	public Object removeFromEnvironment(String key) throws NamingException
	{
		return env.remove(key);
	}
	
	/**
	 * Binds a new name to the object bound to an old name, and
	 * unbinds the old name.
	 *
	 * @param name the name of the existing binding.
	 * 
	 * @param newName the new name of the object
	 *
	 * @exception NamingException throw
	 */
	
	public void rename(String name, String newName) throws NamingException
	{
		rename(parse(name), parse(newName));
	}
	
	/**
	 * Binds a new name to the object bound to an old name, and
	 * unbinds the old name.
	 *
	 * @param name the name of the existing binding.
	 * 
	 * @param newName the new name of the object
	 *
	 * @exception NamingException throw
	 */
	
	public void rename(Name name, Name newName) throws NamingException
	{
		if (!send(Command.RENAME(this, name, newName)))
            throw returnedException ();
	}

	/**
	 * This method returns a NamingException instance read
	 * from the connection. Use this method after a failed
	 * <code>send</code>.
	 */

	NamingException returnedException() throws NamingException
	{
		// Only valid after send returned false. At that point the stored result is expected to be
		// a NamingException, and the cast fails otherwise.
		return (NamingException) returnedResult ();
	}
	
	/**
	 * This method returns a result instance read
	 * from the connection. Use this method after a successful
	 * <code>send</code>.
	 */

	Object returnedResult() throws NamingException
	{
		// The result is read over this context's connection, so it must be the same connection the
		// preceding send used.
		Object o = returnedResult (connection);

		// A null or non-context result makes the cast or the call throw. That exception is ignored
		// and the result is returned as it is.
		try // try to reconnect
		{
            OjdsClientContext ctx = (OjdsClientContext)o;
			ctx.setConnection (connection);
            ctx.setEnvironment (env);
		}
        catch (Exception e) {}

		return o;
	}

	/**
	 * This method returns a result instance read
	 * from the given connection.
	 *
	 *	@param connection the connection to use
	 */

	static Object returnedResult(Connection connection) throws NamingException
	{
		CallableStatement call = null;

		try {
			call = connection.prepareCall("begin :1 := ojds_namespace.read; end;");
			// The whole serialized result comes back through this LONGVARBINARY out parameter, one
			// chunk per execute.
			call.registerOutParameter(1,Types.LONGVARBINARY);
			ByteArrayInputStream is = new ByteArrayInputStream(read(call));
			// All chunks are collected before deserialization begins, so a truncated payload
			// surfaces here as an IOException.
			ObjectInputStream ois = new ObjectInputStream(is);
			return ois.readObject();
		}
		catch (ClassNotFoundException e) 
      {
			NamingException ex = new CommunicationException(
				"ClassNotFoundException during read result from server");
			ex.setRootCause(e);
			throw ex;
		}
		catch (IOException e) 
      {
			NamingException ex = new CommunicationException(
				"IOException during read result from server");
			ex.setRootCause(e);
			throw ex;
		}
		catch (SQLException e) 
      {
			NamingException ex = new CommunicationException(
				"SQLException during read result from server");
			ex.setRootCause(e);
			throw ex;
		}
		finally
		{
			// The read statement is closed on every path. Close errors are ignored so the original
			// exception reaches the caller.
			close(call);
		}
	}
	
	/**
	 * This method sends a Command instance to the server for 
	 * execution.
	 *
	 * @param command the command to execute
	 *
	 * @return true when the command succeeded
	 *
	 * @exception NamingException throw
	 */
	
	boolean send(Command command) throws NamingException
	{
		CallableStatement call = null;

		// make up a connection to the session
		makeConnection();

		try {
			// send the command
			call = connection.prepareCall("begin ojds_namespace.write(:1); end;");
			// 2048 is only the starting buffer size; larger commands grow the buffer.
			ByteArrayOutputStream os = new ByteArrayOutputStream(2048);
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(command);
			oos.flush();
			// The stream is closed before toByteArray so that all serialized data is in the
			// buffer.
			oos.close();
			write(call, os.toByteArray());
			
			// execute the operation on the namespace
			close(call);
			call = connection.prepareCall("begin :1 := ojds_namespace.execute(); end;");
			call.registerOutParameter(1,Types.NUMERIC);
			call.execute();
			// A true result means a result is waiting for returnedResult. A false result means an
			// exception is waiting for returnedException.
			return call.getBoolean(1);
		}
		catch (IOException e)
		{
			NamingException ex = new CommunicationException("IOException during send command to server");
			ex.setRootCause(e);
			throw ex;
		}
		catch (SQLException e) 
      {
			NamingException ex = new CommunicationException(
				"SQLException during send command to server");
			ex.setRootCause(e);
			throw ex;
		}
		finally
		{
			close(call);
		}
	}
	
	/**
	 * Set or reset the connection.
	 */
	
	void setConnection(Connection connection)
	{
		// The field is transient, so a deserialized context starts with null here. Its next send
		// then opens a new connection from the environment.
		this.connection = connection;
	}
	
	/**
	 * Returns the connection.
	 */
	
	Connection getConnection()
	{
		return connection;
	}

	/**
	 * Remove a binding from the namespace. This unbinds the
	 * final atomic component of the given name.
	 *
	 * @param name the name to unbind; it is relative to
	 * the current context.
	 *
	 * @exception NamingException throw
	 */
	
	public void unbind(String name) throws NamingException
	{
		unbind(parse(name));
	}
	
	/**
	 * Remove a binding from the namespace. This unbinds the
	 * final atomic component of the given name.
	 *
	 * @param name the name to unbind; it is relative to
	 * the current context.
	 *
	 * @exception NamingException throw
	 */
	
	public void unbind(Name name) throws NamingException
	{
		if (!send (Command.UNBIND(this, name)))
			throw returnedException ();
	}
	
	/**
	 * write a byte array to the server over a
	 * <code>CallableStatement</code>.
	 *
	 * @param call the callable statement to use.
	 *
	 * @param data the byte array to send.
	 *
	 * @exception SQLException when an SQL error occurs.
	 *
	 * @exception IOException when an I/O error occurs.
	 */

	static void write(CallableStatement call, byte[] data)
    throws SQLException, IOException
	{
		// The data is sent in pieces of at most CHUNK_SIZE bytes. For example, 9000 bytes go as
		// 4000, 4000 and 1000 in three executes, and an empty array sends nothing.
		int i=0;
		while (i < data.length)
      {
			byte[] chunk = new byte[Math.min(CHUNK_SIZE,data.length-i)];
			System.arraycopy(data,i,chunk,0,chunk.length);
			call.setBytes(1,chunk);
			call.execute();
			// Stepping by CHUNK_SIZE is exact because only the last chunk can be shorter.
			i += CHUNK_SIZE;
		}
	}
	
	/**
	 * Set or reset the environment as dictated by the given java.util.Hashtable.
	 */
	
	void setEnvironment(Hashtable env) 
	{
		// The table is shared, not copied; listBindings and returnedResult use this to hand a
		// child context the parent's environment.
		this.env = env;        
	}

    /**
     * Retrieves the schema class definition associated with the named object.
     *
     * @param name the name of the object
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public DirContext getSchemaClassDefinition(Name name)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /*
     * Retrieves the schema class definition associated with the named object.
     *
     * @param name the name of the object
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public DirContext getSchemaClassDefinition(String name)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /*
     * Retrieves the schema associated with the named object.
     *
     * @param name the name of the object from which to retrieve the schema
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public DirContext getSchema(Name name)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /*
     * Retrieves the schema associated with the named object.
     *
     * @param name the name of the object from which to retrieve the schema
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public DirContext getSchema(String name) 
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /*
     * Modifies the attributes associated with a named object.
     *
     * @param name - the name of the object whose attributes are modified.
     * @param mods - an array describing the modification to apply.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */
    public void modifyAttributes(String name, ModificationItem[] mods) 
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));

    }

    /*
     * Modifies the attributes associated with a named object.
     *
     * @param name - the name of the object associate
     * @param operation - the modification operation to apply to the attribute
     * @param attrs - an Attributes instance which contains the modifications.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */
    public void modifyAttributes(String name, int operation, Attributes attrs)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /*
     * Modifies the attributes associated with a named object.
     *
     * @param name - the name of the object whose attributes are modified.
     * @param mods - an array describing the modification to apply.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */
    public void modifyAttributes(Name name, ModificationItem[] mods) 
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /*
     * Modifies the attributes associated with a named object.
     *
     * @param name - the Name of the object associate
     * @param operation - the modification operation to apply to the attribute
     * @param attrs - an Attributes instance which contains the modifications.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */
    public void modifyAttributes(Name name, int operation, Attributes attrs)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /*
     * Searches in a single context using a filter expression.
     *
     * @param name -  the name of the context to search
     * @param filterExpr - the filter expression to use for the search.
     * @param filterArgs - the array of filter arguments.
     * @param cons - the search controls.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */
    public NamingEnumeration search(String name, String filterExpr, 
        Object[] filterArgs, SearchControls cons)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }
 
    /**
     * Searches in a single context using a filter expression.
     *
     * @param name - the name of the context to search
     * @param filterExpr - the filter expression to use for the search.
     * @param cons - the search controls.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public NamingEnumeration search(String name, String filterExpr, 
        SearchControls cons)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /**
     * Searches in a single context for objects that contain a
     * specified set of attributes.
     *
     * @param name - the name of the context to search
     * @param matchingAttributes - the attributes to search for.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public NamingEnumeration search(String name, Attributes matchingAttributes)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /**
     * Searches in a single context for objects that contain a
     * specified set of attributes, and retrieves the selected
     * attributes.
     *
     * @param name - the name of the context to search
     * @param matchingAttributes the attributes to search for.
     * @param attributesToReturn - the names of the attributes to return.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public NamingEnumeration search(String name, 
        Attributes matchingAttributes, 
        String[] attributesToReturn)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }
 
    /**
     * Searches in a single context using a filter expression.
     *
     * @param name - the name of the context to search
     * @param filterExpr - the filter expression to use for the search.
     * @param filterArgs - the array of filter arguments.
     * @param cons - the search controls.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */
    public NamingEnumeration search(Name name, String filterExpr, 
        Object[] filterArgs, SearchControls cons)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }
 
    /**
     * Searches in a single context using a filter expression.
     *
     * @param name - the name of the context to search
     * @param filterExpr - the filter expression to use for the search.
     * @param cons - the search controls.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public NamingEnumeration search(Name name, String filterExpr, 
        SearchControls cons)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /**
     * Searches in a single context for objects that contain a
     * specified set of attributes.
     *
     * @param name - the name of the context to search
     * @param matchingAttributes - the attributes to search for.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public NamingEnumeration search(Name name, 
        Attributes matchingAttributes)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

    /**
     * Searches in a single context for objects that contain a
     * specified set of attributes, and retrieves the selected
     * attributes.
     *
     * @param name - the name of the context to search
     * @param matchingAttributes the attributes to search for.
     * @param attributesToReturn - the names of the attributes to return.
     *
     * @exception OperationNotSupportException always; the method is not
     * implemented by this service provider.
     */

    public NamingEnumeration search(Name name, 
        Attributes matchingAttributes, String[] attributesToReturn)
    throws NamingException
    {
        throw new OperationNotSupportedException(
            NamespaceErrors.msg("OPERATION_NOT_SUPPORTED"));
    }

	private void makeConnection() throws NamingException
	{
		// An existing connection is reused. Session debug setup still runs before every command,
		// so each send re-attaches the debugger when debughost is set.
		if(connection != null)
		{
			initialize_session_debug();
			return;
		}

		// open a start up connection
		initialize_connection();
		// issue dbms_debug
		initialize_session_debug();
	}

}
