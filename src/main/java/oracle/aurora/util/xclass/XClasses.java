package oracle.aurora.util.xclass;

/**
 * Collection of XClass.
 */
public interface XClasses extends XSet 
{
  /**
   * The index runs from 0 to size() - 1.
   */
  XClass get(int index);
}
