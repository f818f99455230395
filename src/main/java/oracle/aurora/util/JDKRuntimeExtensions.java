package oracle.aurora.util;

/**
 * Field sizes and object overheads of a client JDK's VM (a 64-bit VM
 * with compressed references: 12-byte object header, 16 for arrays).
 */
public class JDKRuntimeExtensions extends RuntimeExtensions {
    public JDKRuntimeExtensions() {
        // The argument order must match the parameters of the RuntimeExtensions constructor.
        super(1, 1, 2, 2, 4, 8, 4, 8, 4, 12, 16);
    }
}
