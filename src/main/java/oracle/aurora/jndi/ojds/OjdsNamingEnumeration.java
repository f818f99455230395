package oracle.aurora.jndi.ojds;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class OjdsNamingEnumeration implements NamingEnumeration,Serializable {
	
    // serial version
    static final long serialVersionUID = 317694998323781568L;

	/**
	 * Elements are gathered in this Vector; list is created over it on the first read.
	 */
	private Vector mv = new Vector();
	private Enumeration list;

	/**
	 * Nothing is released or reset; the collected elements stay in place.
	 */
	public void close()
	throws NamingException
	{}
	
	   /*
     * Returns true if more elements exist in this enumeration.
     *
     * @return true if more elements exist in this enumeration.
     *
     * @exception NamingException if a naming exception occurs.
     */
	public boolean hasMore()
	throws NamingException
	{
            return hasMoreElements();
	}

   /*
	* Tests if this enumeration contains more elements.
	*
	* @return  <code>true</code> if and only if this enumeration object
	*           contains at least one more element to provide;
	*          <code>false</code> otherwise.
	*/
	public boolean hasMoreElements()
	{
		// Both reading paths share one Enumeration. Once it is used up, hasMore stays false
		// because list is never reset.
		return list().hasMoreElements();
	}
	
	   /*
     * Returns the next element in this enumeration if this enumeration has
     * at least one more element to provide.
     *
     * @return the next element in this enumeration
     *
     * @exception NamingException if a naming exception occurs.
     */
	public Object next()
	throws NamingException
	{
            return nextElement();
	}

   /*
    * Returns the next element of this enumeration if this 
    * enumeration object has at least one more element to provide.
    *
    * @return  the next element of this enumeration.
    *
    */
    public Object nextElement()
	{
        // Past the last element this throws NoSuchElementException from the underlying
        // Enumeration, not a NamingException.
        return list().nextElement();
	}
	
	public void add(Object o)
	{
		// Appends at the end, the same as addElement, so elements are returned in the order they
		// were added.
		mv.add(o);
	}
	
	public void addElement(Object o)
	{
		mv.addElement(o);
	}
	
	Enumeration list()
	{
		// Created lazily, so elements added before the first hasMore or next call are all
		// included.
		if (list == null)
        list = mv.elements();
		return list;
	}
}
