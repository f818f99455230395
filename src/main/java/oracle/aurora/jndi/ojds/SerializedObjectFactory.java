/*
 * Stores a Serializable object as its serialized bytes inside a JNDI Reference that names this
 * class as the factory, and rebuilds the object from such a Reference. Both directions choose
 * their stream type from the same inServer flag. Inside the database server they use the Dbms
 * object streams, and elsewhere the standard java.io object streams. The bytes are written through
 * a BinaryRefAddrOutputStream bound to the reference, and getObjectInstance joins the contents of
 * the reference's addresses in order before reading the object back.
 */
package oracle.aurora.jndi.ojds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import oracle.aurora.rdbms.DbmsObjectInputStream;
import oracle.aurora.rdbms.DbmsObjectOutputStream;

public class SerializedObjectFactory implements ObjectFactory {
	
	// Ask for System.getProperty() only once and cache the result
	private static final boolean inServer =
		System.getProperty("oracle.jserver.version") != null;

	public static Reference createReference(Serializable obj)
		throws IOException  {
			
		Reference ref = new Reference(obj.getClass().getName(),
			SerializedObjectFactory.class.getName(), null);
	  
		OutputStream bytes = new BinaryRefAddrOutputStream(ref, 2000);
		ObjectOutputStream os;
		if (inServer) {
			os = new DbmsObjectOutputStream(bytes);
		} else {
			os = new ObjectOutputStream(bytes);
		}
		os.writeObject(obj);
		// ObjectOutputStream buffers its data, so without this flush the last bytes could be
		// missing from the reference when it is returned.
		os.flush();
		return ref;
	}

	protected Object deserialize(byte[] bytes)
		throws ClassNotFoundException, IOException {

		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		if (inServer) {
			return new DbmsObjectInputStream(is).readObject();
		} else {
			return new ObjectInputStream(is).readObject();
		}
	}
	
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
		Hashtable environment) throws Exception {
		
		Reference ref = null;
		try {
			ref = (Reference) obj;
		} catch (ClassCastException e) {
			throw new ActivationException("Must be " + 
				Reference.class.getName());
		}
		// The initial 4 KB is only a starting capacity and grows as the address contents are
		// appended.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(4 * 1024);
		for (Enumeration e = ref.getAll(); e.hasMoreElements(); ) {
			// Every address must be a BinaryRefAddr; an address of any other type ends the call
			// with a ClassCastException.
			BinaryRefAddr addr = (BinaryRefAddr) e.nextElement();
			bytes.write((byte[]) addr.getContent());
		}
		return deserialize(bytes.toByteArray());
	}
}
