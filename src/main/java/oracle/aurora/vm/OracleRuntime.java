package oracle.aurora.vm;

/**
 * Services of the VM that only the host can give.
 */
public class OracleRuntime {
    /**
     * Only static members, so no instances are made.
     */
    private OracleRuntime() {}

    /**
     * Defines the package of the given slash name, e.g. "a/b/"; false if it could not.
     */
    public static native boolean definePackage(String slashName);

    /**
     * Notes that the security properties may not be the standard ones.
     */
    public static native void noteNonStandardSecurityProperties();

    /**
     * The MD5 digest of the data, as stored with each schema object.
     */
    public static byte[] computeMD5(byte[] data) {
        try {
            // getInstance returns a new MessageDigest on each call, so calls share no digest
            // state.
            return java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so its absence is an internal error.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Ends the session with the given status at the end of the current call.
     */
    public static native void exitSession(int status);
}
