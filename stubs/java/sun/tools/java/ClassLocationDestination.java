// Stand-in for the host's embedded compiler: a compiler destination writing into a class
// location, as used by oracle.aurora.rdbms.OracleLocatorInterface.
package sun.tools.java;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import oracle.aurora.compiler.Destination;

public class ClassLocationDestination implements Destination {
    private final ClassLocation location;

    public ClassLocationDestination(ClassLocation location) {
        this.location = location;
    }

    public ClassLocation getLocation() {
        return location;
    }

    public OutputStream getStream() {
        return location.contents;
    }

    public Writer getWriter() {
        return new OutputStreamWriter(location.contents, StandardCharsets.UTF_8);
    }

    public String getPath() {
        return location.getName();
    }
}
