/*
 * One exception-table entry: a pc range, the handler's pc and the caught class.
 */
package oracle.aurora.util.xclass;

public interface XExceptionHandler 
{
  int startPc();
  int endPc();
  int handlerPc();
  XClass exceptionClass();
}
