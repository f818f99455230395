package oracle.aurora.compiler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/** A place to which a compilation result is written.
  * @see CompilerInterface#getDestination
  */
public interface Destination {
    /** The stream for binary output. */
    OutputStream getStream() throws IOException;

    /** The writer for character output. */
    Writer getWriter() throws IOException;

    /** A printable path for the destination. */
    String getPath();
}
