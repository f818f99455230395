// Stand-in for the host's embedded compiler: the place of a source or class the compiler reads or
// writes, as used by oracle.aurora.rdbms.OracleLocatorInterface. Its contents are kept in memory.
package sun.tools.java;

import java.io.ByteArrayOutputStream;

public class ClassLocation {
    protected final String name;
    protected final int kind;
    protected final ByteArrayOutputStream contents = new ByteArrayOutputStream();

    public ClassLocation(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public byte[] getContents() {
        return contents.toByteArray();
    }

    public String toString() {
        return name;
    }
}
