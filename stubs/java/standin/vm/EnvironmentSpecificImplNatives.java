// Stand-in for the host VM's natives of oracle.aurora.rdbms.EnvironmentSpecificImpl.
package standin.vm;

import java.nio.charset.Charset;

import oracle.aurora.rdbms.EnvironmentSpecificImpl;

/**
 * The server's file encoding is the JVM's; security denials are written to the server's
 * standard error (the host's trace); connection and file checks go to the security manager, if
 * one is installed, and are skipped without one; the stand-in has no network lockdown.
 */
public class EnvironmentSpecificImplNatives
{
    public static String getDefaultFileEncoding()
    {
        return Charset.defaultCharset().name();
    }

    public static void trackSecurityException(EnvironmentSpecificImpl self, String message)
    {
        System.err.println("security: " + message);
    }

    public static boolean checkConnectCanSkip(EnvironmentSpecificImpl self)
    {
        return System.getSecurityManager() == null;
    }

    public static void checkConnect0(EnvironmentSpecificImpl self, String host, String protocol, int port, boolean https)
    {
        if (System.getSecurityManager() != null)
            System.getSecurityManager().checkConnect(host, port);
    }

    public static boolean checkNetworkLockdown0(EnvironmentSpecificImpl self, String host, int port, short type)
    {
        return false;
    }

    public static void checkFileAccess0(EnvironmentSpecificImpl self, String path)
    {
        if (System.getSecurityManager() != null)
            System.getSecurityManager().checkRead(path);
    }
}
