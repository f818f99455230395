package oracle.aurora.rdbms;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import oracle.aurora.util.SeekableInputStream;

/**
 * Seekable stream over a handle's contents; the position is tracked here in pos while the data is
 * read natively.
 */
class HandleInput extends java.io.InputStream implements SeekableInputStream {
  Handle handle;
  /**
   * The total is fetched once and cached, so a length change after the first query is not seen.
   */
  int total_available_=-1;	// cached total length, -1 until first queried
  int pos;
  boolean closedp;
  boolean forCompiler;

  public HandleInput(Handle handle, boolean forCompiler) throws java.io.IOException {
    this.handle = handle;
    pos=0;
    closedp=false;
    this.forCompiler=forCompiler;
  }
  public HandleInput(Handle handle) throws java.io.IOException {
    this(handle, false);
  }

  public int read() throws java.io.IOException {
    int x=0;
    try {x=read(null, 0, 1, null);}
    catch (oracle.aurora.rdbms.KGEException e) {
      // The native failure is rethrown with the calling method added to its message.
      e.amendMessageAndRethrow(this + ".read()");
    }
    return x;
  }


  // read(null, off, len, obj_pinned) - use uncached copy of a handle
  //   The obj_pinned arg to read is an object to which the source
  // schema is attached.
  private native int read(byte b[], int off, int len, String obj_pinned)
       throws java.io.IOException, oracle.aurora.rdbms.KGEException;


  public int read(byte b[], int off, int len) throws java.io.IOException {
    int x=0;
    try {x=read(b, off, len, null);}
    catch (oracle.aurora.rdbms.KGEException e) {
      e.amendMessageAndRethrow(this + ".read(byte[], int, int)");
    }
    return x;
  }

  private native int total_available(String obj_pinned)
       throws oracle.aurora.rdbms.KGEException;

  private int total_available() {
    int x=0;
    try {x=total_available(null);}
    catch (oracle.aurora.rdbms.KGEException e) {
      e.amendMessageAndRethrow(this + ".total_available");
    }
    return x;
  }

  public int available() {
    if (total_available_ == -1) {
      total_available_= total_available();

    }
    // The file remembers the position, so we must use this into
    // account.
    return total_available_ - pos;
  }


  // set the file pointer.  most streams can only read/write to/from the
  // current point in the stream; a file, however, can set any position
  public void seek(long position) throws java.io.IOException {
    if (position < 0)
      throw new java.io.IOException("Seek position cannot be negative");
    if (total_available_ == -1)
      total_available_ = total_available();
    // Seeking exactly to the end is allowed; only positions past it fail.
    if (position > total_available_)
      throw new java.io.EOFException("Attempt to seek beyond end of stream");
    // The bound check above keeps the cast to int from losing bits.
    pos=(int)position;
  }


  public long skip(long n) {
    // A negative skip is clamped so pos never goes below 0; a positive one is clamped to the bytes
    // left.
    if (n < -(long)pos) n = (long)-pos;
    else if (n > 0) {
      int a = available();
      if (n > a) n = a;
    }
    // Returns the bytes actually moved, which may be negative for a backward skip.
    pos += n;
    return n;
  }


  public void close() throws java.io.IOException {
    close_();
  }


  private native void close_() throws java.io.IOException;

  Handle getHandle() {
    return handle;
  }
}
