// Stand-in for the host VM's JIT debugging helper, as used by oracle.aurora.rdbms.HandleClassReference.
package oracle.aurora.zephyr.util;

public class Debug {
    /** Fails with the message when the condition does not hold. */
    public static void assert_(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
