/*
 * Creates the runtime MXBean, registers it with the platform MBean server and offers permission
 * checks for management access. The bean is made once under the class lock and reused.
 * Registration and unregistration run inside doPrivileged, and their checked failures are rethrown
 * as Error.
 */
package oracle.aurora.rdbms;

import java.lang.management.ManagementFactory;
import java.lang.management.ManagementPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;

/**
 * Factory class for instantiating MXBeans for Oracle JVM.
 */
class MXBeanFactory {
  private MXBeanFactory() {}
    
  private static OracleRuntimeMXBImpl oracleRuntimeMXBImpl = null;

  /**
   * Returns the singleton Oracle Runtime MXBean.
   */
  public synchronized static OracleRuntimeMXBean getOracleRuntimeMXBean() {
    if (oracleRuntimeMXBImpl == null) {
      oracleRuntimeMXBImpl = new OracleRuntimeMXBImpl();
    }
    return oracleRuntimeMXBImpl;
  }
  
  private static Permission monitorPermission = new ManagementPermission("monitor");
  private static Permission controlPermission = new ManagementPermission("control");
  
  /**
   * With no security manager installed no check is made, so every caller passes.
   */
  static void checkAccess(Permission p)
      throws SecurityException {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(p);
    }
  }
  
  static void checkMonitorAccess() throws SecurityException {
    checkAccess(monitorPermission);
  }
  
  static void checkControlAccess() throws SecurityException {
    checkAccess(controlPermission);
  }
  
  private static void addMBean(MBeanServer mbs, Object mbean, String mbeanName)
  {
    addMBean(mbs, mbean, mbeanName, false);
  }
  
  /**
   * With ignoreConflicts, an MBean already registered under the name stays in place and this one
   * is not registered. Other registration failures arrive wrapped in PrivilegedActionException and
   * become an Error.
   */
  private static void addMBean(MBeanServer mbs, final Object mbean, final String mbeanName, 
    final boolean ignoreConflicts)
  {
    try {
      final ObjectName objName = new ObjectName(mbeanName);
      final MBeanServer mbs0 = mbs;
      java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws 
	    InstanceAlreadyExistsException, MBeanRegistrationException, 
	    NotCompliantMBeanException {
	  try {
	    mbs0.registerMBean(mbean, objName);
	  }
	  catch (InstanceAlreadyExistsException e) {
	    if (!ignoreConflicts)
	      throw e;
	  }
	  return null;
	}
      });
    }
    catch (java.security.PrivilegedActionException e) {
      throw new Error("got error" + e);
    }
    catch (MalformedObjectNameException e) {
      throw new Error("got error" + e);
    }
  }

  public static MBeanServer createOracleMXBeans() {
    final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    // Passing true lets a second call find the name taken and still return the server without
    // error.
    addMBean(mbs, getOracleRuntimeMXBean(), "oracle.jvm:type=OracleRuntime", true);
    return mbs;
  }

  /**
   * Removing a name that is not registered is silently ignored; a malformed name becomes an Error.
   */
  private static void unregisterMBean(MBeanServer mbs, String mbeanName)
  {
    try {
      final ObjectName objName = new ObjectName(mbeanName);
      final MBeanServer mbs0 = mbs;
      java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
        public Object run() throws 
	    MBeanRegistrationException, javax.management.RuntimeOperationsException {
	  try {
	  mbs0.unregisterMBean(objName);
	  }
	  catch (javax.management.InstanceNotFoundException e) {
	  }
	  return null;
	}
      });
    }
    catch (java.security.PrivilegedActionException e) {
      throw new Error("got error" + e);
    }
    catch (MalformedObjectNameException e) {
      throw new Error("got error" + e);
    }
  }
}
