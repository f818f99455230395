package oracle.aurora.util.xclass;

/**
 * Collection of XAttribute.
 */
public interface XAttributes extends XSet 
{
  XAttribute get(int index);

  /** The attribute with the given name, or null.
    */
  XAttribute lookup(String name);

  abstract class Abstract implements XAttributes 
    { /** An empty set of attributes of the given class.
        */
      public static XAttributes none(final XClass containing)
	{ return new Abstract() {
	    public int size() { return 0; }
	    public XClass containing() { return containing; }
	    // Every index throws, 0 included, since the size is 0.
	    public XAttribute get(int index) 
	      { throw new IndexOutOfBoundsException("index " + index + " when size is 0"); }
	    public XAttribute lookup(String name) { return null; }
	  };
	}
    }
}
