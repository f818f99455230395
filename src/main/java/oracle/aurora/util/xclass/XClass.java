package oracle.aurora.util.xclass;

/** An abstraction of a java class as a constant expression providing
  * access to attributes.  There are 3 generic operations on all
  * XTypes:
  * <pre>
  *   signature():String  
  *   typecode(): char  
  *   kind(): int 
  * </pre>
  * to test the actual type, use: 
  * <pre>
  *   toClass():XClass
  * </pre>
  * to downcast. The representation of XClass may not be bound, doing
  * so would result in a representation closer to the exact represention,
  * (e.g. class file format or a java.lang.Class instance). 
  * <p>
  * The constant, method, field, interface lists, attributes, environment
  * attributes are generated on demand and unbound in remote,
  * (or previously unbound) cases.
  */
public interface XClass extends XType 
{

  String name();
  int modifiers();
  XConstants constants();
  XMethods methods();
  XFields fields();
  XClasses interfaces();
  XAttributes attributes();
  XAttributes envAttributes();
  XFinder finder();
  Object domain();

  /** The superClass
   */
  XClass superClass();

  /** The nested classes */
  XClasses nestedClasses();

  /** The outer class
   */
  XClass outerClass();

  abstract class Abstract extends XType.Abstract implements XClass 
    { public char typecode() { return 'L'; }
      public int kind() { return XKinds.TYPE_CLASS; }
      public XClass toClass() { return this; }
      public String signature() { return 'L' + name() + ';'; }              
      /**
       * Equality is the name plus the domain, so classes with the same name but different domains
       * are different. domain() must not return null.
       */
      public int hashCode() { return name().hashCode() + domain().hashCode(); }
      public boolean equals(Object other)
       { boolean e; 
         if (other instanceof XClass)
          { XClass oClass = (XClass) other;
            e = name().equals(oClass.name()) && domain().equals(oClass.domain()); 
          }
         else { e = false; }
         return e;
       }
    }
  
}
