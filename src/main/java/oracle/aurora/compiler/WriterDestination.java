/*
 * Pairs a character writer with a path as a compilation destination; it offers no byte stream, so
 * getStream returns null.
 */
package oracle.aurora.compiler;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Encapsulates a writer and a path.
 *
 */

public class WriterDestination implements Destination {
    Writer writer;
    String path;

    public WriterDestination(Writer writer, String path) {
        this.writer = writer;
        this.path = path;
    }

    public OutputStream getStream() {
        return null;
    }

    public Writer getWriter() {
        return writer;
    }

    public String getPath() {
        return path;
    }
}
