/*
 * Copies every byte written to out onto aux as well. writeAux turns the copying off for writes
 * only, while flush and close always reach both streams, out first.
 */
package oracle.aurora.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** An OutputStream that copies to an auxiliary OutputStream.
  */
public class TeeOutputStream extends FilterOutputStream {

  public OutputStream aux;
  public boolean writeAux;

  public TeeOutputStream(OutputStream out,OutputStream aux) {
    super(out);
    this.aux = aux;
    writeAux = true;
  }

  public void write(int b)
  throws IOException {
    out.write(b);
    if ( writeAux )
      aux.write(b);
  }

  public void write(byte[] b)
  throws IOException {
    out.write(b);
    if ( writeAux )
      aux.write(b);
  }

  /**
   * Overriding this sends arrays whole to both streams instead of through FilterOutputStream's
   * per-byte loop.
   */
  public void write(byte[] b, int off, int len)
  throws IOException {
    out.write(b,off,len);
    if ( writeAux )
      aux.write(b,off,len);
  }

  //
  // aux needs to be flushed too.
  //
  public void flush()
  throws IOException {
    out.flush();
    aux.flush();
  }

  public void close()
  throws IOException {
    out.flush();
    aux.flush();
    out.close();
    aux.close();
  }
}
