/*
 * Resource bundle of message texts by key; NamespaceErrors loads it by class name and fills {0}
 * with MessageFormat.
 */
package oracle.aurora.jndi.ojds;

import java.util.ListResourceBundle;

public class
Messages
  extends ListResourceBundle
{
  /**
   * Each row pairs a key with its pattern, and {0} marks where the single argument goes. A key
   * absent from this table makes NamespaceErrors return its fallback text naming the key, followed
   * by the arguments.
   */
  static final Object[][] contents =
  {
    {"ALREADY_BOUND",      "name is already bound: {0}"},
    {"NAME_NOT_EXIST",     "name does not exist: {0}"},
    {"NO_PERMISSION",      "No Permission : {0}"},
    {"NO_PERMISSION_ON_PARENT",      "No permission on parent context"},
    {"INVALID_BIND_OBJECT","Cannot bind object because it is not Reference, Referencable, Serializable.  Or because the object to be bound is null."},
    {"KPRB_CONN_FAIL",     "The RDBMS internal JDBC driver failed to connect"},
    {"EMPTY_NAME",         "Cannot bind to an empty name"},
    {"IO_EXCEPTION_WRITING_BLOB", "I/O exception while writing attribute BLOB"},
    {"IO_EXCEPTION_DESERIALIZING", "I/O exception occured while deserializing attribute"},
    {"SQL_EXCEPTION", "SQL exception occured: {0}"},
    {"NO_SET_EXEC", "Must be Owner to set execute rights"},
    {"NO_SET_OWN", "Must be SYS to set owner"},
    {"NO_SET_READ", "Must be Owner to set read rights"},
    {"NO_SET_SHARED", "Must be Owner to set shared status"},
    {"NO_SET_WRITE", "Must be Owner to set write rights"},
    
    // OJDS messages
    {"NOT_OJDS_URL",       "Supplied URL is not an OJDS URL: {0}"},
    {"CON_MIS",            "URL connection information is missing"},
    {"CON_INV",            "URL Connection format is invalid: {0}"},
    {"CON_CRED",           "User name or credentials not supplied"},
    
    // Client side messages
    {"CLIENT_CTX_FAILURE", "Client context creation failed"},
    {"OPERATION_NOT_SUPPORTED", "Operation not supported"},
    {"NOT_A_CONTEXT", "name is not a Context"}
  };
  
  /**
   * ListResourceBundle reads this to build its lookup. The same static array is returned each
   * time, so changing an entry would change it for every user.
   */
  public Object[][] getContents() { return contents; }
}
