/*
 * Gives a concrete inner class for each xclass interface: class and constant lists, constants,
 * methods, fields, members, code, exception handlers, attributes and types. Each method declared
 * here calls NYI, which throws NotAvailableException, so no accessor returns a value. Constructors
 * only call super, so objects can be built even though their accessors fail. The inner classes are
 * not static, so creating one needs an enclosing XTemplate instance. Class gets its XType
 * accessors by extending Type, and Method and Field get their shared accessors from Member.
 */
package oracle.aurora.util.xclass;

public class XTemplate {
    /**
     * Class overrides none of Type's methods, so kind, signature and the other XType calls on a
     * Class throw through Type's bodies.
     */
    public class Class extends Type implements XClass {
        /**
         * Construction succeeds because it only runs Type's implicit constructor, which has no NYI
         * call.
         */
        public Class() {
            super();
        }

        public String name() {
            // NYI throws before the null return, so a caller gets NotAvailableException rather
            // than a null name.
            NYI();
            return null;
        }

        public int modifiers() {
            NYI();
            return 0;
        }

        public XConstants constants() {
            NYI();
            return null;
        }

        public XMethods methods() {
            NYI();
            return null;
        }

        public XFields fields() {
            NYI();
            return null;
        }

        public XClasses interfaces() {
            NYI();
            return null;
        }

        public XAttributes attributes() {
            NYI();
            return null;
        }

        public XAttributes envAttributes() {
            NYI();
            return null;
        }

        public XFinder finder() {
            NYI();
            return null;
        }

        public Object domain() {
            NYI();
            return null;
        }

        public XClass superClass() {
            NYI();
            return null;
        }

        public XClasses nestedClasses() {
            NYI();
            return null;
        }

        public XClass outerClass() {
            NYI();
            return null;
        }

    }

    public class Classes implements XClasses {
        /**
         * Any index, in range or not, ends in NotAvailableException from NYI, never in an
         * IndexOutOfBoundsException.
         */
        public XClass get(int index) {
            NYI();
            return null;
        }

        public int size() {
            // The call throws before the zero is returned, so a loop bounded by size() fails on
            // its first test rather than running zero times.
            NYI();
            return 0;
        }

        public XClass containing() {
            NYI();
            return null;
        }

    }

    public class Constants implements XConstants {
        public XConstant get(int index) {
            NYI();
            return null;
        }

        public int size() {
            NYI();
            return 0;
        }

        public XClass containing() {
            NYI();
            return null;
        }

    }

    /**
     * Each typed view, whether as type, class, method, field, string or number, throws the same
     * exception whatever the constant holds.
     */
    public class Constant implements XConstant {
        public XConstants pool() {
            NYI();
            return null;
        }

        public int index() {
            NYI();
            return 0;
        }

        public int kind() {
            NYI();
            return 0;
        }

        public XType toType() {
            NYI();
            return null;
        }

        public XClass toClass() {
            NYI();
            return null;
        }

        public XMethod toMethod() {
            NYI();
            return null;
        }

        public XField toField() {
            NYI();
            return null;
        }

        public String getString() {
            NYI();
            return null;
        }

        public String signature() {
            NYI();
            return null;
        }

        /**
         * Numeric views throw first, so the 0 and 0. returns never reach a caller as constant
         * values.
         */
        public long toLong() {
            NYI();
            return 0;
        }

        public double toDouble() {
            NYI();
            return 0.;
        }

    }

    /**
     * Only containing, size and get are overridden here; anything else XMethods.Abstract defines
     * is inherited unchanged.
     */
    public class Methods extends XMethods.Abstract {
        public XClass containing() {
            NYI();
            return null;
        }

        public int size() {
            NYI();
            return 0;
        }

        public XMethod get(int index) {
            NYI();
            return null;
        }

    }

    /**
     * Overrides the same three methods as Methods, on the XFields.Abstract base.
     */
    public class Fields extends XFields.Abstract {
        public XClass containing() {
            NYI();
            return null;
        }

        public int size() {
            NYI();
            return 0;
        }

        public XField get(int index) {
            NYI();
            return null;
        }

    }

    /**
     * Base of Method and Field, so their name, signature, type, modifiers and declaring accessors
     * all run these throwing bodies.
     */
    public class Member implements XMember {
        public XAttributes attributes() {
            NYI();
            return null;
        }

        public XAttributes envAttributes() {
            NYI();
            return null;
        }

        public int modifiers() {
            NYI();
            return 0;
        }

        public String signature() {
            NYI();
            return null;
        }

        public String name() {
            NYI();
            return null;
        }

        public XType type() {
            NYI();
            return null;
        }

        public XClass declaring() {
            NYI();
            return null;
        }

        public String declaringName() {
            NYI();
            return null;
        }

        public boolean isMethod() {
            // Neither Method nor Field overrides this, so the call throws for both.
            NYI();
            return false;
        }

    }

    /**
     * Adds only exceptionTypes and code to the accessors inherited from Member.
     */
    public class Method extends Member implements XMethod {

        public Method() {
            super();
        }

        public XType[] exceptionTypes() {
            NYI();
            return null;
        }

        public XCode code() {
            NYI();
            return null;
        }

    }

    /**
     * bytecodes, maxStack, maxLocals and the handler table all throw, so a method body can't be
     * read through this class.
     */
    public class Code implements XCode {
        public XBytes bytecodes() {
            NYI();
            return null;
        }

        public int maxStack() {
            NYI();
            return 0;
        }

        public int maxLocals() {
            NYI();
            return 0;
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

    public class ExceptionHandlers implements XExceptionHandlers {
        public XClass containing() {
            NYI();
            return null;
        }

        public int size() {
            NYI();
            return 0;
        }

        public XExceptionHandler get(int index) {
            NYI();
            return null;
        }

    }

    public class ExceptionHandler implements XExceptionHandler {
        /**
         * The pc accessors throw, so no handler range can be read from this class.
         */
        public int startPc() {
            NYI();
            return 0;
        }

        public int endPc() {
            NYI();
            return 0;
        }

        public int handlerPc() {
            NYI();
            return 0;
        }

        public XClass exceptionClass() {
            NYI();
            return null;
        }

    }

    /**
     * Adds nothing but a constructor, so every accessor a Field has comes from Member and throws.
     */
    public class Field extends Member implements XField {
        public Field() {
            super();
        }

    }

    public class Attributes implements XAttributes {
        public XClass containing() {
            NYI();
            return null;
        }

        public int size() {
            NYI();
            return 0;
        }

        public XAttribute get(int index) {
            NYI();
            return null;
        }

        /**
         * Throws for every name, null included, rather than returning null for a missing
         * attribute.
         */
        public XAttribute lookup(String name) {
            NYI();
            return null;
        }

    }

    public class Attribute implements XAttribute {
        public XClass containing() {
            NYI();
            return null;
        }

        public String name() {
            NYI();
            return null;
        }

        public XBytes value() {
            NYI();
            return null;
        }

        public int u2() {
            NYI();
            return 0;
        }

        public int u4() {
            NYI();
            return 0;
        }

        public String string() {
            NYI();
            return null;
        }

    }

    /**
     * Also the superclass of Class, so these bodies serve both kinds of object.
     */
    public class Type implements XType {
        public int kind() {
            NYI();
            return 0;
        }

        public XClass toClass() {
            NYI();
            return null;
        }

        public XType returnType() {
            NYI();
            return null;
        }

        public XType[] parameterTypes() {
            NYI();
            return null;
        }

        public int dim() {
            NYI();
            return 0;
        }

        public XType elementType() {
            NYI();
            return null;
        }

        public char typecode() {
            NYI();
            // The '\000' return is never reached, since NYI throws first.
            return '\000';
        }

        public String signature() {
            NYI();
            return null;
        }

    }

    /**
     * It never returns normally, so each caller's following return serves only to give the
     * compiler a value of the declared type.
     */
    static void NYI() {
        throw new NotAvailableException("NYI");
    }

}
