package oracle.aurora.jndi.ojds;

import java.util.Date;

import javax.naming.NamingException;

import oracle.aurora.rdbms.Schema;

/**
 *
Every object that needs to support a discretionary access control system
needs to implement this interface.  <br><br>

See 
{@link oracle.aurora.jndi.sess.ProtectedObjectFactory} 
for information on how objects can obtain a refernece to an implementation of this interface.  <br><br>

Note that for all of the <code>check</code> methods the caller is always the user that 
has called the method that you are in. This holds true regardless of definers
rights, so the caller might not be the logedin user. 
<br><br>

 * @see oracle.aurora.jndi.sess.ProtectedObjectFactory
 */

public interface ProtectedObject
{

	/**
	Get the owner of the protected object. 
	@return The owner of the protected object.
	@see oracle.aurora.rdbms.Schema
	@throws NamingException See exception message.
	 */
	public Schema getOwner() throws NamingException;

	/*<term>Set a new owner.</term> 
	<listitem>
	 The caller must be an owner of the 
	protected object in order to changing the owner of an object.
	To change the owner to or from the public account the caller must
	have DBA (SYSTEM) role. <br>
	*/
	/**
	Set the owner of the protected object. 
	@param schema The new owner of the object.
	@throws NamingException If the caller does not have <code>ALTER PUBLIC</code> system
	priveledges when altering to <code>PUBLIC</code>.<br>
	If the user is not an owner of the object
	If the schema does not exist.
	If the user that owned the object has been dropped and owner has been set to the
	<code>PUBLIC</code> schema. <br>
	oracle.aurora.rdbms.Schema
	 */
	public void setOwner(Schema schema) throws NamingException;

	/**
	Get the read rights of the protected object. 
	@return An array of Schemas that have read rights on this object.
	@see oracle.aurora.rdbms.Schema
	@throws NamingException See the exception message. 
	 */
	public  Schema[] getReadRights() throws NamingException;

	/**
	Set the read rights of the protected object. 
	@param schemas An array of Schmas that will recieve read rights on the object.
	@see oracle.aurora.rdbms.Schema
	@throws NamingException If the caller is not an owner of the protected object.<br>
	If any of the Schema in the schemas argument does not exist. <br>
	If the caller attempts to grant read rights to PUBLIC and does not have
	<code>ALTER PUBLIC</code> system privileges.  
	If not all schemas could be granted. Some schemas might be granted but there is
	no way of determinining which one it was that failed to be granted. 
	 */
	public void setReadRights(Schema[] schemas) throws NamingException;

	/**
	Get the write rights of the protected object. 
	@return An array of schemas that has write rights on this object. 
	@see oracle.aurora.rdbms.Schema
	@throws NamingException See the exception message. 
	 */
	public  Schema[] getWriteRights() throws NamingException;

	/**
	Set the write rights of the protected object. 
	@param schemas An array of Schmas that will recieve write rights on the object.
	@see oracle.aurora.rdbms.Schema
	@throws NamingException If the caller is not an owner of the protected object.<br>
	If any of the Schema in the schemas argument does not exist. <br>
	If the caller attempts to grant write rights to PUBLIC and does not have
	<code>ALTER PUBLIC</code> system privileges.  
	If not all schemas could be granted. Some schemas might be granted but there is
	no way of determinining which one it was that failed to be granted. 
	 */
	public void setWriteRights(Schema[] schemas) throws NamingException;

	/**
	Get the execute rights of the protected object. 
	@return Array of schmas that has execute rights on this object. 
	@see oracle.aurora.rdbms.Schema
	@throws NamingException See the exception message. 
	 */
	public  Schema[] getExecuteRights() throws NamingException;

	/**
	Set the execute rights of the protected object. 
	@param schemas An array of Schmas that will recieve execute rights on the object.
	@see oracle.aurora.rdbms.Schema
	@throws NamingException If the caller is not an owner of the protected object.<br>
	If any of the Schema in the schemas argument does not exist. <br>
	If the caller attempts to grant execute rights to PUBLIC and does not have
	<code>ALTER PUBLIC</code> system privileges.  
	If not all schemas could be granted. Some schemas might be granted but there is
	no way of determinining which one it was that failed to be granted. 
	 */
	public void setExecuteRights(Schema[] schemas) throws NamingException;

	/**
	Get the last time the protected object was modified. 
	@return The java.util.Date representation of the last modified time stamp. 
	@throws NamingException
	 */
	public Date getLastModified() throws NamingException;

	/**
	Get the creation time stamp of the protected object. 
	@return The java.util.Date representation of the creation time stamp. 
	@throws NamingException See exception message. 
	 */
	public Date getCreationTS() throws NamingException;

	/**
	Check if the caller of this method is the owner of this object. 
	@return <code>true</code> if the caller is an owner of the object, 
	<code>false</code> if not.
	@throws NamingException
	 */
	public boolean check_owner() throws NamingException;
 
	/**
	Check if the caller of this method has read rights on this object. 
	@return <code>true</code> if the caller is an owner of the object 
	or the caller have read rights on the object, 
	<code>false</code> if not.
	@throws NamingException See exception message. 
	 */
	public boolean check_read_rights() throws NamingException;

	/**
	Check if the caller of this method has write rights on this object. 
	@return <code>true</code> if the caller is an owner of the object 
	or the caller have write rights on the object, 
	<code>false</code> if not.
	@throws NamingException See exception message. 
	 */
	public boolean check_write_rights() throws NamingException;

	/**
	Check if the caller of this method has execute rights on this object. 
	@return <code>true</code> if the caller is an owner of the object 
	or the caller have execute rights on the object, 
	<code>false</code> if not.
	@throws NamingException See exception message. 
	 */
	public boolean check_execute_rights() throws NamingException;
}
