package oracle.aurora.rdbms.security;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.Permission;

import oracle.aurora.vm.EnvironmentSpecific;
import oracle.aurora.vm.IdNotFoundException;

import jdk.internal.reflect.ReflectionFactory;

/*
 * A representation of a PolicyTableRow for use in RowCache.
 * We add to the PolicyTableRow fields the actual permission
 * class of the row, resolved when the RowInCache is created,
 * and the constructor and arguments used to create the
 * Permission object of the row.
 */

class RowInCache extends RowData {
  
  /*
   * Construct a RowInCache from a PolicyTableRow.
   */
  RowInCache(PolicyTableRow r)
    throws ClassNotFoundException,
	   oracle.aurora.vm.IdNotFoundException
  {
    // permissionClass() may throw ClassNotFoundException or IdNotFoundException; RowCache then
    // drops the row.
    super(r);
    this.permissionClass_ = r.permissionClass();

    // Find the Permission constructor. Do it here.
    Class stringClass = "".getClass();
    if (action == null) {
      try {
	Class[] oneArgParams = { stringClass };
	// ctorArgs is set before the lookup; if the lookup fails, the two-argument branch overwrites
	// it.
	ctorArgs = new Object[] { name };
	ctor = permissionClass_.getConstructor(oneArgParams);
      } catch (Exception e) {}
    }
    // If neither lookup succeeds, ctor stays null.
    if (ctor == null) {
      try {
	Class[] twoArgParams = { stringClass, stringClass };
	ctorArgs = new Object[] { name, action };
	ctor = permissionClass_.getConstructor(twoArgParams);
      } catch (Exception e) {}
    }
  }

  
  /**
   * Obtained once, inside doPrivileged, so the callers' permissions do not decide whether it is
   * available.
   */
  private static ReflectionFactory reflectionFactory =
    (ReflectionFactory) AccessController.doPrivileged
      (new ReflectionFactory.GetReflectionFactoryAction());
  /**
   * Instantiate a new Permission, as specified within this
   * PolicyTableRow. We construct the Permission using reflection.
   *
   */
  Permission instantiate() throws InstantiationException {
    Permission result = null;
    try {
      // The flag is set only around the copy and newInstance call and is cleared on both the
      // success and failure paths.
      EnvironmentSpecific.dontCopyConstructor = ctor;
      // Each call builds a fresh Permission from the cached constructor, reusing the
      // same ctorArgs array.
      result =
	(Permission) ctor
	    .newInstance(ctorArgs);
      EnvironmentSpecific.dontCopyConstructor = null;
      return result;
    } catch (Exception ex) {
      EnvironmentSpecific.dontCopyConstructor = null;
    }
    
    throw new InstantiationException("could not create specified Permission: "
				     + permissionClass_
				     + ", name " + name
				     + ", action " + action);
  }

  /**
   * Class of the permission referred to by this row.
   */
  Class permissionClass() {
    return permissionClass_;
  }

  private Class permissionClass_;

  /* The Permission constructor and its arguments, cached for instantiate(). */
  private Constructor ctor;
  private Object [] ctorArgs;
}
