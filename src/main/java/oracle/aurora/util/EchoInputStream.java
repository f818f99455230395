/*
 * Wraps an input stream and copies every byte it reads into a second output stream while writeEcho
 * is true; close flushes the echo and closes both streams.
 */
package oracle.aurora.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is a simple FilterInputStream object which
 * echoes to another OutputStream all read data.
 *
 */

public class EchoInputStream extends FilterInputStream {
  public OutputStream echo;
  public boolean writeEcho;

  public EchoInputStream (InputStream in, OutputStream echo) {
    super(in);
    this.echo = echo;
    writeEcho = true;
  }

  public int
  read() throws IOException
  {
    int val = this.in.read();
    // A result of -1 marks end of stream and is not a byte, so it is not echoed.
    if (this.writeEcho && val != -1)
      echo.write(val);
    return val;
  }

  public int
  read(byte b[]) throws IOException
  {
    int val = this.in.read(b);
    // Only a positive count is echoed; a result of 0 or -1 writes nothing.
    if (this.writeEcho && val > 0) 
      echo.write(b, 0, val);
    return val;
  }

  public int
  read(byte b[], int off, int len) throws IOException
  {
    int val = this.in.read(b, off, len);
    // Echoes just the bytes filled in this call, starting at off.
    if (this.writeEcho && val > 0)
      echo.write(b, off, val);
    return val;
  }

  public void
  close() throws IOException
  {
    echo.flush();
    this.in.close();
    echo.close();
  }
}
