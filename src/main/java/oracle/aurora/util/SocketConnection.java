/*
 * Opens or wraps a socket, applies an optional read timeout and exposes buffered streams over it.
 * A static table maps protocol names to default ports, and a static counter rises in init() and
 * falls in close() to report open connections.
 */
package oracle.aurora.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

/** A buffered socket connection.
  * Allocates a socket and remembers the allocation state.
  */

public class SocketConnection {

  protected Socket socket;
  protected BufferedInputStream instream;
  protected BufferedOutputStream outstream;

  /** Table of default ports for protocol */
  protected static Hashtable defaultPorts;
  static {
    defaultPorts = new Hashtable();
    addDefaultPort("http", 80);
  }
  public static int getDefaultPort(String protocol) {
    Integer ip = (Integer)defaultPorts.get(protocol);
    // Returns -1 for a protocol with no registered default, which the URL constructor treats as an
    // error.
    return ip == null ? -1 : ip.intValue();
  }
  public static void addDefaultPort(String protocol, int port) {
    defaultPorts.put(protocol, new Integer(port));
  }

  static int nOpen = 0;
  public SocketConnection(URL url, int timeout)
    throws IOException
  {
    int port = url.getPort();
    if (port == -1) { // No port given
      port = getDefaultPort(url.getProtocol());
      if (port == -1) {
        throw new IOException("No port or default given for protocol: " +
          url.getProtocol());
      }
    }
    init(new Socket(url.getHost(), port), timeout);
  }
  
  public SocketConnection(Socket s, int timeout) throws IOException {
    init(s, timeout);
  }

  protected void init(Socket s, int timeout) throws IOException {
    nOpen ++;
    socket = s;
    // A timeout of -1 leaves the socket's timeout setting unchanged.
    if (timeout != -1) {
      socket.setSoTimeout(timeout);
    }
    instream = new BufferedInputStream(socket.getInputStream());
    outstream = new BufferedOutputStream(socket.getOutputStream());
  }

  public InputStream getInputStream() {
    return instream;
  }
  public OutputStream getOutputStream() {
    return outstream;
  }

  public void flush() throws IOException {
    outstream.flush();
  }

  public static int nOpenSockets() {
    return nOpen;
  }
  public void close() throws IOException {
    // A flush failure is held so the socket is still closed and the counter decremented before it
    // is rethrown.
    IOException flushFailure = null;
    try {
      flush();
    } catch (IOException e) {
      flushFailure = e;
    }
    // closing socket closes streams
    socket.close();
    instream = null;
    outstream = null;
    nOpen--;
    if (flushFailure != null) {
      throw flushFailure;
    }
  }
  public Socket getSocket() {
    return socket;
  }
}
