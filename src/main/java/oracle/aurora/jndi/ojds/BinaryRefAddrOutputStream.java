/*
 * Splits a byte stream into fixed-size chunks and appends each chunk to a JNDI Reference as a
 * BinaryRefAddr. Each chunk's address type is its sequence number as a string, starting at "0".
 * Bytes collect in buffer until it fills, and dumpPacket then adds the whole buffer. flush adds
 * only the filled part of a partly full buffer. Callers must call flush after the last write, or
 * the trailing bytes never reach the reference.
 */
package oracle.aurora.jndi.ojds;

import java.io.IOException;
import java.io.OutputStream;

import javax.naming.BinaryRefAddr;
import javax.naming.Reference;

public class BinaryRefAddrOutputStream extends OutputStream {
	int             packet = 0;
	int             count  = 0;
	byte []         buffer;
	Reference       ref;
	
	public BinaryRefAddrOutputStream(Reference ref,        // The reference to store
					 int       packet_size ) { // # of bytes per binaryrefaddr
		buffer = new byte[packet_size];
		this.ref = ref;
	}

	protected void dumpPacket() {
		ref.add(new BinaryRefAddr(Integer.toString(packet), buffer));
		++packet;
		buffer = new byte[buffer.length];
		count = 0;
	}

	public void flush() {
		if(count == 0) return;

		ref.add(new BinaryRefAddr(Integer.toString(packet), buffer, 0, count));
		++packet;
		buffer = new byte[buffer.length];
		count = 0;
	}

	public void write(byte []  b,        // The array to write from
			  int      off,      // The array offset to write from
			  int      len)      // Number of bytes to write
		throws IOException
	{
		if(b == null)
			throw new NullPointerException("Can't write a null byte array!");
		if(off < 0 ||
		   off > b.length ||
		   len < 0 ||
		   off+len > b.length ||
		   off+len < 0
			)
			throw new IndexOutOfBoundsException();

		if(len == 0)
			return;

		// Example with packet size 4, count 3 and len 6: one byte fills the buffer, which is
		// dumped. The recursive call copies 4 of the remaining 5 and dumps again. The last call
		// leaves 1 byte waiting in buffer.
		int to_write = Math.min(buffer.length - count, len);
		System.arraycopy(b, off, buffer, count, to_write);
		count += to_write;
		if(len > to_write) {
			dumpPacket();
			write(b, off+to_write, len-to_write);
		}
	}

	public void write(int b)
		throws IOException
	{
		// A full buffer is emitted only when another byte arrives, so a buffer that is exactly
		// full waits for flush.
		if(count == buffer.length)
			dumpPacket();
		buffer[count++] = (byte)b;
	}
}
