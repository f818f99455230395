package oracle.aurora.util;

import java.io.IOException;

/**
 * A stream that can be positioned at a byte offset.
 */
public interface SeekableInputStream {
    /**
     * pos is a long, so offsets beyond the int range are reachable.
     */
    void seek(long pos) throws IOException;
}
