/*
 * Presents a linked class (Lnkd.Class) and its parsed form (Dig.Class) through the XClass family
 * of interfaces, so callers can walk constants, methods, fields, interfaces, attributes and code
 * through one model. The inner classes are non-static and read the outer fields digClass,
 * lnkdClass and xClass directly, so every view built here belongs to one LnkdX. Collections,
 * constants and attributes are wrapped on demand, and most accessors build a fresh wrapper on each
 * call. The finder and the Signature type factory are created lazily, and types are made from
 * descriptor strings through myType, which reports a malformed signature as NotKnownException, as
 * does each NYI operation.
 */
package oracle.aurora.util.classfile;

import oracle.aurora.util.xclass.NotKnownException;
import oracle.aurora.util.xclass.Signature;
import oracle.aurora.util.xclass.XAttribute;
import oracle.aurora.util.xclass.XAttributes;
import oracle.aurora.util.xclass.XBytes;
import oracle.aurora.util.xclass.XClass;
import oracle.aurora.util.xclass.XClasses;
import oracle.aurora.util.xclass.XCode;
import oracle.aurora.util.xclass.XConstant;
import oracle.aurora.util.xclass.XConstants;
import oracle.aurora.util.xclass.XExceptionHandler;
import oracle.aurora.util.xclass.XExceptionHandlers;
import oracle.aurora.util.xclass.XField;
import oracle.aurora.util.xclass.XFields;
import oracle.aurora.util.xclass.XFinder;
import oracle.aurora.util.xclass.XKinds;
import oracle.aurora.util.xclass.XMember;
import oracle.aurora.util.xclass.XMethod;
import oracle.aurora.util.xclass.XMethods;
import oracle.aurora.util.xclass.XType;

public class LnkdX {

  //----------------------------------------------------------
  // maintaining connections
  //
  private Lnkd.Class lnkdClass;
  private Dig.Class  digClass;
  private Lnkd.ConstantPool lnkdConstants;
  /**
   * The single XClass view of this linked class; every collection below returns it from
   * containing().
   */
  private Class xClass;
  /**
   * Set on the first call to getFinder(); Class.finder() reads the field, so it must go through
   * getFinder() before the field is used.
   */
  private XFinder xFinder;
  /**
   * Built from the finder, so class names inside descriptors are resolved through the same lookup
   * as Finder.find.
   */
  private Signature typeFactory;


  public LnkdX(Lnkd.Class cls) {
    this.lnkdClass = cls;
    this.digClass = cls.getDig();
    // The XClass view is made eagerly here, while the finder and type factory wait until they are
    // first needed.
    this.xClass = new Class();
    lnkdConstants = cls.getConstants();
  }

  public Lnkd.Class getLnkdClass() {
    return this.lnkdClass;
  }

  Dig.Class getDigClass() {
    return this.digClass;
  }

  Class getXClass() {
    return this.xClass;
  }

  XFinder getFinder() {
    if (this.xFinder == null) {
      Lnkd.Finder l = getLnkdClass().getLnkd().getFinder();
      // The finder carries this class's name, which Finder.find puts into its
      // ClassNotFoundException message.
      xFinder = new Finder(getXClass().name(), l);
    }
    return this.xFinder;
  }

  Signature getTypeFactory() {
    if (typeFactory == null) {

      typeFactory = new Signature(getFinder());

    }
    return typeFactory;

  }

  //----------------------------------------------------------
  public  class Class extends XClass.Abstract implements XClass {
    private Constants constants_;
    private MethodDefs methods_;
    private FieldDefs fields_;
    private Classes interfaces_;

    public String name() {
      return digClass.getName();
    }
    public int modifiers() {
      return digClass.getModifiers();
    }

    public XConstants constants() {
      if (constants_ == null) {
        constants_ = new Constants();
      }
      return constants_;
    }

    public XMethods methods() {
      if (methods_ == null) {
        methods_ = new MethodDefs();
      }
      return methods_;
    }

    public XFields fields() {
      if (fields_ == null) {
        fields_ = new FieldDefs();
      }
      return fields_;
    }

    public XClasses interfaces() {
      if (interfaces_ == null) {
        interfaces_ = new Classes(lnkdClass.getInterfaces());
      }
      return interfaces_;
    }

    public XClasses nestedClasses() {
      NYI();
      return null;
    }

    public XClass outerClass() {
      NYI();
      return null;
    }

    public XAttributes attributes() {
      return new Attributes(digClass.getAttributes());
    }

    public XAttributes envAttributes() {
      // An Attributes over null reports size 0, throws on get and returns null from lookup, so
      // environment attributes are always empty here.
      return new Attributes(null);
    }

    /**
     * Returns the finder of the enclosing LnkdX, creating it through getFinder() on first use.
     */
    public XFinder finder() {
      if (xFinder == null) {
        getFinder();
      }
      return xFinder;
    }

    /**
     * Null for the root class, or when the superclass is not found.
     */
    public XClass superClass() {
      Lnkd superClass = lnkdClass.getSuperClass();
      return superClass == null ? null : superClass.getXClass();
    }

    public Object domain() {
      return lnkdClass.getLnkd().packageDomain;
    }

  }

  //----------------------------------------------------------


  public  class Classes implements XClasses {
    Lnkd[] lnkds;

    Classes(Lnkd[] lnkds) {
      this.lnkds = lnkds;
    }

    /**
     * The index is not checked here; an index outside 0..size()-1 throws from the array access.
     * A class the finder did not find is null.
     */
    public XClass get(int index) {

      return lnkds[index] == null ? null : lnkds[index].getXClass();

    }

    public int size() {

      return this.lnkds.length;

    }

    public XClass containing() {

      return xClass;

    }
  }


  //----------------------------------------------------------

  public  class Constants implements XConstants {
    Constants () {
    }

    /**
     * Each call builds a new Constant without checking i, so two calls for one index give distinct
     * objects with separate caches.
     */
    public XConstant get(int i) {
      return new Constant(i);
    }

    public int size() {
      return getDigClass().getConstants().size();
    }

    public XClass containing() {
      return xClass;
    }

  }

  /**
   * The parsed pool answers kind, strings and numbers, while the linked constant and its member
   * are looked up on demand and cached in lnkdConstant and member_.
   */
  public  class Constant implements XConstant, XKinds {
    protected final int index;
    Lnkd.Constant lnkdConstant;
    Lnkd.Member member_;

    Constant(int index) {
      this.index = index;
    }

    public XConstants pool() {
      return xClass.constants();
    }
    public int index() {
      return index;
    }
    public int kind() {
      return digPool().getConstantType(index);
    }
    public XType toType() {
      return myType(signature());
    }
    public XClass toClass() {
      XType t = toType();
      return (t == null)? null : t.toClass();
    }

    Lnkd.Member toMember() {
      // member_ is set only when the linked constant exists and is ok, so an unresolved constant
      // yields null here and is tried again on the next call.
      if (member_ == null) {
        if (hasLnkd()) {
          member_ = lnkdConstant().getMember();
        }
      }
      return member_;
    }
    public XMethod toMethod() {
      XMethod m = null;
      // A MethodRef is both a Constant and an XMethod, so it returns itself; otherwise the
      // resolved member decides, and a field member or no member gives null.
      if (this instanceof XMethod) {
        m = (XMethod) this;
      } else {
        Lnkd.Member f = toMember();
        if (f != null && f.isMethod()) {
          m = new MethodDef(f);
        }
      }
      return m;
    }
    public XField toField() {
      XField f = null;
      // A FieldRef returns itself; otherwise only a resolved member that is not a method becomes a
      // new FieldDef.
      if (this instanceof XField) {
        f = (XField) this;
      } else {
        Lnkd.Member mem = toMember();
        if (mem != null && !mem.isMethod()) {
          f = new FieldDef(mem);
        }
      }
      return f;
    }

    public String getString() {
      return digPool().toString(index);
    }

    /**
     * Example: a class constant naming java/lang/Object yields Ljava/lang/Object;, a string
     * constant yields the String descriptor, and any other non-reference kind, such as an integer,
     * yields null.
     */
    public String signature() {
      String sig = null;
      Dig.ConstantPool dp = digPool();
      if (dp.isRef(index)) {
        sig = dp.getDescriptorOfRef(index);
      } else if (dp.is(index, CONSTANT_CLASS)) {
        sig = "L" + this.getString() + ";";
      } else if (dp.is(index, CONSTANT_STRING)) {
        sig = "Ljava/lang/String;";
      }
      return sig;
    }

    
    public long toLong() {
      return digPool().getLong(index);
    }

    public double toDouble() {
      return digPool().getDouble(index);
    }

    /**
     * The pool is fetched from the parsed class on each call rather than stored in the constant.
     */
    Dig.ConstantPool digPool() {
      return getDigClass().getConstants();
    }

    /**
     * Cached only once the lookup returns non-null; a null result is looked up again next time.
     */
    Lnkd.Constant lnkdConstant() {
      if (lnkdConstant == null) {
        lnkdConstant = getLnkdClass().getConstants().get(index);
      }
      return lnkdConstant;
    }

    boolean hasLnkd() {
      Lnkd.Constant c = lnkdConstant();
      return c != null && c.ok();
    }

  }



  //----------------------------------------------------------
  // Methods
  //

  public  class MethodDefs extends XMethods.Abstract implements XMethods {
    Lnkd.Methods  methods;

    MethodDefs() {
      methods = getLnkdClass().getMethods();
    }
    public XClass containing() {
      return xClass;
    }
    public int size() {
      return methods.count();
    }

    /**
     * Each call wraps the linked method at index i in a new MethodDef.
     */
    public XMethod get(int i) {
      return new LnkdX.MethodDef(methods.get(i));
    }
  }


  //----------------------------------------------------------
  // attributes
  //
  static private final String idCode = "Code";


  //----------------------------------------------------------
  public  class FieldDefs extends XFields.Abstract implements XFields {
    Lnkd.Fields  fields;

    FieldDefs() {
      fields = getLnkdClass().getFields();
    }
    public XClass containing() {
      return xClass;
    }

    public int size() {
      return fields.count();
    }

    public XField get(int i) {
      return new FieldDef(fields.get(i));
    }
  }



  //----------------------------------------------------------
  public  class MemberDef implements XMember {
    /**
     * Name, descriptor, modifiers and attributes come from the parsed form of this linked member;
     * the declaring class comes from the linked side.
     */
    Lnkd.Member lnkdMember;

    MemberDef(Lnkd.Member memb) {
      this.lnkdMember = memb;
    }


    public XAttributes attributes() {
      return new Attributes(lnkdMember.getDig().getAttributes());
    }

    public XAttributes envAttributes() {
      return new Attributes(null);
    }

    public int modifiers() {
      return lnkdMember.getDig().getModifiers();
    }

    public String name() {
      return lnkdMember.getDig().getName();
    }

    public XType type() {
      return myType(signature());
    }

    public String signature() {
      return lnkdMember.getDig().getDescriptor();
    }

    public XClass declaring() {
      // Goes from the member's declaring linked class to its Lnkd and then to that class's XClass
      // view.
      return lnkdMember.getDeclaring().getLnkd().getXClass();
    }

    public String declaringName() {
      return lnkdMember.getDeclaring().getName();
    }

    public boolean isMethod() {
      return lnkdMember.getDig().isMethod();
    }


  }

  //----------------------------------------------------------
  public  class MethodDef extends MemberDef implements XMethod {

    MethodDef(Lnkd.Member lnkdMember) {
      super(lnkdMember);
    }
    public XType[] exceptionTypes() {
      NYI();
      return null;
    }

    public XCode code()  {
      // Looks up the attribute named Code on the member and has the enclosing parsed class decode
      // it; the Code wrapper then reads bytecodes, max stack and max locals from the result.
      Dig.Attribute a = lnkdMember.getAttributes().get(idCode);
      Dig.Code bc = digClass.makeCode(a);
      return new Code(bc);
    }
  }


  //----------------------------------------------------------
  // MemberRef
  //


  public  class MemberRef extends Constant implements XMember {
    /**
     * Parsed member behind the reference, resolved once through the linked constant and then kept.
     */
    Dig.Member  digMember_;

    MemberRef(int i) {
      super(i);
    }

    Dig.Member digMember() {
      if (digMember_ == null) {
        digMember_ = lnkdConstant().getMember().getDig();
      }
      return digMember_;
    }

    public XAttributes attributes() {
      Dig.Attributes digA = lnkdConstant().getMember().getDig().getAttributes();
      return new Attributes(digA);
    }

    public XAttributes envAttributes() {
      return new Attributes(null);
    }

    public int modifiers() {
      return digMember().getModifiers();
    }

    /**
     * Name, descriptor and declaring class name come straight from the pool entry, so they need no
     * resolution; modifiers, attributes and declaring() go through the linked member.
     */
    public String name() {
      return digPool().getNameOfRef(index);
    }

    public String signature() {
      return digPool().getDescriptorOfRef(index);
    }


    public XType type() {
      NYI();
      return null;
    }

    public XClass declaring() {
      Lnkd.Class mClass = lnkdConstant().getMember().getDeclaring();
      return mClass.getLnkd().getXClass();
    }

    public String declaringName() {
      return digPool().getDeclaringClass(index);
    }

    // everything but a field reference (tag 9) counts as a method
    public boolean isMethod() {
      return kind() != CONSTANT_FIELD;
    }

  }

  //----------------------------------------------------------
  public  class MethodRef
    extends LnkdX.MemberRef
    implements XMethod
  {

    MethodRef(int index) {
      super(index);
    }
    public XType[] exceptionTypes() {
      NYI();
      return null;
    }

    public XCode code() {
      // The Code attribute is read from the resolved member's parsed form but decoded by the
      // parsed class that holds this reference.
      Dig.Attribute a = digMember().getAttributes().get(idCode);
      Dig.Code bc = digClass.makeCode(a);
      return new Code(bc);
    }
  }

  //----------------------------------------------------------

  public  class Code implements XCode {
    Dig.Code dig;

    Code(Dig.Code c) {
      this.dig = c;
    }

    public XBytes bytecodes() {
      // The bytecode array is wrapped anew on each call.
      return new XBytes(dig.getBytecodes());
    }

    //----------------------------------------------------------
    // max stack/locals
    //
    public int maxStack() {
      return dig.getMaxStack();
    }

    public int maxLocals() {
      return dig.getMaxLocals();
    }

    public XExceptionHandlers exceptionHandlers() {
      NYI();
      return null;
    }
    public XAttributes attributes() {
      NYI();
      return null;
    }

  }

  //----------------------------------------------------------
  public  class ExceptionHandlers implements XExceptionHandlers {
    /**
     * Adapts a parsed exception table; each get wraps the entry in a new ExceptionHandler.
     */
    Dig.ExceptionHandlers dig;

    ExceptionHandlers(Dig.ExceptionHandlers d) {
      this.dig = d;
    }
    public XClass containing() {
      return xClass;
    }

    public int size() {
      return dig.getSize();
    }
    public XExceptionHandler get(int i) {
      return new ExceptionHandler(dig.get(i));
    }

  }

  public  class ExceptionHandler implements XExceptionHandler {
    Dig.ExceptionHandler dig;

    ExceptionHandler(Dig.ExceptionHandler d) {
      this.dig = d;
    }

    public int startPc() {
      return dig.getStartPc();
    }
    public int endPc() {
      return dig.getEndPc();
    }
    public int handlerPc() {
      return dig.getHandlerPc();
    }
    public XClass exceptionClass() {
      // The catch type is built by the shared type factory, so its class is resolved with this
      // LnkdX's finder.
      return getTypeFactory().makeClass(dig.getExceptionClass()).toClass();
    }

  }


  //----------------------------------------------------------
  // Field
  //
  public  class FieldDef extends MemberDef implements XField {
    FieldDef(Lnkd.Member lnkd) {
      super(lnkd);
    }
  }

  public  class FieldRef extends MemberRef implements XField {
    FieldRef(int index) {
      super(index);
    }
  }

  //----------------------------------------------------------
  // Attributes
  //


  public  class Attributes implements XAttributes {
    Dig.Attributes  dig;

    Attributes(Dig.Attributes dig) {
      this.dig = dig;
    }

    public XClass containing() {
      return xClass;
    }

    public int size() {
      // A null table stands for no attributes at all.
      return (this.dig == null)? 0 : this.dig.count();
    }

    public XAttribute get(int index) {
      // With no table there is no valid index, so any get fails as it would on an empty array.
      if (dig == null) throw new ArrayIndexOutOfBoundsException();
      return new Attribute(dig.get(index));
    }

    public XAttribute lookup(String name) {
      // Only a missing table gives null; otherwise whatever dig.get(name) returns is wrapped, so
      // an absent name is not turned into null here.
      return (dig == null)? null :  new Attribute(dig.get(name));
    }

  }

  public  class Attribute extends XAttribute.Abstract implements XAttribute {
    Dig.Attribute dig;

    Attribute(Dig.Attribute dig) {
      this.dig = dig;
    }

    public XClass containing() {
      return xClass;
    }

    public String name() {
      return dig.getName();
    }

    public XBytes value() {
      return new XBytes(dig.getData());
    }

  }

  //----------------------------------------------------------
  // Finder:
  //
  //----------------------------------------------------------
  public  static class Finder implements XFinder {
    /**
     * Name of the class doing the lookup, used only in the error message.
     */
    String   from;
    Lnkd.Finder lnkdFinder;

    Finder(String from, Lnkd.Finder lf) {
      this.from = from;
      lnkdFinder = lf;
    }

    public XClass find(String typeName) throws ClassNotFoundException {
      XClass theClass = null;
      // A null Lnkd and a Lnkd without an XClass both end in ClassNotFoundException; for example,
      // looking up a/B from c/D reports "a/B from c/D".
      Lnkd lnkd = lnkdFinder.find(typeName);
      if (lnkd != null) {
        theClass = lnkd.getXClass();
      }
      if (theClass == null) {
        throw new ClassNotFoundException(typeName + " from " + from);
      }
      return theClass;
    }
  }



  //----------------------------------------------------------
  XType myType(String sig) {
    try {
      return getTypeFactory().make(sig);
    } catch (Signature.BadlyFormedException bex) {
      throw new NotKnownException(bex.getMessage());
    }

  }


  /**
   * Each unsupported operation calls this, so callers get NotKnownException instead of a result,
   * and the return null after each call is never reached.
   */
  static void NYI() {
    throw new NotKnownException("NYI");
  }

}
