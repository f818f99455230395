package oracle.aurora.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Buffers streams and converts between bytes and characters in one
 * encoding (the platform's default when none is given).
 */
public class IOCopy {
    /**
     * Null means the platform's default encoding.
     */
    private String encoding;

    public IOCopy() {
        this(null);
    }

    public IOCopy(String encoding) {
        this.encoding = encoding;
    }

    public Reader toReader(InputStream in) {
        // An encoding this VM does not support falls back to the default here, while
        // toReader(byte[], String) throws instead.
        if (encoding != null) {
            try {
                return new BufferedReader(new InputStreamReader(in, encoding));
            } catch (UnsupportedEncodingException e) {
                // fall back on the default encoding
            }
        }
        return new BufferedReader(new InputStreamReader(in));
    }

    /**
     * A reader over the bytes of the named object, in this encoding.
     */
    public Reader toReader(byte[] bytes, String name) throws IOException {
        // Not buffered: the bytes are already in memory.
        InputStream in = new ByteArrayInputStream(bytes);
        if (encoding == null)
            return new InputStreamReader(in);
        try {
            return new InputStreamReader(in, encoding);
        } catch (UnsupportedEncodingException e) {
            // The name only labels the message.
            throw new IOException("unsupported encoding " + encoding + " for " + name);
        }
    }

    /**
     * Reads all characters of in and returns them encoded in this encoding.
     */
    public byte[] toEncoded(Reader in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With an unsupported encoding this throws UnsupportedEncodingException, an IOException,
        // before any character is read.
        Writer w = (encoding == null) ? new OutputStreamWriter(bytes)
                                      : new OutputStreamWriter(bytes, encoding);
        char[] buf = new char[4096];
        for (int n; (n = in.read(buf)) != -1; )
            w.write(buf, 0, n);
        // Closing flushes the encoder's pending bytes, so toByteArray must come after it. The
        // reader in is left open.
        w.close();
        return bytes.toByteArray();
    }

    /**
     * A null stream stays null.
     */
    public InputStream toBuffered(InputStream in) {
        // An already buffered stream is returned as is, so buffers never stack.
        if (in == null || in instanceof BufferedInputStream)
            return in;
        return new BufferedInputStream(in);
    }

    public OutputStream toBuffered(OutputStream out) {
        if (out instanceof java.io.BufferedOutputStream)
            return out;
        return new java.io.BufferedOutputStream(out);
    }
}
