package oracle.aurora.util.xclass;

/** Interface representing a search path for finding classes
 */
public interface XFinder 
{
  /**
   * Throws ClassNotFoundException when the name is not found.
   */
  XClass find(String className) throws ClassNotFoundException; 
}
