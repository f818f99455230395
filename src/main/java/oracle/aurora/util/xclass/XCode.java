/*
 * Accessors for a method body: bytecode bytes, stack and local limits, exception handlers and
 * attributes.
 */
package oracle.aurora.util.xclass;

public interface XCode 
{
  XBytes bytecodes() ;
  int maxStack() ;
  int maxLocals() ;
  XExceptionHandlers exceptionHandlers() ;
  XAttributes attributes() ;
}
