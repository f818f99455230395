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
}
