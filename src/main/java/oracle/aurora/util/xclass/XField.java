package oracle.aurora.util.xclass;

/** A field of a java class.
 */
public interface XField extends XMember 
{
}
