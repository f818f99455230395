// Stand-in for the host's embedded compiler: a class location seen as a compiler entity, as used
// by oracle.aurora.rdbms.OracleLocatorInterface.
package sun.tools.java;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

public class ExternalLocation extends ExternalEntity {
    final ClassLocation location;
    private final QName name;

    public ExternalLocation(ClassLocation location, int kind, QName name) {
        super(kind);
        this.location = location;
        this.name = name;
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(location.getContents());
    }

    public QName getQualifiedName() {
        return name;
    }

    public boolean equals(Object other) {
        return other instanceof ExternalLocation && ((ExternalLocation)other).location == location
            && ((ExternalLocation)other).kind == kind;
    }

    public int hashCode() {
        return location.hashCode() + kind;
    }
}
