package oracle.aurora.util.xclass;

/** A method of a java class.
 */
public interface XMethod extends XMember 
{
  XType[] exceptionTypes();
  XCode code();
}
