package oracle.aurora.util.xclass;

/**
 * Collection of XConstant.
 */
public interface XConstants extends XSet 
{
  /**
   * The index is a constant-pool index.
   */
  XConstant get(int index);
}
