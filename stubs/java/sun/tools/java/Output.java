// Stand-in for the host's embedded compiler: where the locator reports, as used by
// oracle.aurora.rdbms.OracleLocatorInterface.
package sun.tools.java;

public interface Output {
    void output(String msg);
}
