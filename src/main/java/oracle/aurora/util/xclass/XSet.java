package oracle.aurora.util.xclass;

/**
 * Collection of objects.
 */
public interface XSet
{
  /**
   * The number of elements, valid for get indices 0 to size() - 1.
   */
  int size();
  XClass containing();
}
