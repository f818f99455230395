/*
 * Reports a fixed runtime version string through the static accessor.
 */
package oracle.aurora.vm;

public class CurrentJDK {
    private final static String ver = "1.8.0_461";

    public static String version() {
        return ver;
    }

}
