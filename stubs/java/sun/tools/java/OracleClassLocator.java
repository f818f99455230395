// Stand-in for the host's embedded compiler: makes the database's class locations, as used by
// oracle.aurora.rdbms.OracleLocatorInterface.
package sun.tools.java;

public class OracleClassLocator {
    /** The stand-in's locations are in memory and cannot fail, so nothing is reported to out. */
    public OracleClassLocator(Output out) {
    }

    public ClassLocation makeSourceClassLocation(String name) {
        return new OracleClassLocation(name, 0);
    }

    /** Kinds of location: 0 a source, 1 a class file (as oracle.aurora.compiler.ExternalEntity). */
    public ClassLocation makeClassLocation(String name, int kind) {
        return new OracleClassLocation(name, kind);
    }
}
