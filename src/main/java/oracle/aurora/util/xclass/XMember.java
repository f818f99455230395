package oracle.aurora.util.xclass;

/** An abstraction of the field and method of a java class
 */
public interface XMember 
{

  XAttributes attributes();
  int         modifiers();
  String      name();
  String      signature();
  String      declaringName();
  XType       type(); 

  /** The declaring class.
    */
  XClass declaring();

  /** Whether this member is a field (in which case it is false) or
    * a method (in which case it is true). 
    */
  boolean isMethod();

  abstract public class Abstract implements XMember
  {
    /**
     * The declaring class is used in hashCode, so declaring() must not be null. equals also
     * compares the signature, which hashCode leaves out.
     */
    public int hashCode() 
      { return name().hashCode() + declaring().hashCode(); }
    public boolean equals(Object other)
      { boolean e;
        if (other instanceof XMember)
          { XMember oMember = (XMember)other; 
            e = name().equals(oMember.name()) && declaring().equals(oMember.declaring())
                  && signature().equals(oMember.signature());
          }
        else { e = false; }
        return e;
      }
  } 
}
