// Stand-in for the host's embedded compiler: the stream compiler messages are written to, as used
// by oracle.aurora.rdbms.OracleLocatorInterface. The messages are kept until the compilation
// ends; terminate(false) (a failed compilation) prints them to standard error.
package sun.tools.javac;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class OracleCompilerErrorOutput extends OutputStream {
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

    public OracleCompilerErrorOutput() {
    }

    public void write(int b) {
        messages.write(b);
    }

    public void write(byte[] b, int off, int len) {
        messages.write(b, off, len);
    }

    public void terminate(boolean ok) {
        if (!ok)
            System.err.write(messages.toByteArray(), 0, messages.size());
        System.err.flush();
        messages.reset();
    }
}
