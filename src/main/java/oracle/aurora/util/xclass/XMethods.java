package oracle.aurora.util.xclass;

/**
 * Collection of XMethod.
 */
public interface XMethods extends XSet 
{
  XMethod get(int index);

  /** Lookup a method in the collection returning the first
    * element which has a matching name and signature.
    * A null signature matches any signature.
    */
  XMethod lookup(String name, String signature);

  /** Lookup a method in the collection returning the first
    * element which has a matching name and type.
    * A null type matches any type.
    */
  XMethod lookup(String name, XType type);

  /**
   * A linear scan in index order. A null name throws NullPointerException, and null is returned
   * when nothing matches.
   */
  abstract class Abstract implements XMethods 
    { public XMethod lookup(String name, String sig)
	{ for (int x = 0; x < size(); x++)
	    { XMethod method = get(x);
	      if (name.equals(method.name()) && 
		      (sig == null || sig.equals(method.signature())))
	        { return method; }
            }
          return null;
        }      
      public XMethod lookup(String name, XType type)
	{ for (int x = 0; x < size(); x++)
	    { XMethod method = get(x);
	      if (name.equals(method.name()) && 
		      (type == null || type.equals(method.type())))
	        { return method; }
            }
          return null;
        }      
    }
}
