package oracle.aurora.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/** Use one thread to produce a stream of data and another to consume it. 
  * The producer and consumer should be written without knowing
  * about threads or other synchronization issues --- those parts of the code
  * are all in the ProducerConsumer class.
  * <p>
  * The ProducerConsumer synchronizes using
  * itself as the object, after which it is not available for use by ordinary
  * objects.
  */
 
public class ProducerConsumer {
  /** The data source, which writes to a stream. */
  public interface Producer {
    Object writeTo(OutputStream os);
  }
  /** The data sink, which reads from a stream. */
  public interface Consumer {
    Object readFrom(InputStream is);
  }

  /**
   * Hands data to the consumer one chunk at a time: a write waits until the previous chunk is
   * fully drained, stores the new one, then yields to the consumer thread. Both sides share this
   * object's monitor, so only one runs at a time.
   */
  class ProducerStream extends OutputStream {
    public void write(int b) throws IOException {
      synchronized(lock()) {
        if (consumerClosed) {
          // After the consumer closes, further writes fail rather than block forever.
          throw new IOException("Producer overran consumer");
        }
        while (!buffer.empty()) {
          runConsumer();
        }
        buffer.fill((byte)(b&0x0ff));
        runConsumer();
      }
    }
  
    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }
  
    public void write(byte[] b, int off, int len) throws IOException {
      synchronized(lock()) {
        if (consumerClosed) {
          throw new IOException("Producer overran consumer");
        }
        while (!buffer.empty()) {
          runConsumer();
        }
        // Only the array reference is kept, so the caller must not reuse the array until the write
        // returns; the runConsumer calls above and after guarantee that.
        buffer.fill(b, off, len);
        runConsumer();
      }
    }
  
    public void close() {
      synchronized(lock()) {
        if (!producerClosed) {
          producerClosed = true;
          // Wakes the consumer so it sees end of stream.
          runConsumer();
        }
      }
    }
  
    public void finalize() {
      producerClosed = true;
    }
  
    /**
     * Must be called holding the lock. It does not wait once the consumer is closed, so the
     * producer cannot hang on a departed reader.
     */
    void runConsumer() {
      lock().notify();
      if (!consumerClosed) {
        try {
          lock().wait();
        } catch (InterruptedException ex) {
          // ignore
        }
      }
    }
  }

  /**
   * Reads run on the caller's thread; the producer thread is started lazily on the first read that
   * finds the buffer empty.
   */
  class ConsumerStream extends InputStream {
    public int read() {
      synchronized(lock()) {
        getSome();
        if (buffer.empty()) {
          return -1;
        } else {
          return buffer.getByte() & 0xff;
        }
      }
    }
  
    public int read(byte[] b) {
      return read(b, 0, b.length);
    }
  
    /**
     * Returns 0, not -1, when the buffer is empty but the producer has not closed; callers must
     * tolerate zero-length reads. -1 only appears after producerClosed.
     */
    public int read(byte[] b, int off, int len) {
      synchronized(lock()) {
        getSome();
        int available = buffer.count();
        int use = len > available ? available : len;
        buffer.copy(b, off, use);
        int result = use;
        if (result == 0 && producerClosed) {
          result = -1;
        }
        return result;
      }
    }
  
    public int available() {
      synchronized(lock()) {
        return buffer.count();
      }
    }
  
    public void close() {
      synchronized(lock()) {
        if (!consumerClosed) {
          consumerClosed = true;
          buffer.close();
        }
      }
    }
  
    /**
     * Closing on finalize releases a producer blocked in write.
     */
    public void finalize() {
      close();
    }
  
    private void getSome() {
      while (!producerClosed && buffer.empty()) {
        runProducer();
      }
    }
  
    /**
     * If the producer thread has died without closing, it is treated as closed so getSome cannot
     * loop forever.
     */
    private void runProducer() {
      if (pThread == null) {
        pThread = new ProducerThread();
        pThread.start();
      }
      if (!pThread.isAlive()) {
        producerClosed = true;
      }
      if (!producerClosed) {
        lock().notify();
        try {
          lock().wait();
        } catch (InterruptedException ex) {
          // ignore
        }
      }
    }
  }
  
  class ProducerThread extends Thread {
    ProducerThread() {
      super("ProducerThread");
    }
    /**
     * Exceptions other than RuntimeException and Error cannot escape writeTo. A failure marks the
     * producer closed and is kept for run() to rethrow on the consumer's thread.
     */
    public void run() {
      try {
        pResult = producer.writeTo(pStream);
        pStream.close();
      } catch (RuntimeException ex) {
        synchronized(lock()) {
          producerClosed = true;
          runtimeException = ex;
          lock().notify();
        }
      } catch (Error ex) {
        synchronized(lock()) {
          producerClosed = true;
          errorException = ex;
          lock().notify();
        }
      }
    }
  }

  /** A buffer which can hold either one byte or an array slice. */
  static class Buffer {
    byte[] array;
    int xFirst, xEnd;
    boolean oneInB;
    byte b;

    /** Fill with one byte; array is released. */
    void fill(byte b) {
      this.b = b;
      this.oneInB = true;
      this.array = null;
    }

    /** Fill from array slice; note only the array pointer is copied. */
    void fill(byte[] array, int off, int len) {
      this.array = array;
      this.xFirst = off;
      // A length past the array end is clamped: off 10, len 50 on a 40-byte array gives xEnd 40.
      if (len + off <= array.length) {
        this.xEnd = off + len;
      } else {
        // user is asking for more data in range than array contains
        // XXX -- possibly should throw an exception?
        this.xEnd = array.length;
      }
      oneInB = false;
    }

    /** Is the buffer contents exhausted? */
    boolean empty() {
      boolean arrayEmpty = (array == null) || (xFirst >= xEnd);
      return arrayEmpty && !oneInB;
    }

    /** How many bytes are in the buffer?.
      * Zero is interpreted as no data, not end of stream.
      */
    int count() {
      int n;
      if (oneInB) {
        n = 1;
      } else if (array == null || xFirst >= xEnd) { 
        n = 0;
      } else {
        n = xEnd - xFirst;
      }
      return n;
    }

    /** Return the next byte of data. */
    byte getByte() {
      byte result;
      if (oneInB) {
        // we know there's one byte left
        result = b;
        oneInB = false;
      } else {
        if (array == null || xFirst >= xEnd) {
          throw new RuntimeException();
        }
        result = array[xFirst++];
      }
      return result;
    }

    /** Store a range of bytes into the caller's array.
      * There must be enough bytes remaining to transfer
      * and arraycopy will get an ArrayIndexOutOfBoundsException if
      * not.
      */
    void copy(byte[] to, int offset, int len) {
      // Reads only from the array slice except for len 1, where getByte also serves a single byte
      // from b. Callers pass len no larger than count().
      if (len != 0) {
        if (len == 1) {
          // simulate arraycopy if there's only one byte
          to[offset] = getByte();
        } else {
          System.arraycopy(array, xFirst, to, offset, len);
          xFirst += len;
        }
      }
    }

    /** Release array and reset to empty. */
    void close() {
      array = null;
      oneInB = false;
    }
  }

  public ProducerConsumer(Producer p, Consumer c){
    producer = p;
    consumer = c;
    buffer = new Buffer();
    pStream = new ProducerStream();
    cStream = new ConsumerStream();
  }
  
  /**
   * Runs the consumer on the calling thread and only returns after the producer thread ends. A
   * consumer exception replaces any producer one, and RuntimeException is rethrown before Error.
   */
  public void run() {
    RuntimeException rEx = null;
    Error eEx = null;
    try {
      cResult = consumer.readFrom(cStream);
      cStream.close();
    } catch (RuntimeException ex) {
      consumerClosed = true;
      runtimeException = ex;
    } catch (Error ex) {
      consumerClosed = true;
      errorException = ex;
    }
    if (pThread != null) {
      // tell blocked producer it can raise error exception
      try {
        synchronized(lock()) {
          // The notify wakes a producer still waiting in runConsumer; with consumerClosed set, its
          // next write throws instead of waiting.
          lock().notify();
        }
        pThread.join();
      } catch (InterruptedException ex) {
        // ignore
      }
    }
    if (runtimeException != null) {
      throw runtimeException;
    }
    if (errorException != null) {
      throw errorException;
    }
  }
  public Object producerResult() {
    return pResult;
  }
  public Object consumerResult() {
    return cResult;
  }

  /**
   * The ProducerConsumer itself is the monitor, so outside code synchronizing on it would
   * interfere.
   */
  private Object lock() {
    return this;
  }

  Producer producer;
  Consumer consumer;
  Buffer buffer;
  boolean producerClosed, consumerClosed;
  ProducerStream pStream;
  ConsumerStream cStream;
  Thread pThread;
  Object pResult;
  Object cResult;
  RuntimeException runtimeException;
  Error errorException;

  /** Test routine.
    * @param argv first must be name of source data file; second must
    *  be name of destination file.
    */
  public static void test_main(String [] argv) {
    final String[] argv0 = argv;
    final Random random = new Random();
    random.setSeed(42);
    Producer p = new Producer() {
      public Object writeTo(OutputStream out) {
        System.out.println("writeTo " + out);
        try {
          InputStream in = 
            new FileInputStream(argv0[0]);
          byte[] buffer = new byte[4000];
          int n = in.read(buffer, 0, random.nextInt(3999));
          while (n >= 0) {
            System.out.println("Producer writing " + n + " bytes ");
            if (random.nextInt(10) > 0 ) {
              out.write(buffer, 0, n);
            } else {
              for (int x = 0; x < n; x++) { 
                out.write(buffer[x]);
              }
            }
            System.out.println("Producer continuing ");
            n = in.read(buffer, 0, random.nextInt(3999));
          }
          System.out.println("Producer done");
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        System.out.println("Producer returning");
        return null;
      }
    };
    Consumer c = new Consumer() {
      public Object readFrom(InputStream in) {
        System.out.println("readFrom " + in);
        try {
          OutputStream out = new FileOutputStream(argv0[1]); 
          byte[] buffer = new byte[4000];
          System.out.println("Consumer reading ");
          int n = r(in, buffer);
          while (n >= 0) {
            System.out.println("Consumer continuing after reading " + n + " bytes ");
            out.write(buffer, 0, n);
            System.out.println("Consumer reading ");
            n = r(in, buffer);
          }
          System.out.println("Consumer done");
          out.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
        System.out.println("Consumer returning");
        return null;
      }
      int r(InputStream in,byte[] buffer) throws IOException {
        int n;
        if (random.nextInt(10) > 1) {
          int want = random.nextInt(3999);
          n = in.read(buffer, 0, want);
        } else {
          // freeze occasionally to test producer getting blocked
          int max = random.nextInt(20);
          int chr = 0;
          int x = 0;
          while (x < max && chr >= 0) {
            chr = in.read();
            if (chr >= 0) {
              buffer[x++] = (byte)chr;
            }
          }
          n  = x;
        }
        return n;
      }
    };
    ProducerConsumer pc = new ProducerConsumer(p, c);
    pc.run();
  }

}
