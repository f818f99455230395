/*
 * Indexed collection of exception handlers, sized and owned through XSet.
 */
package oracle.aurora.util.xclass;

public interface XExceptionHandlers extends XSet 
{
  XExceptionHandler get(int index);
}
