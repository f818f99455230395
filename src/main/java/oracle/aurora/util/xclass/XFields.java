/*
 * Declares an indexed set of a class's fields, with an empty abstract base.
 */
package oracle.aurora.util.xclass;

/**
 * Collection of XField.
 */
public interface XFields extends XSet 
{
  XField get(int index);

  abstract class Abstract implements XFields 
    {
    }
}
