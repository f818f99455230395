/*
 * Creates one SYS loader that accepts only names starting with oracle.aurora.zephyr. and
 * initialises each root class through it, then returns that same loader on every later call.
 */
package oracle.aurora.rdbms;

/** Holds a single SYS-owned non-delegating loader for the JIT classes,
 *  shared across all schemas.
 */
public final class JITClassPrivateLoader {

  private static final String[] ROOT_CLASSES = { "oracle.aurora.zephyr.JITDriver",
						 "oracle.aurora.zephyr.vm.VMField",
						 "oracle/aurora/zephyr/vm/VMConcreteMethod",
						 "oracle/aurora/zephyr/vm/VMCallSiteMethod",
						 "oracle/aurora/zephyr/vm/VMSigpolyMethod" };

  private static ClassLoader loader = null;

  /**
   * If any Class.forName throws, loader is already assigned, so later calls return it at once
   * without loading the remaining roots.
   */
  private static ClassLoader loadJITClassesPrivately() throws ClassNotFoundException {
    if (loader == null) {
      loader = NonDelegatingSessionPrivateClassLoader.getSYSInstance(
	     new NonDelegatingSessionPrivateClassLoader.FQNPredicate() {
		  public boolean conforms(String fqn) {
		    return fqn.startsWith("oracle.aurora.zephyr.");
		  }
              });
      // Load them
      for (int i = 0; i < ROOT_CLASSES.length; ++i) 
	Class.forName(ROOT_CLASSES[i],
	                      true,
			      loader);
    }
    return loader;
  }
}
