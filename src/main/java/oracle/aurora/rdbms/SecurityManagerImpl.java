package oracle.aurora.rdbms;

import java.io.FileDescriptor;
import java.lang.reflect.Member;
import java.security.Permission;

import oracle.aurora.rdbms.security.PolicyTable;
import oracle.aurora.rdbms.security.PolicyTableManager;
import oracle.aurora.security.JServerPermission;
import oracle.aurora.vm.EnvironmentSpecific;
import oracle.aurora.vm.HotLoader;

import sun.security.util.SecurityConstants;

/**
 * An implementation of the SecurityManager class.
 * <p>
 * A <i>security manager</i> is a class that allows applications to
 * implement a <i>security policy</i>. It allows the system to
 * find out what operations the code is trying to perform, so that it can
 * decide whether to allow or disallow them.
 * <code>checkPermission</code> is the most general check method.
 *
 * @see RuntimePermission
 */

public final class SecurityManagerImpl extends SecurityManager
{
    private static final RuntimePermission readFileDescriptorPermission =
        new RuntimePermission("readFileDescriptor");

  private PolicyTable policyTable = null;

  /**
   * Set while the policy table loads, and reset in finally even when loading fails.
   */
  private boolean inTableInitialization = false;
  
  public SecurityManagerImpl()
  {
    super();

    getPolicyTable();
  }

  public PolicyTable getPolicyTable()
  {
    if (policyTable == null)
    {
      try
      {
        inTableInitialization = true;
        // On failure the exception is only printed and policyTable stays null, so the next call
        // retries.
        policyTable = PolicyTableManager.getTable();
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        inTableInitialization = false;
      }
    }
    return policyTable;
  }

    private native boolean checkDir(String f);
  
    /**
     * Security check for reading from a resource.
     */

    public void checkRead(Handle h)
    {
	if (h instanceof ResourceHandle) {
	    // Resource handles are checked by execute privilege of the concrete current schema. A type
	    // change during the check counts as denial.
	    Schema actor = Schema.currentSchema().concreteSchema();
	    boolean ok;
	    try {
		ok = h.hasExecutePrivilege(actor);
	    } catch (ObjectTypeChangedException ex) {
		ok = false;
	    }
	    if (! ok) {
		String msg = "cannot read " + h +
		    " because " + actor +
		    " does not have execute privilege on it";
		throw new SecurityException(msg);
	    }
	} else {
	    // Other handles are checked against the base schema with the dotted long name, so edition
	    // views share one permission target.
	    Schema schema = h.schema().baseSchema();
	    String objName = DbmsJava.longName(h.name()).replace('/','.');
	    Permission p = new HandlePermission(schema, objName, "read");
	    checkPermission(p);
	}
    }
  
    /**
     * Security check for reading a file descriptor; the runtime
     * permission "readFileDescriptor" controls access.
     */
    public void checkRead(FileDescriptor fd)
    {
        if (fd == null) {
            throw new NullPointerException("file descriptor can't be null");
        }
        checkPermission(readFileDescriptorPermission);
    }
    
    /**
     * Security check for using reflection to access a class's
     * non-public members.
     */
  public void checkMemberAccess(Class clazz, int which)
  {
      if (clazz == null) {
          throw new NullPointerException("class can't be null");
      }
      if (which != Member.PUBLIC) {
          /*
           * If the class whose members are to be accessed is in the same
           * schema as the caller, then no permission check is made.
           */
          Class[] stack = getClassContext();
          /* Just to be on the safe side, test the stack depth. */
          boolean doCheck = true;
          // Stack depth below 4 keeps doCheck true, so the permission check runs.
          if (stack.length >= 4) {
              /*
               * This class (SecurityManagerImpl) is called by
               * Class.checkMemberAccess; so we're really interested
               * in the grandparent stack entry.
               */
              Class caller = stack[3];
              Handle callerHandle = ClassHandle.lookup(caller);
              Handle targetHandle = ClassHandle.lookup(clazz);
              if (callerHandle != null) {
                  if (targetHandle != null) {
                      // Same base schema means no check, even across editions.
                      if (callerHandle.schema().baseSchema().ownerNumber() ==
                          targetHandle.schema().baseSchema().ownerNumber()) {
                          doCheck = false;
                      }
                  }
              } else if (targetHandle == null) {
                  // Non-database classes skip the check only when they share a class loader.
                  if (caller.getClassLoader() == clazz.getClassLoader()) {
                      doCheck = false;
                  }
              }
          }
          if (doCheck) {
              checkPermission(SecurityConstants.CHECK_MEMBER_ACCESS_PERMISSION);
          }
      }
  }
  
  /**
   * Checks the specified permission and may throw SecurityException.
   * No check is made while saving hot-loaded state or during bootstrap.
   * @param perm the Permission to be checked
   */

    public void checkPermission(Permission perm)
    {
	// Checks are skipped entirely while saving hot-loaded state or during bootstrap.
	if (!HotLoader.inSave() &&
            !EnvironmentSpecific.getInBootStrap())
	{
	    super.checkPermission(perm);
	}
    }

    /**
     * Support for debugger: checks the debug permission.
     */
  public void checkCanDebug()
  {
    JServerPermission.check("Debug");
  }
}
