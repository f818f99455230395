// Stand-in for the host VM's natives of oracle.aurora.vm.OracleRuntime.
package standin.vm;

public class OracleRuntimeNatives
{
    /** Every package may be defined by the session's class loaders. */
    public static boolean definePackage(String slashName)
    {
        return true;
    }

    /** Ends the calling session after the current call. */
    public static void exitSession(int status)
    {
        standin.db.Ojvmjava.exitSession();
    }
}
