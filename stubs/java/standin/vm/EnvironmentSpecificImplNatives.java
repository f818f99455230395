// Stand-in for the host VM's natives of oracle.aurora.rdbms.EnvironmentSpecificImpl.
package standin.vm;

import java.nio.charset.Charset;

import oracle.aurora.rdbms.EnvironmentSpecificImpl;

public class EnvironmentSpecificImplNatives
{
    /** The server's default charset. */
    public static String getDefaultFileEncoding()
    {
        return Charset.defaultCharset().name();
    }

    /** The server's log (standard error) gets each denied permission with its grant hint. */
    public static void trackSecurityException(EnvironmentSpecificImpl impl, String message)
    {
        System.err.println("standin-db: " + message);
    }

    /** The stand-in keeps no network access lists, so connections need no check. */
    public static boolean checkConnectCanSkip(EnvironmentSpecificImpl impl)
    {
        return true;
    }

    /** The stand-in keeps no network lockdown. */
    public static boolean checkNetworkLockdown0(EnvironmentSpecificImpl impl, String host, int port, short type)
    {
        return false;
    }

    /** File access goes to the security manager, if one is installed. */
    public static void checkFileAccess0(EnvironmentSpecificImpl impl, String path)
    {
        if (System.getSecurityManager() != null)
            System.getSecurityManager().checkRead(path);
    }
}
