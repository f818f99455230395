/*
 * Caps reads from the wrapped stream at expect bytes, keeping the running count in read. close is
 * a no-op, so the wrapped stream stays open. A timeout is printed to standard output and then
 * rethrown.
 */
package oracle.aurora.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * <p>FixedLengthInputStream limits reads from the underlying stream
 * (like a socket input) to a fixed number of bytes.  Closing it leaves
 * the underlying stream open.
 */
public class FixedLengthInputStream extends FilterInputStream {

  protected int expect;
  protected int read;

  public FixedLengthInputStream (InputStream in, int expect) {
    super(in);
    this.expect  = expect;
    this.read = 0;
  }
  
  public int available() throws IOException {
    // Never reports more than the bytes still allowed.
    return Math.min(expect - read, in.available());
  }

  public void close() {
    // Do nothing so that the underlying stream does not close.
  }

  public int read () throws IOException {
    int result = 0;
    try {
      // Once the limit is reached, returns -1 without touching the wrapped stream.
      result = (read >= expect) ? -1 : in.read();
    } catch (InterruptedIOException e) {
      handleTimeOut(e, 1);
    }

    if (result != -1)
      ++read;

    return result;
  }

  public int read (byte buf [], int off, int len) throws IOException {
    int result = 0;
    try {
      // The request is clamped to the remaining allowance. For example, with expect 10, read 7 and
      // len 8, only 3 bytes are requested.
      result = ((read >= expect ) ? -1 : in.read(buf, off, Math.min(expect - read, len)));
    } catch (InterruptedIOException e) {
      handleTimeOut(e, len);
    }

    // A result of -1 is not added, so read never drops below its count.
    if (result != -1)
      read = read + result;

    return result;
  }

  /**
   * Always rethrows, so a caller's code after the catch never runs on a timeout.
   */
  protected void handleTimeOut(InterruptedIOException e, long attempt) throws InterruptedIOException {
    System.out.println("\nSocket timeout! [expect: " + expect + ", read: " + read + ", attempt: " + attempt + "]");
    e.printStackTrace();
    e.fillInStackTrace();
    throw e;
  }
  
  public long skip (long len) throws IOException {
    long result = 0;
    try {
      // Skipping is clamped the same way, and it returns 0 once the limit is reached.
      result = (read >= expect ? 0 : in.skip(Math.min(expect - read, len)));
    } catch (InterruptedIOException e) {
      handleTimeOut(e, len);
    }

    read += result;

    return result;
  }
}
