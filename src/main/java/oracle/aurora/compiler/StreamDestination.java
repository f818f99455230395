/*
 * Pairs an output stream with a path as a compilation destination and hands out either the raw
 * stream or a character writer over it.
 */
package oracle.aurora.compiler;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Binds a stream to a compilation destination.
 *
 */

public class StreamDestination implements Destination {
    OutputStream out;
    Writer writer;
    String path;

    public StreamDestination(OutputStream out, String path) {
        this.out = out;
        this.path = path;
    }

    public OutputStream getStream() {
        return out;
    }

    public Writer getWriter() {
        // The writer is created on first request with the platform default encoding and is reused
        // after that, so all callers share one writer over the stream.
        if (writer == null)
            writer = new OutputStreamWriter(out);
        return writer;
    }

    public String getPath() {
        return path;
    }
}
