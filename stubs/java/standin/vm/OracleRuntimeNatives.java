// Stand-in for the host VM's natives of oracle.aurora.vm.OracleRuntime.
package standin.vm;

public class OracleRuntimeNatives
{
    /** Every package may be defined by the session's class loaders. */
    public static boolean definePackage(String slashName)
    {
        return true;
    }

    /** The server's log (standard error) notes that the security properties may be changed. */
    public static void noteNonStandardSecurityProperties()
    {
        System.err.println("standin-db: java.security properties may not be the standard ones");
    }

    /** Ends the calling session after the current call. */
    public static void exitSession(int status)
    {
        standin.db.Ojvmjava.exitSession();
    }
}
