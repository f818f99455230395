// Stand-in for the database vendor's client library: the driver's trace switch.
package oracle.jdbc.driver;

/**
 * Stand-in for the database vendor's client library: the driver's trace switch. When on, the
 * stand-in driver prints each statement it sends to System.err.
 */
public class OracleLog
{
    static volatile boolean trace;

    public static void setTrace(boolean on)
    {
        trace = on;
    }
}
