/*
 * A NamingException subtype that can be built with or without a message.
 */
package oracle.aurora.jndi.ojds;

import javax.naming.NamingException;

class PersistentStoreException extends NamingException {
	public PersistentStoreException() {
	}
	public PersistentStoreException(String expl) {
	  super(expl);
	}
}
