package oracle.aurora.util.xclass;

/**
 * An entry of a class's constant pool; kind is one of the CONSTANT_
 * values of XKinds.
 */
public interface XConstant 
{
  XConstants pool();
  int index();
  int kind();
  XType toType();
  XClass toClass();
  XMethod toMethod();
  XField toField();
  String getString();
  String signature();
  long toLong();
  double toDouble();
}
