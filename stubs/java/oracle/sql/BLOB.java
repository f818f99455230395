// Stand-in for the database vendor's client library: a binary LOB.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * Stand-in for the database vendor's client library: a binary LOB. The stand-in keeps the bytes
 * in memory; a BLOB read from a row holds that row's bytes, and a BLOB bound to a statement sends
 * its bytes. Only the members the callers use, plus what java.sql.Blob requires.
 */
public class BLOB extends Datum implements Blob
{
    private byte[] bytes;

    public BLOB(byte[] b)
    {
        bytes = (b == null ? new byte[0] : b);
    }

    /**
     * The connection, cache flag and duration are ignored; the vendor's temporary BLOB lives in
     * the database session.
     */
    public static BLOB createTemporary(Connection conn, boolean cache, int duration)
        throws SQLException
    {
        return new BLOB(null);
    }

    public synchronized void trim(long len) throws SQLException
    {
        truncate(len);
    }

    public synchronized void truncate(long len) throws SQLException
    {
        bytes = Arrays.copyOf(bytes, (int) Math.min(len, bytes.length));
    }

    public synchronized long length()
    {
        return bytes.length;
    }

    public synchronized byte[] getBytes(long pos, int len)
    {
        int from = (int) Math.min(pos - 1, bytes.length);
        return Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + len));
    }

    /** All the bytes, for the driver's binds. */
    public synchronized byte[] getBytes()
    {
        return bytes.clone();
    }

    public InputStream getBinaryStream()
    {
        return new ByteArrayInputStream(getBytes());
    }

    public InputStream getBinaryStream(long pos, long len)
    {
        return new ByteArrayInputStream(getBytes(pos, (int) len));
    }

    public OutputStream getBinaryOutputStream() throws SQLException
    {
        return setBinaryStream(1);
    }

    /** Writes from pos (1-based) on; the bytes land in the BLOB when the stream is flushed or closed. */
    public OutputStream setBinaryStream(final long pos)
    {
        return new ByteArrayOutputStream()
        {
            long at = pos;

            public void flush()
            {
                setBytes(at, toByteArray());
                at += size();
                reset();
            }

            public void close()
            {
                flush();
            }
        };
    }

    public int setBytes(long pos, byte[] b)
    {
        return setBytes(pos, b, 0, b.length);
    }

    public synchronized int setBytes(long pos, byte[] b, int off, int len)
    {
        int at = (int) pos - 1;
        if (at + len > bytes.length)
            bytes = Arrays.copyOf(bytes, at + len);
        System.arraycopy(b, off, bytes, at, len);
        return len;
    }

    public long position(byte[] pattern, long start) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("BLOB.position");
    }

    public long position(Blob pattern, long start) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("BLOB.position");
    }

    /**
     * Does nothing here; the vendor's free releases the LOB.
     */
    public void free()
    {
    }
}
