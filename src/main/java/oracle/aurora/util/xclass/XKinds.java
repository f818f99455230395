/*
 * Shared integer constants: constant-pool tags, class-file access flag bits, modifier bits
 * including some beyond sixteen bits, per-element modifier masks, type kinds and member kinds.
 */
package oracle.aurora.util.xclass;

/**
 * Constants used by the xclass interface.
 */
public interface XKinds 
{
  /** Constant types
   */
  final static int  CONSTANT_ERROR           =  0;
  final static int  CONSTANT_UTF8            =  1;
  final static int  CONSTANT_INTEGER      =     3;
  final static int  CONSTANT_FLOAT           =  4;
  final static int  CONSTANT_LONG            =  5;
  final static int  CONSTANT_DOUBLE       =     6;
  final static int  CONSTANT_CLASS           =  7;
  final static int  CONSTANT_STRING          =  8;
  final static int  CONSTANT_FIELD        =     9;
  final static int  CONSTANT_METHOD          = 10;
  final static int  CONSTANT_INTERFACEMETHOD = 11;
  final static int  CONSTANT_NAMEANDTYPE     = 12;

  /** Flags found in the attributes of a class.
   */
  final static int  ACC_PUBLIC       =   0x0001;
  final static int  ACC_PRIVATE      =   0x0002;
  final static int  ACC_PROTECTED    =   0x0004;
  final static int  ACC_STATIC       =   0x0008;
  final static int  ACC_FINAL        =   0x0010;
  final static int  ACC_SYNCHRONIZED =   0x0020;
  /**
   * Same bit as ACC_SYNCHRONIZED; its meaning depends on whether the flags belong to a class or a
   * method.
   */
  final static int  ACC_SUPER        =   0x0020;
  final static int  ACC_VOLATILE     =   0x0040;
  final static int  ACC_TRANSIENT    =   0x0080;
  final static int  ACC_NATIVE       =   0x0100;
  final static int  ACC_INTERFACE    =   0x0200;
  final static int  ACC_ABSTRACT     =   0x0400;

  /**
   * These match the ACC_ bits for the same modifiers, for example M_ABSTRACT 1024 is 0x400.
   */
  final static  int M_PUBLIC       =  1;
  final static  int M_PRIVATE      =  2;
  final static  int M_PROTECTED    =  4;
  final static  int M_STATIC       =  8;
  final static  int M_TRANSIENT    =  128;
  final static  int M_SYNCHRONIZED =  32;
  final static  int M_ABSTRACT     =  1024;
  final static  int M_NATIVE       =  256;
  final static  int M_FINAL        =  16;
  final static  int M_VOLATILE     =  64;
  final static  int M_INTERFACE    =  512;
  final static  int M_SUPER        =  32;
  final static  int M_ANONYMOUS    =  0x10000;
  final static  int M_LOCAL        =  0x20000;
  // No modifiers below this should have a number <= Character.MAX_VALUE

  final static  int M_DEPRECATED   =  0x40000;
  final static  int M_SYNTHETIC    =  0x80000;
  final static  int M_INLINEABLE   =  0x100000;

  // Masks of the modifiers valid for each kind of element.

  final static  int MM_CLASS       = 0x631;
  final static  int MM_MEMBER =            0x1f;
  /**
   * The member bits 0x1f (public, private, protected, static, final) plus volatile 0x40 and
   * transient 0x80.
   */
  final static  int MM_FIELD  = 0x1f | 0xc0;
  /**
   * The member bits plus synchronized 0x20, native 0x100 and abstract 0x400.
   */
  final static  int MM_METHOD = 0x1f | 0x520;
  /**
   * Includes 0x20, plus interface and abstract 0x600 and the anonymous and local bits 0x30000.
   */
  final static  int MM_INNERCLASS = 0x3f | 0x30600;

  /** XType kinds. */
  final static int  TYPE_CLASS          = 0;
  final static int  TYPE_ARRAY          = 1;
  final static int  TYPE_PRIMITIVE      = 2;
  final static int  TYPE_METHOD         = 3;

  /** Member (method or field) types. */
  final static int MEMBER_FIELD    = 0;
  final static int MEMBER_METHOD   = 1;

   
}
