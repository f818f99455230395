package oracle.aurora.util;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * This class behaves just like its parent, OutputStream, but internally
 * stages its input buffer before sending the data over its stream.
 *
 * In addition to the OutputStream API, this class also provides
 * a constructor for setting the buffer size, its getBufferSize
 * method returns the current buffer size, and the setBufferSize
 * method can  adjust it on the fly. Note that the setBufferSize method
 * does not flush the current stream buffer, it simply routes all future
 * data to the new buffer allocated (the old stream buffer contents are
 * dropped).
 */
public class BufferedOutputStream extends OutputStream {

  protected OutputStream  out;
  protected byte[]        buff;
  protected int           offset;
  protected boolean       closed;

  /**
   * Default staging size used when no size is given to the constructor.
   */
  public static final int DEF_BUFF_SIZE = 2037;

  public BufferedOutputStream (OutputStream stream) {
    this(stream, DEF_BUFF_SIZE);
  }

  public BufferedOutputStream (OutputStream stream, int buffSize) {
    out    = stream;
    buff   = new byte [buffSize];
    offset = 0;
    closed = false;
  }

  /**
   * Set/get the current buffer size of the peer.
   */
  public int getBufferSize () {
    return buff.length;
  }
  public int setBufferSize (int size) {
    int result = buff.length;
    // The old buffer and its unwritten bytes are dropped, and offset starts again at the
    // beginning of the new buffer.
    buff = new byte[size];
    offset = 0;
    return result;
  }

  /**
   * Write a single byte to the underlying stream 
   * out but stage it first.
   */
  public void write (int b)
    throws IOException
  {
    // Flushes lazily, only when a byte arrives and the buffer is full.
    if (offset >= buff.length) flush();
    buff[offset++] = (byte)(b & 0xFF);
  }

  /**
   * Spin until the given number of milliseconds has passed.
   */
  protected void busyWait (int msec) {
    long start = System.currentTimeMillis();
    while ((System.currentTimeMillis() - start) < msec) { }
  }
  protected int wait = 0;

  /** 
   * Set the number of milliseconds to busy-wait after each buffer flush
   * while writing a byte array larger than the free buffer space.
  */
  public void setBusyWait(int msec) {
	 wait = msec;
  }

  /**
   * Write a range of bytes through the buffer, flushing it each
   * time it fills up.
   */
  public void write (byte[] b, int off, int len)
    throws IOException
  {
    // copy as much of the input as fits into the current buff
    int space = (buff.length - offset);
    // The fast path copies the input into the buffer without writing to the stream.
    if (len <= space) {
      System.arraycopy(b, off, buff, offset, len);
      offset += len;
      return;
    } else {
      System.arraycopy(b, off, buff, offset, space);
      offset += space;
      off += space;
      len -= space;
    }	    

    do {
      flush(); 
      if (wait > 0) { busyWait(wait); }
      // Each round fills at most one whole buffer. The final partial chunk stays staged until the
      // next flush.
      int toCopy = Math.min(len, buff.length);
      System.arraycopy(b, off, buff, 0, toCopy);
      offset = toCopy;

      off += toCopy;
      len -= toCopy;
    } while (len > 0);
  }

  /**
   * Flush out the current stage buffer.
   */
  public void flush ()
    throws IOException
  {
    // Make sure to flush only the contents in the current buffer
    out.write(buff, 0, offset);
    out.flush();
    // Reset after the write so that an IOException leaves the staged bytes in place.
    offset = 0;
  }

  /** 
   * Flush the buffer and close the underlying stream; later calls
   * do nothing.
   */
  public void close ()
    throws IOException
  {
    // A second close does not touch the stream, which is already closed.
    if (closed) return;
    flush();
    out.close();
    closed = true;
  }
}
