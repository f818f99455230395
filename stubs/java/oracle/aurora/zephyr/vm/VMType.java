// Stand-in for the host VM's JIT type model, as used by oracle.aurora.rdbms.HandleClassReference.
package oracle.aurora.zephyr.vm;

/** A type the VM knows. */
public abstract class VMType {
}
