/*
 * Exchanges one serialized command and its result through static byte buffers. A caller sends the
 * Command's bytes with write, in one or more chunks, and then calls execute to deserialize and run
 * it. The result, or a NamingException thrown by the command, is serialized by commandResult. The
 * caller then calls read repeatedly until it gets an empty array. Because the buffers are static,
 * only one exchange can be in progress at a time, and the calls must come in the order write,
 * execute, read.
 */
package oracle.aurora.jndi.ojds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

import javax.naming.NamingException;

public class Server {
	
	// read/write bufferes
	private static ByteArrayInputStream toBytes;
	private static ByteArrayOutputStream fromBytes;
  
	/**
	 * Before serializing, an OjdsServerContext is replaced by a client context built from its node
	 * number, and an OjdsBasedReference is replaced by its plain Reference.
	 */
	static void commandResult(Object result) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(2048);
		try {
			OjdsServerContext ctx = (OjdsServerContext) result;
			result = new OjdsClientContext(ctx.node().longValue());
		} catch (SQLException e) {
			throw new IllegalStateException("Unable to get longValue() of NUMBER");
		} catch (ClassCastException e) {
			try {
			OjdsBasedReference ref = (OjdsBasedReference)result;
				result = ref.asReference();
			} catch (ClassCastException e1) {
				// Neither a server context nor a reference: sent as is.
			}
                        } catch (NamingException ne) {
			throw new IllegalStateException("Could not create client context:"
							+ ne.getMessage());
			}
      
		try {
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(result);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("Unable to continue");
		}
		// Replaces any result that has not yet been read.
		toBytes = new ByteArrayInputStream(os.toByteArray());
		
	}
	
	public static boolean execute() 
	{
		try {			
			ByteArrayInputStream is = new ByteArrayInputStream(fromBytes.toByteArray());
			// Clearing the input lets the next write start a fresh command, and clearing toBytes
			// ensures that a command producing no result leaves read returning an empty array.
			fromBytes = null;
			Command command = (Command) new ObjectInputStream(is).readObject();
			toBytes = null;
			command.execute();
			return true;
		} catch (NamingException e) {      
			// A naming failure becomes the result the caller reads back, and false reports that
			// case.
			commandResult(e);
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage());
		}
	}
	 
	public static byte[] read() throws IOException {
		// Returns at most 2048 bytes per call; a 5000-byte result comes back as 2048, 2048 and 904
		// bytes, then an empty array, at which point the buffer is released.
		if (toBytes == null) return new byte[0];
		byte[] bytes = new byte[2048];
		int bs = toBytes.read(bytes);
		if (bs == -1) {
			toBytes = null;
			return new byte[0];
		}
		byte[] returnBytes = new byte[bs];
		System.arraycopy(bytes, 0, returnBytes, 0, bs);
		return returnBytes;
	}
	
	public static void write(byte[] bytes) throws IOException {
		// Chunks accumulate across calls until execute consumes them.
		if (fromBytes == null) fromBytes = new ByteArrayOutputStream(2048);
		fromBytes.write(bytes);
	}
	
}
