package oracle.aurora.jndi.ojds;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

//This factory implements the symbolic 
//link objects.  It is suitable for internal
//use here only.
//
public class SymbolicLinkFactory
implements ObjectFactory {

	//This is the name of the address
	//type that carries the information 
	//for the link.
	//
	public static final String LINK_ADDR =
		"oracle.aurora.jndi.ojds.LINK";

	public SymbolicLinkFactory() { }
	

	//obj is a reference with a String containing a
	//JNDI name as its contents.
	public Object getObjectInstance(Object obj,
		Name name, Context ctx,
			Hashtable environment)
		throws Exception {

		//Coerce to our required type
		//
		Reference ref = null;
		try { 
			ref = (Reference)obj;
		} 
		catch (ClassCastException e) {
			throw new NamingException("Must be of type "
				+ Reference.class.getName());
		}

		String link = null;
		//get the link info
		//
		RefAddr addr = ref.get(LINK_ADDR);
		if (addr == null) {
			throw new NamingException("No link information!");
		} 
		try {
			// The content must be a String, so a binary address is refused.
			link = (String)addr.getContent();
		} catch (ClassCastException e) {
			throw new NamingException(
				"Link information cannot be binary!");
		}
		
		try {
			//immediately look up the target
			//name 
			//
			if (link.startsWith("/")) {
				return new OjdsInitialContext(environment).lookup(link);
			} else {
				return ctx.lookup(link);
			}
		} 
	    catch (NamingException ex) {
			// Every lookup failure is reported as the target not being found, and the original
			// exception is dropped.
			throw new NameNotFoundException(link);
		}
	}
}
