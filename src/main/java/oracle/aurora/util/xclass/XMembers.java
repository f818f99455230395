package oracle.aurora.util.xclass;

/**
 * Collection of XMember.
 */
public interface XMembers extends XSet 
{
  /**
   * The index runs from 0 to size() - 1.
   */
  XMember get(int index);
}
