/*
 * Buffers a stream that must also implement SeekableInputStream, as both constructors cast it, so
 * seek() can move the source and reset the buffer together.
 */
package oracle.aurora.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Permit pseudo-random access to any random access stream. 
  */
public class SeekableBufferedInputStream extends BufferedInputStream 
  implements SeekableInputStream
{
  public SeekableBufferedInputStream(InputStream in) {
    super(in);
    sin =(SeekableInputStream) in;
  }

  public SeekableBufferedInputStream(InputStream in, int size) {
    super(in, size);
    sin = (SeekableInputStream) in;
  }

  public void seek(long pos) throws IOException {
    sin.seek(pos);
    // Bytes already buffered belong to the old position, so the mark is dropped and the buffer
    // emptied before refilling from the new position; if that read returns nothing, count stays 0.
    markpos = -1;    // -- suggested by BufferedInputStream.reset()
    count = 0;
    this.pos = 0;    // -- ditto
    int n = in.read(buf, this.pos, buf.length);
    if (n > 0) {
      count = n;
       // -- ditto, from BufferedInputStream.read()
    }
  }

  public long skip(long n) throws IOException {
      long total_skipped = 0;
      // super.skip may move fewer bytes than asked, so it repeats until n is used up or a call
      // skips none.
      while (n > 0) {
          long skipped = super.skip(n);
          if (skipped == 0) {
              break;
          }
          n -= skipped;
          total_skipped += skipped;
      }

      return total_skipped;
  }

  public InputStream getInternalStream() {
    return (InputStream) sin;
  }

  /** Internal reference to the source */
  SeekableInputStream sin;

}
