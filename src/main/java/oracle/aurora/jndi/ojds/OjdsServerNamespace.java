package oracle.aurora.jndi.ojds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SharedDataHandle;
import oracle.aurora.vm.ClassNotResolvedException;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * The OjdsServerNamespace provides access to the persistent store. This class
 * is meant as an in-process shortcut to the server namespace, and should only
 * be used from within the server.
 **/
final class OjdsServerNamespace {

	/**
	 * This is a JDBC connection connected to the local kprb database.
	 **/
	private Connection con;
	static final String PREFIX = "OJDS";
	/**
	 * True only when the oracle.jserver.version system property is set.
	 */
	static final boolean inServer = System.getProperty("oracle.jserver.version") != null;
	// Persistent store schema definition
	private static final String bindings = "ojds$bindings$";
	private static final String inode = "ojds$inode$";
	private static final String permissions = "ojds$permissions$";
	private static final String attributes = "ojds$attributes$";
	private static final String refAddrs = "ojds$refaddr$";
	private static final String sharedObjMems = "ojds$shared$obj$";
	private static final String sharedObjMemSeq = "ojds$shared$obj$seq$";
	// PreparedStatement strings
	static final String getAttributesQuery =
		"select data from ojds$attributes$ where node = :1 and id = :2";
	static final String getBindingsQuery =
		"select child, id, binding_type from ojds$bindings$ where parent = :1";
	static final String getBindingQuery =
		"select child, binding_type from ojds$bindings$ where parent = :1 and id = :2";
	static final String getBindingQuery3 =
		"select parent, id from ojds$bindings$ where child = :1 and id <> '.'";
	static final String getLastModifiedQuery =
		"select last_modified from ojds$inode$ where node = :1";
	static final String getCreationTsQuery =
		"select creation_ts from ojds$inode$ where node = :1";

	static final String getOwnerQuery =
		"select owner from ojds$inode$ where node = :1";
	static final String getRefAddrsQuery =
		"select ref_kind, ref_type, ref_string, ref_bytes, ref_seq, ref_minor_seq from ojds$refaddr$ where node = :1 order by ref_seq, ref_minor_seq";
	static final String getReferenceQuery =
		"select class_name, class_factory, class_factory_location, is_context, shared from ojds$inode$ where node = :1";
	static final String getRightsQuery =
		"select schema from ojds$permissions$ where node = :1 and type = :2";
	static final String getSharedQuery =
		"select shared from ojds$inode$ where node = :1";
	static final String getSharedObjMemQuery =
		"select key from ojds$shared$obj$ where node = :1 and timestamp = :2 for update";
	static final String getNextSharedObjMemSeqQuery =
		"select ojds$shared$obj$seq$.nextval from dual";
	static final String insertSharedObjMemStatement =
		"insert into ojds$shared$obj$ (node, timestamp, key, byte_size) values (:1, :2, :3, :4)";
	// Permission types
	static final NUMBER READ = NUMBER.zero();
	static final NUMBER WRITE = new NUMBER(1);
	static final NUMBER EXECUTE = new NUMBER(2);

	/**
	 * ref_kind values in ojds$refaddr$. SINGULAR marks an address stored in one row.
	 */
	private static final NUMBER STRING_ADDR = NUMBER.zero();
	private static final NUMBER BINARY_ADDR = new NUMBER(1);
	private static final NUMBER SINGULAR = NUMBER.zero();
	/**
	 * Maximum characters per ref_string piece and bytes per ref_bytes piece. Longer addresses are
	 * split across rows.
	 */
	private static final int MAX_STRING_ADDR_SIZE = 4000;
	private static final int MAX_BYTE_ADDR_SIZE = 2000;
	private static final int ERROR_ALREADY_EXIST = 1;
	private static final int ERROR_NOT_EXIST = 0;

	/**
	 * Initialise this namespace by creating a JDBC connection. This will throw
	 * an Error if the connection cannot be made.
	 */
	OjdsServerNamespace() {
		// Both failure kinds become an Error, so a constructed instance always holds a connection.
		try {
			con = DriverManager.getConnection("jdbc:oracle:kprb:");
		} catch (SQLException e) {
			throw new Error(NamespaceErrors.msg("KPRB_CONN_FAIL", e));
		} catch (UnsatisfiedLinkError e) {
			throw new Error(NamespaceErrors.msg("KPRB_CONN_FAIL", e));
		}
	}

	/**
	 * Creates a link globally in the namespace.
	 */
	void bind(NamespaceBinding binding) throws NamingException {
		// An empty id is rejected before any database call.
		if (binding.id.equals(""))
			throw new PersistentStoreException(NamespaceErrors.msg("EMPTY_NAME"));
		OracleCallableStatement call = null;
		try {
			// link takes (parent, child, id, type). relink in rebind takes id before child, so the
			// bind order differs between the two.
			call = (OracleCallableStatement) con.prepareCall("begin ojds_context.link(:1, :2, :3, :4); end;");
			call.setNUMBER(1, binding.parent);
			call.setNUMBER(2, binding.child);
			call.setString(3, binding.id);
			call.setNUMBER(4, binding.binding_type);
			call.execute();
		} catch (SQLException e) {
			// Error code 1 (ERROR_ALREADY_EXIST) is reported as NameAlreadyBoundException. Every
			// other failure becomes PersistentStoreException.
			if (e.getErrorCode() == ERROR_ALREADY_EXIST) {
				throw new NameAlreadyBoundException(NamespaceErrors.msg("ALREADY_BOUND", binding.id));
			} else
				sql_error(e);
		} finally {
			close(call);
		}
	}

	void close(InputStream is) {
		if (is == null)
			return;
		try {
			is.close();
		} catch (IOException e) {
		}
	}

	void close(OutputStream is) {
		if (is == null)
			return;
		try {
			is.close();
		} catch (IOException e) {
		}
	}

	/**
	 *  Closes a Callable Statement, managing any exceptions that get raised.
	 *
	 *@param  stmt  A CallableStatement
	 */
	void close(CallableStatement stmt) {
		if (stmt == null)
			return;
		try {
			stmt.close();
		} catch (SQLException e) {
		}
	}

	/**
	 *  Closes a Prepared Statement, managing any exceptions that get raised.
	 *
	 *@param  stmt  A PreparedStatement
	 */
	void close(PreparedStatement stmt) {
		if (stmt == null)
			return;
		try {
			stmt.close();
		} catch (SQLException e) {
			// Unlike the other close helpers, this one prints the failure instead of ignoring it.
			System.out.println("close exception:"+e.getMessage());
		}
	}
	/**
	 *  Closes a ResultSet, managing any exceptions that get raised.
	 *
	 *@param  rs  A ResultSet
	 */
	void close(ResultSet rs) {
		if (rs == null)
			return;
		try {
			rs.close();
		} catch (SQLException e) {
		}
	}

	/**
	 *  Closes a Statement, managing any exceptions that get raised.
	 *
	 *@param  stmt  A Statement
	 */
	void close(Statement stmt) {
		if (stmt == null)
			return;
		try {
			stmt.close();
		} catch (SQLException e) {
		}
	}
	
	void commitTxn() {
		try {
			// A failed commit is only printed and not reported to the caller.
			con.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates an attribute for the given node, failing if one already exists.
	 */
	void create_attribute(NUMBER node, String attrID, byte[] objectBits)
		throws NamingException {
		OraclePreparedStatement stmt = null;
		CallableStatement cs = null;
		OutputStream out = null;
		ResultSet rs = null;

		try {

			// The data is written in two steps: insert an empty_blob() locator, then re-select it
			// "for update" and stream objectBits into it. A write failure after the insert leaves
			// the empty row in place for the caller's transaction to roll back.
			BLOB blob = null;

			// Insert an empty blob and then update it
			stmt =
				(OraclePreparedStatement) con.prepareStatement(
					"insert into ojds$attributes$ (node, id, data) " +
					"values (:1, :2, empty_blob())");

			stmt.setNUMBER(1,node);
			stmt.setString(2,attrID);
			stmt.execute();

			//Close and Re-open the statement
			close(stmt);

			stmt =
				(OraclePreparedStatement) con.prepareStatement(
					"select data from ojds$attributes$ where node = :1 and id = :2 for update");
			stmt.setNUMBER(1, node);
			stmt.setString(2, attrID);
			stmt.executeQuery();
				rs = stmt.getResultSet();
			
			if (rs.next()) {
				blob = ((oracle.jdbc.OracleResultSet)rs).getBLOB(1);					
				out = blob.getBinaryOutputStream();
				out.write(objectBits);
				out.flush();
				out.close();						
			} 
			else {
				throw new SQLException("Unable to retrive temporary blob");
			}	

		} catch (java.io.IOException e) {
			throw new PersistentStoreException(NamespaceErrors.msg("IO_EXCEPTION_WRITING_BLOB", e.getMessage()));
		} catch (SQLException e) {
			// Since at this point an attribute already got inserted we must
			// roll back the transaction at a higher level
			if (e.getErrorCode() == ERROR_ALREADY_EXIST) {
				throw new javax
					.naming
					.NameAlreadyBoundException(NamespaceErrors.msg("ALREADY_BOUND", attrID));
			}
			sql_error(e);
		} finally {
			close(stmt);
			close(cs);
			close(out);
			close(rs);
		}
	}

	/**
	 * Creates a context node under the given parent, owned by the given owner,
	 * and grants the owner read, write and execute rights on it.
	 */
	NUMBER create_context(NUMBER parent, String owner)
		throws PersistentStoreException {
		OracleCallableStatement call = null;

		try {
			// mkcontext returns the new node id. That id is then needed for the three addperm
			// calls, which grant the owner READ, WRITE and EXECUTE.
			call =
				(OracleCallableStatement) con.prepareCall("begin :1 := ojds_context.mkcontext(:2, :3); end;");
			call.registerOutParameter(1, OracleTypes.NUMBER);
			call.setNUMBER(2, parent);
			call.setString(3, owner);
			call.execute();
			NUMBER node = call.getNUMBER(1);
			close(call);

			call =
				(OracleCallableStatement) con.prepareCall("begin ojds_context.addperm(:1, :2, :3); end;");
			call.setNUMBER(1, node);
			call.setNUMBER(2, READ);
			call.setString(3, owner);
			call.execute();
			close(call);

			call =
				(OracleCallableStatement) con.prepareCall("begin ojds_context.addperm(:1, :2, :3); end;");
			call.setNUMBER(1, node);
			call.setNUMBER(2, WRITE);
			call.setString(3, owner);
			call.execute();
			close(call);

			call =
				(OracleCallableStatement) con.prepareCall("begin ojds_context.addperm(:1, :2, :3); end;");
			call.setNUMBER(1, node);
			call.setNUMBER(2, EXECUTE);
			call.setString(3, owner);
			call.execute();

			return node;
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(call);
		}

		return null;
	}

	NUMBER create_context(NUMBER parent, Schema owner)
		throws PersistentStoreException {
		return create_context(parent,owner.getName());
	}

	NUMBER create_reference(String owner) throws PersistentStoreException {
		OracleCallableStatement call = null;

		try {		
			// First create the object in the namespace
			call =
				(OracleCallableStatement) con.prepareCall("begin :1 := ojds_context.mkreference(:2); end;");
			call.registerOutParameter(1, OracleTypes.NUMBER);
			call.setString(2, owner);
			call.execute();
			NUMBER node = call.getNUMBER(1);
			close(call);

			call =
				(OracleCallableStatement) con.prepareCall("begin ojds_context.addperm(:1, :2, :3); end;");
			call.setNUMBER(1, node);
			call.setNUMBER(2, READ);
			call.setString(3, owner);
			call.execute();
			close(call);

			call =
				(OracleCallableStatement) con.prepareCall("begin ojds_context.addperm(:1, :2, :3); end;");
			call.setNUMBER(1, node);
			call.setNUMBER(2, WRITE);
			call.setString(3, owner);
			call.execute();
			close(call);

			call =
				(OracleCallableStatement) con.prepareCall("begin ojds_context.addperm(:1, :2, :3); end;");
			call.setNUMBER(1, node);
			call.setNUMBER(2, EXECUTE);
			call.setString(3, owner);
			call.execute();

			return node;
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(call);
		}

		return null;
	}

	NUMBER create_reference(Schema owner) throws PersistentStoreException {
		return create_reference(owner.getName());
	}

	private Object create_shared_object(
		OjdsReference ref,
		Timestamp lastMod,
		Name name,
		Context ctx,
		Hashtable env)
		throws Exception {
		
		Object obj = null;
	
		// The object is materialised before a key is taken, so a dereference failure consumes no
		// sequence value and writes no row.
		obj = dereference_object(ref, name, ctx, env);
		OraclePreparedStatement stmt = null;

		ResultSet rs = null;

		try {
			// First get the next key!
			stmt =
				(OraclePreparedStatement) con.prepareStatement(
					getNextSharedObjMemSeqQuery);
			stmt.execute();
			rs = stmt.getResultSet();
			if (rs.next()) {
				// The key is PREFIX followed by the sequence value in upper-case hex. For example,
				// 255 gives "OJDSFF".
				String key = PREFIX + Long.toHexString(rs.getLong(1)).toUpperCase();
				close(stmt);
				close(rs);
				SharedDataHandle data =
					SharedDataHandle.create(key, Schema.systemSchema, obj, false, true);
				// The stored byte_size is whatever available() reports on the handle's stream.
				int size = data.inputStream().available();
				
				stmt =
					(OraclePreparedStatement) con.prepareStatement(
						insertSharedObjMemStatement);
				stmt.setNUMBER(1, ref.node);
				stmt.setTimestamp(2, lastMod);
				stmt.setString(3, key);
				stmt.setInt(4, size);

				stmt.execute();
				// The commit makes the new row visible, so later lookups with the same
				// last-modified time find this key instead of creating another.
				commitTxn();
			} else {
				throw new PersistentStoreException(
					"Unable to get next SharedObjMem key");
			}

		} finally {
			close(stmt);
			close(rs);
		}
		
		return obj;
	}

	void delete_attribute(NUMBER node, String attrID)
		throws PersistentStoreException {
		OraclePreparedStatement pstmt = null;
		try {
			pstmt =
				(OraclePreparedStatement) con.prepareStatement(
					"delete from ojds$attributes$ where node = :1 and id = :2");
			pstmt.setNUMBER(1, node);
			pstmt.setString(2, attrID);
			pstmt.execute();
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(pstmt);
		}
	}

	void delete_node(NUMBER node) throws PersistentStoreException {
		OraclePreparedStatement pstmt = null;
		try {
			pstmt =
				(OraclePreparedStatement) con.prepareStatement(
					"delete from ojds$inode$ where node = ?");
			pstmt.setNUMBER(1, node);
			pstmt.execute();
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(pstmt);
		}
	}

	/**
	 * Convert a Reference into an object.
	 *
	 */
	Object dereference_object(
		OjdsReference ref,
		Name name,
		Context ctx,
		Hashtable env)
		throws Exception {
		
		ref.load();
		String owner = get_owner(ref.node);
		// Dereferencing fails if the node's owner no longer resolves to a schema, even before any
		// factory is invoked.
		Schema o = Schema.lookup(owner);
		if (o == null) {
			throw new PersistentStoreException(
				"Object: "
					+ name
					+ " is owned by a user who no longer exists");
		}
		
		Object object = NamingManager.getObjectInstance(ref, name, ctx, env);
		
		return object;
	}

	void destroy_subcontext(NUMBER node) throws NamingException {
		OracleCallableStatement call = null;

		try {
			call =
				(OracleCallableStatement) con.prepareCall(
					"begin :1 := ojds_context.rmEmptyCtx(:2); end;");
			call.registerOutParameter(1, oracle.jdbc.OracleTypes.NUMBER);
			call.setNUMBER(2, node);
			call.execute();

			NUMBER retcode = call.getNUMBER(1);
			// rmEmptyCtx returns 0 on success. Any other value is treated as "context has
			// children" and nothing is removed.
			if (!retcode.equals(NUMBER.zero()))
				throw new javax.naming.ContextNotEmptyException();
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(call);
		}
	}

	ResultSet execute(PreparedStatement stmt) throws SQLException {
		stmt.execute();
		return stmt.getResultSet();
	}

	/**
	 * Check for the existence of the given id in the given parent context.
	 *
	 */
	boolean exists(NUMBER parent, String id) throws PersistentStoreException {
		ResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			try {
				ops = getBindingStatement();
				ops.setNUMBER(1, parent);
				ops.setString(2, id);
				ops.execute();
				rs = ops.getResultSet();
				if (rs.next())
					return true;
				else
					return false;
			} catch (SQLException e) {
				sql_error(e);
			}
		} finally {
			close(ops);
			close(rs);
		}

		return false;
	}

	/**
	 * Fetch the value (a byte array) of an attribute.
	 */
	InputStream get_attribute(NUMBER node, String id)
		throws PersistentStoreException {
		
		ResultSet rs = null;
		InputStream dataStream = null;
		OraclePreparedStatement ops = null;

		try {
			

			ops = getAttributeStatement();
			ops.setNUMBER(1, node);
			ops.setString(2, id);
			
			//finally block takes care of close of statement and RS.

			ops.execute();
			rs = ops.getResultSet();
						
			if (rs.next()) {
				dataStream = ((OracleResultSet)rs).getBLOB(1).getBinaryStream();	
			}
		} catch (SQLException e) {
			sql_error(e);
			return dataStream;

		} finally {
			close(ops);
			close(rs);
		}
		return dataStream;
	}

	OjdsAttributes get_attributes(NUMBER node)
		throws PersistentStoreException {

		ResultSet rs = null;
		OraclePreparedStatement stmt = null;
		String attrID = null;

		try {
			Hashtable attrs = new Hashtable();

			// now load all the attributes of the current node
			stmt =
				(OraclePreparedStatement) con.prepareStatement(
					"select id from ojds$attributes$ where node = :1");
			stmt.setNUMBER(1, node);
			stmt.executeQuery();
			rs = stmt.getResultSet();

			while (rs.next()) {
				attrID = rs.getString(1);
				OjdsAttribute ojdsA =
					new OjdsAttribute(attrID, node);
				// Reading the values here loads each attribute eagerly, so a NamingException is
				// reported below with the id of the attribute that failed.
				ojdsA.values();
				attrs.put(attrID, ojdsA);
			}
			return new OjdsAttributes(attrs);
		} catch (SQLException e) {
			sql_error(e);
		} catch (NamingException ne) {
			PersistentStoreException pse =
				new PersistentStoreException("Failed to read attribute "
						+ attrID);
			pse.setRootCause(ne);
			throw pse;
		} finally {
			close(stmt);
			close(rs);
		}

		return null;
	}

	/**
	 * Finds the given entry in the given node. If the entry is not found this
	 * method returns null.
	 *
	 */
	NamespaceBinding get_binding(NUMBER parent, String name)
		throws PersistentStoreException {
		OracleResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			ops = getBindingStatement();
			ops.setNUMBER(1, parent);
			ops.setString(2, name);
			ops.execute();
			rs = (OracleResultSet) ops.getResultSet();
			if (rs.next())
				return new NamespaceBinding(parent, rs.getNUMBER(1), name, rs.getNUMBER(2));
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(ops);
			close(rs);
		}

		return null;
	}

	/**
	* Return the date on which an object was created.
	*
	*/
	Date get_creation_timestamp(NUMBER node) throws PersistentStoreException {
		ResultSet rs = null;
		OraclePreparedStatement stmt = null;

		try {
			stmt =
				(OraclePreparedStatement) con.prepareStatement(
					"select creation_ts from ojds$inode$ where node = :1");

			stmt.setNUMBER(1, node);
			stmt.execute();
			rs = stmt.getResultSet();
			if (rs.next())
				return rs.getTimestamp(1);
			throw new PersistentStoreException("Unable to retrieve creation timestamp!"); 
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(stmt);
			close(rs);
		}
		return null;
	}
/**
  * Returns array of users that can execute this object.
 * @param node
 */
	Schema[] get_execute_rights(NUMBER node) throws PersistentStoreException {
		return get_rights(node, EXECUTE);
	}

	String get_fullname(NUMBER node) throws PersistentStoreException {
		Vector v = new Vector();
		NUMBER rootContext = new NUMBER(1);
		OracleResultSet rs = null;
		OraclePreparedStatement stmt = null;
		StringBuffer sb = new StringBuffer();

		// loop upward through parent nodes
		try {
			NUMBER child = node;
			// Walks upward from node until it reaches node 1, taken as the root. Each step finds
			// the binding that names the current node in its parent, skipping the '.' and '..' entries.
			// If no such binding exists, the walk fails with PersistentStoreException.
			while (!child.equals(rootContext)) {
				stmt =
					(OraclePreparedStatement) con.prepareStatement(
						getBindingQuery3);
				stmt.setNUMBER(1, child);
				stmt.execute();
				rs = (OracleResultSet)stmt.getResultSet();

				boolean found = rs.next();
				while (found && "..".equals(rs.getString(2)))
					found = rs.next();
				if (found) {
					child = rs.getNUMBER(1);
					v.add(rs.getString(2));
				} else
					throw new PersistentStoreException();

				close(stmt);
				close(rs);
			}

			// Names are collected leaf-first and written out in reverse order. For example, if the
			// collected names are [b, a], the result is "/a/b". The root node itself gives "/".
			if (v.isEmpty())
				sb.append("/");
			else {
				for (int i = (v.size() - 1); i >= 0; i--) {
					sb.append("/" + v.elementAt(i));
				}
			}

		} catch (SQLException e) {
			sql_error(e);
			throw new PersistentStoreException ();
		} finally {
			close(stmt);
			close(rs);
		}
		return sb.toString();
	}

	/**
	 * Return the date on which an object was last modified.
	 *
	 */
	Date get_last_modified(NUMBER node) throws PersistentStoreException {
		ResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			ops = getLastModifiedStatement();
			ops.setNUMBER(1, node);
			ops.execute();
			rs = ops.getResultSet();
			if (rs.next())
				return rs.getTimestamp(1);
			else
				throw new PersistentStoreException("Unable to retrieve last modified date!"); 
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(ops);
			close(rs);
		}

		return null;
	}

	String get_owner(NUMBER node) throws PersistentStoreException {
		ResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			ops = getOwnerStatement();
			ops.setNUMBER(1, node);
			ops.execute();
			rs = ops.getResultSet();
			if (rs.next())
				return rs.getString(1);
			else
				throw new PersistentStoreException("Node does not exist!"); 
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(ops);
			close(rs);
		}
		
		return null;
	}
	/**
	  * Returns array of users that can read this object.
	 * @param node
	 */
	Schema[] get_read_rights(NUMBER node) throws PersistentStoreException {
		return get_rights(node, READ);
	}

	/**
	 * Returns array of users with rights on this object.
	 *
	 *@return An Array containing the schemas with the appropriate permissions
	 */
	private Schema[] get_rights(NUMBER node, NUMBER type)
		throws PersistentStoreException {
		ResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			Vector rights = new Vector();
			ops = getRightsStatement();
			ops.setNUMBER(1, node);
			ops.setNUMBER(2, type);

			ops.execute();
			rs = ops.getResultSet();

			while (rs.next()) {
				// Schema names that no longer resolve are dropped, so the array may be shorter
				// than the number of permission rows.
				Schema user = lookup_user(rs.getString(1));
				if (user != null)
					rights.addElement(user);
			}

			Schema[] users = new Schema[rights.size()];
			rights.copyInto(users);
			return users;
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(ops);
			close(rs);
		}

		return null;
	}

	/**
	 * Returns the shared flag of the given node.
	 */
	boolean get_shared(NUMBER node) throws PersistentStoreException {
		ResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			ops = getSharedStatement();
			ops.setNUMBER(1, node);
			ops.execute();
			rs = ops.getResultSet();

			if (rs.next())
				return rs.getBoolean(1);
			else
				throw new PersistentStoreException(
					"Unable to read shared flag from persistent store");
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(ops);
			close(rs);
		}
		return false;
	}

	/**
	 * Get the shared object for an OjdsReference, creating it if no shared
	 * object exists for the reference's current last modified time. If the
	 * shared data can no longer be found, the node's last modified time is
	 * updated and the lookup is retried once.
	 * @param recurse - will be false if this is an attempt to retrieve a
	 *        recently deleted data object
	 */
	Object get_shared_object(
		boolean recurse,
		OjdsReference ref,
		Name name, Context context, Hashtable env)
		throws Exception {
		OracleResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			//Read from server(inode) so that the java timestamp is in ms
			Timestamp lastMod = new Timestamp(get_last_modified(ref.node).getTime());
			ops = getSharedObjMemStatement();
			ops.setNUMBER(1, ref.node);
			ops.setTimestamp(2, lastMod);
			ops.execute();
			rs = (OracleResultSet)ops.getResultSet();
			// The query locks the row with "for update". The commit releases that lock once the
			// key has been read.
			if (rs.next()) {
				commitTxn();
				String key = rs.getString(1);
				try {
					SharedDataHandle handle = Handle.lookupSharedData(key);
					if (handle != null)
						return handle.access();
					else {
						update_last_modified(ref.node);
						commitTxn();
						return get_shared_object(false, ref, name, context, env);
					}
				} catch (ClassNotResolvedException e) {
					// Only the first attempt refreshes and retries. A resolution failure on the
					// retry is reported as ActivationException, so the recursion goes at most one
					// level deep.
					if (! recurse) {
						ActivationException aex =
							new ActivationException(
								"Cannot activate shared data:" + e.toString());
						aex.setRootCause(e);
						throw aex;
					} else {
						update_last_modified(ref.node);
						commitTxn();
						return get_shared_object(false, ref, name, context, env);
					}
				}
			} else
				return create_shared_object(ref, lastMod, name, context, env);
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(ops);
			close(rs);
		}
		return null;
	}

	/**
	 * Returns array of users that have write rights on this object.
	 *
	 *@return An array containing all users with write rights on
	 *        this object.
	 */
	Schema[] get_write_rights(NUMBER node) throws PersistentStoreException {
		return get_rights(node, WRITE);
	}

	/**
	 * Creates the prepared statement for retrieving an attribute. An attribute
	 * can have only one value so only one row will ever be returned.
	 *
	 */
	private OraclePreparedStatement getAttributeStatement()
		throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(getAttributesQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
		return ops;
	}

	/**
	 * Creates the prepared statement for retrieving the bindings from the
	 * namespace.
	 *
	 */
	private OraclePreparedStatement getBindingsStatement() throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(getBindingsQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
		return ops;
	}

	/**
	 * Creates the prepared statement for retrieving a binding from the
	 * namespace.
	 *
	 */
	private OraclePreparedStatement getBindingStatement() throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(getBindingQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
		//All bindings are unique so we only want to pick up a single record.
		ops.setRowPrefetch(1);
		return ops;
	}

	/**
	 * Creates the prepared statement for retrieving the timestamp of an object.
	 *
	 */
	private OraclePreparedStatement getLastModifiedStatement()
		throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(getLastModifiedQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
		//If passed a valid object ID exactly one record will be retrieved.
		ops.setRowPrefetch(1);
		return ops;
	}
	/**
 * Creates a prepared statement for retrieving the owner of an object.
 * @throws SQLException
 */
	OraclePreparedStatement getOwnerStatement() throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(getOwnerQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
		//If passed a valid object ID exactly one record will be retrieved.
		ops.setRowPrefetch(1);
		return ops;
	}

	/**
	 * Creates the prepared statement for retrieving the reference address set
	 * of a reference.
	 *
	 */
	private OraclePreparedStatement getReferenceAddrsStatement()
		throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(getRefAddrsQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
		// A reference may have many address rows, including split pieces, so rows are fetched 40
		// at a time.
		ops.setRowPrefetch(40);
		return ops;
	}

	/**
	 * Creates the prepared statement for retrieving the reference properties of
	 * a reference.
	 *
	 */
	private OraclePreparedStatement getReferenceStatement()
		throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(getReferenceQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
			//If passed a valid object ID exactly one record will be retrieved.
		ops.setRowPrefetch(1);
		return ops;
	}

	/**
	 * Creates the prepared statement for retrieving the rights of an object
	 * stored in the NameSpace.
	 *
	 */
	OraclePreparedStatement getRightsStatement() throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(getRightsQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
		return ops;
	}

	/**
	 * Creates the prepared statement for retrieving the shared Object Identity.
	 *
	 */
	private OraclePreparedStatement getSharedObjMemStatement()
		throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(
				getSharedObjMemQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
		//If passed a valid object ID, TimeStamp and key exactly one record will be retrieved.
		ops.setRowPrefetch(1);
		return ops;
	}

	/**
	 * Creates the prepared statement for retrieving the shared flag of a
	 * node.
	 *
	 */
	private OraclePreparedStatement getSharedStatement() throws SQLException {
		OraclePreparedStatement ops =
			(OraclePreparedStatement) con.prepareStatement(getSharedQuery);
		ops.setEscapeProcessing(false);
		ops.setCheckBindTypes(false);
		//If passed a valid object ID exactly one record will be retrieved.
		ops.setRowPrefetch(1);
		return ops;
	}

	/**
	 * Returns true if this node has children under it in the namespace.
	 *
	 *@param parent The current node in the namespace
	 *@return <b>true</b> if the node has children bindings
	 *@throws PersistentStoreException If an SQLException is raised while
	 * accessing the database.
	 */
	boolean has_bindings(NUMBER parent) throws PersistentStoreException {
		ResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {

			ops = getBindingsStatement();
			ops.setNUMBER(1, parent);
			ops.execute();
			rs = ops.getResultSet();

			// Like list_context, the '.' and '..' rows are not counted as children.
			while (rs.next()) {
				String id = rs.getString(2);
				if (!".".equals(id) && !"..".equals(id))
					return true;
			}
			return false;
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(ops);
			close(rs);
		}
		return false;
	}

	/**
	 * List all the bindings under a given node.
	 *
	 */
	NamingEnumeration list_context(NUMBER parent)
		throws PersistentStoreException {
		OracleResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			try {
				OjdsNamingEnumeration bindings =
					new OjdsNamingEnumeration();

				ops = getBindingsStatement();
				ops.setNUMBER(1, parent);
				ops.execute();
				rs = (OracleResultSet)ops.getResultSet();

				while (rs.next()) {
					NamespaceBinding binding = new NamespaceBinding(
						parent,
						rs.getNUMBER(1),
						rs.getString(2),
						rs.getNUMBER(3)
							);

					// Bindings named '.' and '..' are excluded from listings.
					if (!".".equals(binding.id) && !"..".equals(binding.id)) {
						bindings.addElement(binding.binding());
					}
				}

				return bindings;
			} catch (SQLException e) {
				sql_error(e);
			}
		} finally {
			close(ops);
			close(rs);
		}
		return null;
	}

	/**
	 * Enumerate all the bindings under a given node.
	 *
	 */
	Enumeration list_context_bindings(NUMBER parent)
		throws PersistentStoreException {
		OracleResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			Vector bindings = new Vector();
			ops = getBindingsStatement();
			ops.setNUMBER(1, parent);
			ops.execute();
			rs = (OracleResultSet)ops.getResultSet();

			while (rs.next()) {
				NamespaceBinding binding = new NamespaceBinding(
					parent, rs.getNUMBER(1), rs.getString(2), rs.getNUMBER(3)
					);

				if (!".".equals(binding.id) && !"..".equals(binding.id))
					bindings.addElement(binding);
			}

			return bindings.elements();
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(ops);
			close(rs);
		}

		return null;
	}

	/**
	 * Load the RefAddrs from the persistent store so that this Reference can
	 * be dereferenced. This is a private method and should only be called
	 * by load_reference(OjdsReference).
	 *
	 */
	private Vector load_addrs(NUMBER node) throws SQLException, PersistentStoreException {
		OracleResultSet rs = null;
		OraclePreparedStatement ops = null;
		
		try {
			// Create the empty vector with which we load the refAddrs so that we
			// can load the addresses from the ojds$refAddr$ table.
			Vector addrs = new Vector();
	
	
			// Retrieve the actual addresses. There may be more than one row with
			// the same sequence number, so make sure that you collect them
			// properly when we are parsing the resultset. More than one row
			// will have the same sequence number if an address was split during
			// encoding(ie if it was longer than the limit).
			ops = getReferenceAddrsStatement();
			ops.setNUMBER(1, node);
			ops.execute();
			rs = (OracleResultSet)ops.getResultSet();
			boolean more = rs.next();
			// Rows arrive ordered by ref_seq, then ref_minor_seq. A ref_minor_seq of SINGULAR (0)
			// or null is a whole address. Values 1, 2, 3 and so on are consecutive pieces of one
			// address sharing the same ref_seq. For example, a 9000-character string is stored as
			// pieces of 4000, 4000 and 1000 with minor sequences 1, 2 and 3.
			while (more) {
				boolean isString;
				byte[] b = null;
				String s = null;
				String key = rs.getString(2);
				NUMBER seq = rs.getNUMBER(5);
				NUMBER type = rs.getNUMBER(1);
				isString = type.equals(STRING_ADDR);
				if (isString || type.equals(BINARY_ADDR)) {
					if (isString)
						s = rs.getString(3);
					else
						b = rs.getBytes(4);
				} else
					throw new PersistentStoreException(
						"Unknown reference address type");
	
				NUMBER splitFlag = rs.getNUMBER(6);
	
				//Initialize the flags.
				boolean split =
					(splitFlag != null && !splitFlag.equals(SINGULAR));
	
				// Advance before the split branch, so the loop below starts on the second piece
				// and the first piece is already in s or b.
				more = rs.next();
				if (split) {
	
					StringBuffer sBuff = null;
					ByteArrayOutputStream bos = null;
	
					// Initialize the pieces
					if (isString) {
						// Initial capacity only; an address longer than twice the piece limit
						// still grows the buffer.
						sBuff = new StringBuffer(MAX_STRING_ADDR_SIZE * 2);
						sBuff.append(s);
					} else {
						bos =
							new ByteArrayOutputStream(
								MAX_BYTE_ADDR_SIZE * 2);
						try {
							bos.write(b);
						} catch (java.io.IOException e) {
							// Actually there is no way this could ever happen.
							System.out.println("Should never happen!!!!");
							e.printStackTrace();
							throw new IllegalStateException(
								"IOException during write to ByteArrayOutputStream! "
									+ e.getMessage());
						}
	
					}
					NUMBER next_seq = null;
					// Appends pieces until the result set ends or ref_seq changes. On exit the
					// cursor already sits on the next address's first row, which is why the outer
					// loop does not call next() again.
					do {
						if (isString)
							sBuff.append(rs.getString(3));
						else
							try {
								bos.write(rs.getBytes(4));
							} catch (java.io.IOException e) {
								// Actually there is no way this could ever happen.
								System.out.println("Should never happen!!!!");
								e.printStackTrace();
								throw new IllegalStateException(
									"IOException during write to ByteArrayOutputStream! "
										+ e.getMessage());
							}
	
						// Get us a next sequence number if there is a next row,
						// 'cause it is still good after we have incremented down
						// the resultset and we can save ourselves a call to
						// 'seq.equals' if there isn't one. Note: We are assuming
						// that the two types are the same here; we have to since
						// it came from the same table in the same query!!
						more = rs.next();
						if (more) {
							next_seq = rs.getNUMBER(5);
						}
	
					} while (more && seq.equals(next_seq));
	
					if (isString) {
						s = sBuff.toString();
					} else
						b = bos.toByteArray();
				}
	
				if (isString)
					addrs.add(new StringRefAddr(key, s));
				else
					addrs.add(new BinaryRefAddr(key, b));
			}
	
			return addrs;
		} finally {
			close (ops);
			close (rs);		
		}
	}

	void load_reference(OjdsReference ref) throws PersistentStoreException {
		OracleResultSet rs = null;
		OraclePreparedStatement ops = null;

		try {
			Vector refAddrValues = new Vector();

			ops = getReferenceStatement();
			ops.setNUMBER(1,ref.node);
			ops.execute();
			rs = (OracleResultSet)ops.getResultSet();
			if (rs.next())
				ref.initialize(rs.getString(1),
							   rs.getString(2),
							   rs.getString(3),
							   rs.getBoolean(4),rs.getBoolean(5));
			else
				throw new PersistentStoreException("Reference data does not exist!");
			// Closed before load_addrs runs its own query on this connection. The finally block
			// closes it again, which is harmless.
			close(rs);

			// The second initialize supplies the addresses. The first initialize, from the inode
			// row, must already have succeeded.
			ref.initialize(load_addrs(ref.node));
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(ops);
			close(rs);
		}
	}

	static Schema lookup_user(String owner) throws PersistentStoreException {
		if (owner == null) {
			throw new IllegalArgumentException (
				"Request to lookup a null owner!");
		}
		// "PUBLIC" maps to the public schema without a lookup. Otherwise a user is tried first and
		// then a role. If neither is found, the result is null.
		if (owner.equals("PUBLIC")) {
			return Schema.publicSchema;
		}

		try {
			Schema user = Schema.lookup(owner);
			if (user == null) {
				user = Schema.lookupRole(owner);
			}
			return user;
		} catch (Exception e) {
			e.printStackTrace();
			PersistentStoreException ex = 
				new PersistentStoreException("Unable to retrieve owner");
			ex.setRootCause(e);
			throw ex;
		}
	}
	
	/**
	 * (Re)bind a binding in the context creating it if neccecary.
	 * @param binding The binding to be rebound
	 */
	void rebind(NamespaceBinding binding) throws PersistentStoreException {
		OracleCallableStatement call = null;

		try {
			call =
				(OracleCallableStatement) con.prepareCall("begin ojds_context.relink(:1, :2, :3, :4); end;");
			call.setNUMBER(1, binding.parent);
			call.setString(2, binding.id);
			call.setNUMBER(3, binding.child);
			call.setNUMBER(4, binding.binding_type);
			call.execute();
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(call);
		}
	}

	/**
	 * Replaces the value of an attribute creating it if neccecary.
	 */
	void replace_attribute(NUMBER node, String attrID, byte[] objectBits)
		throws NamingException {
		OraclePreparedStatement stmt = null;
		OutputStream out = null;
		ResultSet rs = null;

		try {

			// Uses the same insert-then-write pattern as create_attribute. Any existing
			// attribute is deleted first, so its value is replaced.
			BLOB blob = null;
			delete_attribute(node, attrID);

			// Insert an empty blob and then update it
			stmt =
				(OraclePreparedStatement) con.prepareStatement(
					"insert into ojds$attributes$ (node, id, data)" +
					" values (:1, :2, empty_blob())");

			stmt.setNUMBER(1,node);
			stmt.setString(2,attrID);
			stmt.execute();

			//Close and Re-open the statement
			close(stmt);

			stmt =
				(OraclePreparedStatement) con.prepareStatement(
					"select data from ojds$attributes$ where node = :1 and id = :2");
			stmt.setNUMBER(1, node);
			stmt.setString(2, attrID);
			stmt.executeQuery();
				rs = stmt.getResultSet();
			
			if (rs.next()) {
				blob = (oracle.sql.BLOB) rs.getObject(1);
				out = blob.getBinaryOutputStream();
				out.write(objectBits);
				out.flush();
				out.close();						
			} 
			else {
				throw new java.sql.SQLException("Unable to retrive temporary blob");
			}	

		} catch (java.io.IOException e) {
			throw new PersistentStoreException(NamespaceErrors.msg("IO_EXCEPTION_WRITING_BLOB", e.getMessage()));
		} catch (SQLException e) {
			// Since at this point an attribute already got inserted we must
			// roll back the transaction at a higher level
			if (e.getErrorCode() == ERROR_ALREADY_EXIST)
				throw new javax
					.naming
					.NameAlreadyBoundException(NamespaceErrors.msg("ALREADY_BOUND", attrID));
			else
				sql_error(e);
		} finally {
			close(stmt);
			close(out);
			close(rs);
		}
	}
	
/**
 * Set the users who can execute node.
 * @param node
 * @param users
 */
	void set_execute_rights(NUMBER node, Schema[] users)
		throws PersistentStoreException {
		String[] schemas = new String[users.length];
		for (int i = 0; i < users.length; i++) {
			schemas[i] = users[i].getName();
		}
		set_rights(node, EXECUTE, schemas);
	}

	/**
	 * Set the owner of the node.
	 *
	 */
	void set_owner(long node, Schema user) throws PersistentStoreException {
		PreparedStatement pstmt = null;
			
		// A null user leaves the owner unchanged.
		if (user == null) {
			return;
		}

		ResultSet rs = null;
		try {
			pstmt =
					con.prepareStatement(
						"update ojds$inode$ set owner = ? where node = ?");
			pstmt.setString(1, user.getName());
			pstmt.setLong(2, node);
			pstmt.execute();
		} catch (SQLException e) {
			sql_error(e);

		} finally {
			close(pstmt);
			close(rs);
		}
	}
	
 	/**
 	 * Set the owner of the node.
 	 */
	 void set_owner(NUMBER node, Schema user) throws PersistentStoreException {
	 	try {
		 	// longValue can throw SQLException. It is converted like any other SQL failure.
		 	set_owner(node.longValue(), user);
	 	}
		catch(SQLException e) {
			sql_error(e);	
		}
	}

/**
  * Set the users who can read node.
 * @param node
 * @param users
 */
	void set_read_rights(NUMBER node, Schema[] users)
		throws PersistentStoreException {
		String[] schemas = new String[users.length];
		for (int i = 0; i < users.length; i++) {
			schemas[i] = users[i].getName();
		}
		set_rights(node, READ, schemas);
	}

	private void set_rights(NUMBER node, NUMBER right, String[] schemas)
		throws PersistentStoreException {
		OraclePreparedStatement pstmt = null;
		// All rows for this right are deleted before the new list is inserted, so the call
		// replaces the set of holders rather than adding to it.
		try {
			pstmt =
				(OraclePreparedStatement) con.prepareStatement(
					"delete from ojds$permissions$ where node = :1 and type = :2");
			pstmt.setNUMBER(1, node);
			pstmt.setNUMBER(2, right);
			pstmt.execute();
			close(pstmt);

			pstmt =
				(OraclePreparedStatement) con.prepareStatement(
					"insert into ojds$permissions$ (node, schema, type) values (:1, :2, :3)");
			for (int i = 0; i < schemas.length; i++) {
				if (schemas[i] != "") {
					pstmt.setNUMBER(1, node);
					pstmt.setString(2, schemas[i]);
					pstmt.setNUMBER(3, right);
					pstmt.execute();
				}
			}

		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(pstmt);
		}
	}
	
/**
  * Set the users who can write this object.
 * @param node
 * @param users
 */
	void set_write_rights(NUMBER node, Schema[] users)
		throws PersistentStoreException {
		String[] schemas = new String[users.length];
		for (int i = 0; i < users.length; i++) {
			schemas[i] = users[i].getName();
		}
		set_rights(node, WRITE, schemas);
	}

	private byte[][] splitBytes(byte[] source) {
		// An empty array still yields one empty block, so one row is written and the address is
		// not lost on reload.
		if (source.length == 0) {
			byte[][] rslt = new byte[1][];
			rslt[0] = source;
			return rslt;
		}

		// Ceiling division by MAX_BYTE_ADDR_SIZE. For example, 4500 bytes gives 2 + 1 = 3 blocks
		// of 2000, 2000 and 500 bytes. Exactly 4000 bytes gives 2 full blocks.
		int blocks =
			source.length / MAX_BYTE_ADDR_SIZE
				+ (source.length % MAX_BYTE_ADDR_SIZE > 0 ? 1 : 0);
		byte[][] rslt = new byte[blocks][];

		// Loop through all but the last block
		for (int i = 0; i < blocks - 1; i++) {
			byte[] bytes = new byte[MAX_BYTE_ADDR_SIZE];
			System.arraycopy(source, i * MAX_BYTE_ADDR_SIZE, bytes, 0, MAX_BYTE_ADDR_SIZE);
			rslt[i] = bytes;
		}

		//Do the last block
		byte[] bytes =
			new byte[source.length - (blocks - 1) * MAX_BYTE_ADDR_SIZE];
		System.arraycopy(source, (blocks - 1) * MAX_BYTE_ADDR_SIZE, bytes, 0, bytes.length);
		rslt[blocks - 1] = bytes;

		return rslt;
	}

	private String[] splitString(String source) {
		// An empty string still yields one empty piece, so the address keeps its row.
		if (source.length() == 0) {
			String[] rslt = new String[1];
			rslt[0] = source;
			return rslt;
		}

		// Ceiling division by MAX_STRING_ADDR_SIZE. For example, 9000 characters gives 2 + 1 = 3
		// pieces of 4000, 4000 and 1000.
		int blocks =
			source.length() / MAX_STRING_ADDR_SIZE
				+ (source.length() % MAX_STRING_ADDR_SIZE > 0 ? 1 : 0);
		String[] rslt = new String[blocks];

		for (int i = 0; i < blocks - 1; i++) {
			int beginIndex=i * MAX_STRING_ADDR_SIZE;
			rslt[i] = source.substring(beginIndex,beginIndex + MAX_STRING_ADDR_SIZE);
		}

		// The last piece takes the remainder, which is 1 to MAX_STRING_ADDR_SIZE characters long.
		rslt[blocks - 1] =
			source.substring((blocks - 1) * MAX_STRING_ADDR_SIZE);

		return rslt;
	}

	/**
	 * Always throws, so the return statements after each catch that calls this are never reached.
	 */
	void sql_error(SQLException e) throws PersistentStoreException {
		e.printStackTrace();
		throw new PersistentStoreException(NamespaceErrors.msg("SQL_EXCEPTION", e.getMessage()));
	}

	void unbind(NUMBER parent, String name) throws PersistentStoreException {
		OracleCallableStatement call = null;

		try {
			call =
				(OracleCallableStatement) con.prepareCall("begin ojds_context.unlink(:1, :2); end;");
			call.setNUMBER(1, parent);
			call.setString(2, name);
			call.execute();
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(call);
		}
	}

	/**
	 * Updates the value of an attribute. This method will fail if the attribute
	 * doesn't exist.
	 */
	void update_attribute(long node, String attrID, byte[] objectBits)
		throws NamingException {
		PreparedStatement stmt = null;
		CallableStatement cs = null;
		OutputStream out = null;
		ResultSet rs = null;

		try {

			// The update clears the data to empty_blob(). If no row matches, it changes nothing,
			// and the select below then finds no row.
			BLOB blob = null;

			// Reset the blob to empty and then write it
			stmt =
				con.prepareStatement(
					"update ojds$attributes$ set data = empty_blob() " +
					"where node = :1 and id = :2");

			stmt.setLong(1,node);
			stmt.setString(2,attrID);
			stmt.execute();

			//Close and Re-open the statement
			close(stmt);

			stmt =
				con.prepareStatement(
					"select data from ojds$attributes$ where node = :1 and id = :2");
			stmt.setLong(1, node);
			stmt.setString(2, attrID);
			stmt.executeQuery();
				rs = stmt.getResultSet();
			
			if (rs.next()) {
				blob = (oracle.sql.BLOB) rs.getObject(1);
				out = blob.getBinaryOutputStream();
				out.write(objectBits);
				out.flush();
				out.close();						
			} 
			else {
				throw new java.sql.SQLException("Unable to retrive temporary blob");
			}	

		} catch (java.io.IOException e) {
			throw new PersistentStoreException(NamespaceErrors.msg("IO_EXCEPTION_WRITING_BLOB", e.getMessage()));
		} catch (SQLException e) {
			// Error code 0 (ERROR_NOT_EXIST) also covers the missing-row SQLException thrown
			// above, so both cases reach the caller as NameNotFoundException.
			if (e.getErrorCode() == ERROR_NOT_EXIST)
				throw new javax
					.naming
					.NameNotFoundException(NamespaceErrors.msg("NOT_BOUND", attrID));
			else
				sql_error(e);
		} finally {
			close(stmt);
			close(cs);
			close(out);
			close(rs);
		}
	}

	void update_attribute(NUMBER node, String attrID, byte[] objectBits)
		throws NamingException {
		OraclePreparedStatement stmt = null;
		OutputStream out = null;
		ResultSet rs = null;

		try {

			BLOB blob = null;

			// Reset the blob to empty and then write it
			stmt =
				(OraclePreparedStatement) con.prepareStatement(
					"update ojds$attributes$ set data = empty_blob() " +
					"where node = :1 and id = :2");

			stmt.setNUMBER(1,node);
			stmt.setString(2,attrID);
			stmt.execute();

			//Close and Re-open the statement
			close(stmt);

			stmt =
				(OraclePreparedStatement) con.prepareStatement(
					"select data from ojds$attributes$ where node = :1 and id = :2");
			stmt.setNUMBER(1, node);
			stmt.setString(2, attrID);
			stmt.executeQuery();
				rs = stmt.getResultSet();
			
			if (rs.next()) {
				blob = (oracle.sql.BLOB) rs.getObject(1);
				out = blob.getBinaryOutputStream();
				out.write(objectBits);
				out.flush();
				out.close();						
			} 
			else {
				throw new java.sql.SQLException("Unable to retrive temporary blob");
			}	

		} catch (java.io.IOException e) {
			throw new PersistentStoreException(NamespaceErrors.msg("IO_EXCEPTION_WRITING_BLOB", e.getMessage()));
		} catch (SQLException e) {
			// Error code 0 (ERROR_NOT_EXIST) also covers the missing-row SQLException thrown
			// above, so both cases reach the caller as NameNotFoundException.
			if (e.getErrorCode() == ERROR_NOT_EXIST)
				throw new javax
					.naming
					.NameNotFoundException(NamespaceErrors.msg("NOT_BOUND", attrID));
			else
				sql_error(e);
		} finally {
			close(stmt);
			close(out);
			close(rs);
		}
	}


	/**
	 * Update the last_modified column in ojds$inode$.
	 *
	 */
	void update_last_modified(NUMBER node) throws PersistentStoreException {
		OraclePreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt =
				(OraclePreparedStatement) con.prepareStatement(
					"update ojds$inode$ set last_modified = sysdate where node = :1");
			pstmt.setNUMBER(1, node);
			pstmt.execute();
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(pstmt);
			close(rs);
		}
	}

/**
 * Updates the references node, class_name, classFactory and addresses.
 * @param node
 * @param className
 * @param addrs
 * @param classFactory
 * @param classFactoryLocation
 * @param isContext
 * @param shared
 */
	void update_reference(
		NUMBER node,
		String className,
		Vector addrs,
		String classFactory,
		String classFactoryLocation,
		boolean isContext,
		boolean shared)
		throws PersistentStoreException {
		OraclePreparedStatement pstmt = null;

		ResultSet rs = null;

		try {
			// Update the main record
			pstmt =
				(OraclePreparedStatement) con.prepareStatement(
					"update ojds$inode$ set class_name = :1, class_factory = :2, class_factory_location = :3, is_context = :4, shared = :5 where node = :6");

			// Parameters are bound by index, so the order of the calls is irrelevant. The node
			// goes to :6.
			pstmt.setNUMBER(6, node);
			pstmt.setString(1, className);
			pstmt.setString(2, classFactory);
			pstmt.setString(3, classFactoryLocation);
			pstmt.setBoolean(4, isContext);
			pstmt.setBoolean(5, shared);
			pstmt.execute();
			close(pstmt);

			// Delete the old references
			pstmt =
				(OraclePreparedStatement) con.prepareStatement(
					"delete from ojds$refaddr$ where node = :1");
			pstmt.setNUMBER(1, node);
			pstmt.execute();
			close(pstmt);

			// No addresses to update?
			if (addrs.size() == 0)
				return;

			// Initialize the little bits
			Enumeration addr_data = addrs.elements();
			pstmt =
				(OraclePreparedStatement) con.prepareStatement(
					"insert into ojds$refaddr$ (node, ref_seq, ref_kind, ref_type, ref_string, ref_bytes, ref_minor_seq) values (:1, :2, :3, :4, :5, :6, :7)");

			pstmt.setNUMBER(1, node);
			int i = 0;
			// Every piece of one address is written with the same ref_seq i and minor sequences
			// starting at 1. A single-piece address uses SINGULAR (0) instead. load_addrs depends
			// on exactly this layout to put the pieces back together.
			while (addr_data.hasMoreElements()) {
				Object next = addr_data.nextElement();
				pstmt.setInt(2, i);

				// The address kind is chosen by trying a cast. Anything that is neither a
				// StringRefAddr nor a BinaryRefAddr fails with PersistentStoreException, after
				// earlier addresses in the vector have already been inserted.
				try {
					// First try as a StringRefAddr
					StringRefAddr refAddr = (StringRefAddr) next;
					pstmt.setNUMBER(3, STRING_ADDR);
					pstmt.setString(4, refAddr.getType());
					// The unused column of each row is bound to null, so a string row never keeps
					// bytes from a previous binary row, and the reverse.
					pstmt.setBytes(6, null);

					// Check to see if you have to split
					String[] split = splitString((String) refAddr.getContent());
					if (split.length == 1) {
						pstmt.setNUMBER(7, SINGULAR);
						pstmt.setString(5, split[0]);
						pstmt.execute();
					} else
						// Run along the array
						for (int j = 0; j < split.length; j++) {
							pstmt.setNUMBER(7, new NUMBER(j + 1));
							pstmt.setString(5, split[j]);
							pstmt.execute();
						}

				} catch (ClassCastException e) {
					try {
						BinaryRefAddr refAddr = (BinaryRefAddr) next;
						pstmt.setNUMBER(3, BINARY_ADDR);
						pstmt.setString(4, refAddr.getType());
						pstmt.setString(5, null);

						// Check to see if you have to split
						byte[] bytes = (byte[]) refAddr.getContent();
						byte[][] split = splitBytes(bytes);
						if (split.length == 1) {
							pstmt.setNUMBER(7, SINGULAR);
							pstmt.setBytes(6, split[0]);
							pstmt.execute();
						} else
							// Run along the array
							for (int j = 0; j < split.length; j++) {
								pstmt.setNUMBER(7,new NUMBER(j + 1));
								pstmt.setBytes(6, split[j]);
								pstmt.execute();
							}

					} catch (ClassCastException ex) {
						throw new PersistentStoreException("Invalid reference address type: " + next.getClass().getName());
					}
				}

				i++;
			}

		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(pstmt);
			close(rs);
		}
	}

	/**
	 * Update the shared flag, in ojds$inode$
	 *
	 */
	void update_shared(NUMBER node, boolean shared)
		throws PersistentStoreException {
		OraclePreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt =
				(OraclePreparedStatement) con
					.prepareStatement(
						"update ojds$inode$ set shared = :1 where node = :2");
			pstmt.setNUMBER(2, node);
			pstmt.setBoolean(1, shared);
			pstmt.execute();
		} catch (SQLException e) {
			sql_error(e);
		} finally {
			close(pstmt);
			close(rs);
		}
	}

}
