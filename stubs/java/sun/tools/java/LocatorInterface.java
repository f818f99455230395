// Stand-in for the host's embedded compiler: the compiler's view of where sources come from and
// where results go, as extended by oracle.aurora.rdbms.OracleLocatorInterface. Each result goes
// to a class location of the locator.
package sun.tools.java;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

import oracle.aurora.compiler.Destination;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

public class LocatorInterface {
    private OracleClassLocator locator;
    private PrintWriter out;

    public LocatorInterface() {
    }

    public void setLocator(OracleClassLocator locator) {
        this.locator = locator;
    }

    public void setOut(PrintWriter out) {
        this.out = out;
    }

    /** A destination for the result of the given kind compiled from source, named what. */
    public Destination getDestination(ExternalEntity source, QName what, int kind) throws FileNotFoundException {
        if (locator == null)
            throw new FileNotFoundException(what + ": no locator");
        return new ClassLocationDestination(locator.makeClassLocation(what.toString(), kind));
    }

    /** The class location of an entity made by a locator, or null. */
    public static ClassLocation toLocation(ExternalEntity e) {
        return e instanceof ExternalLocation ? ((ExternalLocation)e).location : null;
    }

    public void close() {
        if (out != null)
            out.flush();
    }
}
