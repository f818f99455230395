package oracle.aurora.util;

/**
 * Field sizes and object overheads of the VM inside the database
 * server: 32-bit references, an 8-byte object header and 12 for arrays.
 */
public class AuroraRuntimeExtensions extends RuntimeExtensions {
    public AuroraRuntimeExtensions() {
        super(1, 1, 2, 2, 4, 8, 4, 8, 4, 8, 12);
    }
}
