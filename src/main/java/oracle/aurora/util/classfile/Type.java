package oracle.aurora.util.classfile;

import oracle.aurora.util.tools.ToolException;

/**
 * Representation of a Java type.  This is a semi-constructable
 * base class.  The most common usage will be to construct a
 * TypeFactory and then use the operation to create a construct
 * operation that creates a proper object that reported by
 * this interface.
 * <p>
 * This provides the ability to query a type or a method signature.
 * The latter is a special kind of Type.  All method signatures
 * are (Args)ReturnType.  Return type may be 'V' if there is not
 * one.  Type characteristics include:
 *   <br>R1: Simple basic types such as int, char, boolean.
 *   <br>R2: Classes such as java.lang.Object or Demo.Foo supporting
 *       interfaces or super classes.
 *   <br>R3: Arrays that known their dimension and supporting the
 *       Object methods.
 *   <br>R4: Method signature involving types per R1, R2 or R3.
 * <p>
 * You cannot rely upon the implementation class with the exception
 * of toString.  You cannot perform any queries in a way that is
 * dependent upon an implementation class. All operations have
 * predefined results with the exception of undefined ones.  If
 * the results for the operation are not defined, you must check
 * to make sure that the kind of type allows the operation.
 *
 */
 
public abstract class Type {
    /**
     * The kind holds descriptor characters such as 'I' or 'L', with '(' for methods, '[' for
     * arrays and '0' for errors.
     */
    protected char kind;

    Type(char kind) {
        this.kind = kind;
    }
    
    /**
     * Returns the kind of operation for this object.  The
     * kind symbols are the character representations of
     * the value. For example, if the Type is 'int', then
     * getKind would return 'I'.  For an object, the kind
     * is 'L'.
     *
     * @return char the character representation of kind of type
     */
    public char getKind() {
        return kind;
    }
    
    /**
     * Gets the typecode as represented in Raw objects.
     *
     * @return int type code for the kind
     */
    public int  getTypeCode() {
        int typeCode;
        switch (kind) {
            case 'Z': typeCode = 0; break;      // boolean
            case 'B': typeCode = 1; break;      // byte
            case 'C': typeCode = 2; break;      // char
            case 'S': typeCode = 3; break;      // short
            case 'I': typeCode = 4; break;      // int
            case 'J': typeCode = 5; break;      // long
            case 'F': typeCode = 6; break;      // float
            case 'D': typeCode = 7; break;      // double
            case 'V': typeCode = 11; break;     // void
            case 'L': typeCode = 10; break;     // class
            case '(': typeCode = 12; break;     // method
            case '[': typeCode = 9;  break;     // array
            // '0' is the TypeError kind. It maps to the same code as an unknown kind but skips the
            // printed message.
            case '0': typeCode = 13; break;     // error
            default : typeCode = 13;            // error
                // An unknown kind still returns 13, and the only trace of it is this line on
                // standard output.
                System.out.println("error typecode " + kind);
                break;
        }
        return typeCode;
    }

    /**
     * Return true if this Type is a simple Java object then
     * it is either a primitive or a class.<p>
     *
     * @return true if the type is simple
     */
    public boolean isSimple() {
        return isPrimitive() || isClass();
    }
    
    /**
     * Return true if this Type represents a primitive
     * type.  It matches the definitions in the Java
     * language specification.  The value returned for
     * any other Type is false.
     *
     * @return true if the type is primitive
     */
    public boolean isPrimitive() {
        return false;
    }
    
    /**
     * Check if this is a primitive and that it is a
     * specific primitive.  Supply the character (B, S,
     * I, C, D, F, J, or Z) to be checked.  The result
     * should be true if both isPrimitive() is true and
     * kind matches the character provided.
     *
     * @param kind single character form of primitive
     * @return true if the type is primitive
     */
    public boolean isPrimitive(char kind) {
        // The parameter shadows the field, so this.kind is required to compare against the stored
        // kind.
        return isPrimitive() && this.kind == kind;
    }
    
    /**
     * Return true if this object is an Array.  Note that
     * the pre-defined implementation of this operation
     * returns true when the dim() is greater than zero.
     * Subclasses which reference defined classes may
     * or may not implement the dimensional array queries.
     * If they don't return zero for this operation, then
     * the class may be implemented by arrays.<p>
     *
     * @return true if the type is Array
     */
    public boolean isArray() {
        // The base test depends only on dim(); Array overrides both dim and isArray.
        return dim() != 0;
    }

    /**
     * Return true if this object is a class type. It does not
     * require that the class be resolved.  If not the case, then
     * the defined class information may be cut down to possible
     * information.  The pre-defined Java types are classes. It
     * originally though that arrays and classes should be different.
     * The current design does not have the concept of 'Not a Class'
     * type.  This will be included if there is a need.
     * <p>
     * Note that there are subclasses that may indicate that although
     * not a class, the object can reference something.  These
     * include UnboundUser, TypeError.<p>
     *
     * @return true if the type is class
     */
    public boolean isClass() {
        return false;
    }
    
    /**
     * Return true if this object is statically referenced
     * class type.  This is not named according to the
     * javax conventions because it is uncertain if any
     * other types are not resolved.  This is also used
     * to capture this specific nature of implementation.
     * If the class is resolved, the TypeFactory creates
     * the proper kind of Type based upon isClass and
     * isArray.
     *
     * @return true if the class is unbound
     */
    public boolean isUnboundClass() {
        return false ;
    }

    /**
     * Return true if this object is a class or array. Thus,
     * the 3 kinds of objects are Arrays, defined classes, or
     * undefined classes.
     *
     * @return true if the type is an object
     */
    public boolean isObject() {
        // UnboundUser counts as an object even though isClass is false for it.
        return isArray() || isClass() || isUnboundClass();
    }

    /**
     * Return true if this Type represents a method signature.
     * You can check and handle the types in a different way
     * depending upon the return values.<p>
     *
     * @return true if the type is method
     */
    public boolean isMethod() {
        return false;
    }

    /**
     * Return true if this Type is an error.  The context around
     * which you are using the Type will dictate how you handle
     * the specific instance of this.  If you get an error from
     * one of the methods, you need to check this entry to see if
     * it is fatal.<p>
     *
     * @return true if the type is an error
     */
    public boolean isError() {
        return false;
    }
    
    /**
     * Return the list of interfaces implemented by this class.
     * If this is not a class or this object does not support
     * interfaces then a null is returned.<p>
     *
     * @return null if class does not have interfaces or is not a class
     */
    public Lnkd[] interfaces() {
        return null;
    }
    
    /**
     * Return the super class type for this object.  If
     * this object does not support super classes (not a class
     * or array) then null will be returned.<p>
     *
     * @return Type super class type when not error or null
     */
    public Lnkd superClass() {
        return null;
    }

    /**
     * Return the linked object if this is a resolved
     * class.  Null otherwise. Null is returned if this
     * is an unbound class.<p>
     *
     * @return linked object of class (null if not class)
     */
    public Lnkd lnkd() {
        return null;
    }

    /**
     * Return the base element type for arrays.
     * The value returned is a non-array type. Return null
     * is not an array.<p>
     *
     * @return element base type when array or null
     */
    public Type elem() {
        return null;
    }

    /**
     * Return the dimensional count for arrays.  This returns
     * the length of [] elements that defined this object.
     * The non-array types will always return 0 for this operation.<p>
     *
     * @return zero when not array and length of [] when not 0
     */
    public int dim() {
        return 0;
    }

    /**
     * Return the linked error condition associated with the error.
     * Return null if this is not an error type.<p>
     *
     * @return linked error object associated with the error.
     */
    public LinkageError error() {
        return null;
    }
    
    /**
     * Return the type for return value of a method-level
     * signature.   Thi method behaves the same as elem()
     * and lnkd() when this object is not a method.
     * In debug, you might consider a protocol error when
     * not a method and asked for a return type. This
     * occurs only when the definition for the specific
     * factory includes dynamically defined class.<p>
     *
     * @return return type when this is a method
     */
    public Type returnType() {
        return null;
    }

    /**
     * Return the type for list of parameter types for a
     * Type that is a method object.  When not a method,
     * return null.<p>
     *
     * @return array list of parameter typess when a method
     */
    public Type[] params() {
        return null;
    }
    
    /**
     * Return the name of the class returned by the Lnkd.
     * This is for convenience of some old code.  This method
     * returns null when not a class type. If know a class,
     * then returns the name of the class. The way it returns
     * the class name is example specific for each type.
     * <p>
     *
     * @return String classname or null when not a class
     */
     public String getClassName() {
        return null;
    }

    /**
     * Return the hashcode for the current object.  This is based
     * upon the object's resolution and state.  That is, if this
     * is a class, the contents of the object will be used.
     *
     * @return int hashcode
     */
    public abstract int hashCode();
    
    /**
     * One Type equals another. The evaluation is most likely
     * to depend upon the kind of Type being checked.  For
     * example, if this is an Object type, then a check must
     * be made to see if the Lnkd's are equal.
     *
     * @param other   other Type for comparison
     */
    public abstract boolean equals(Object other);

    /**
     * Return the declaration string of the type without a name.
     * Classes are shown with dots as package separators, arrays
     * as the element declaration followed by brackets, and other
     * types through their toString operation.
     *
     * @return string    declaration of this type
     */
    public String declaration() {
        return declaration("");
    }

    /**
     * Same as {@link #declaration()} but followed by the given
     * name.  A null name is treated as empty.
     */
    public String declaration(String name) {
        if (name == null)
            name = "";
        String decl;
        // The non-short-circuit | evaluates both calls; with these boolean methods the result is
        // the same as ||. getClassName must return a non-null value for class types, or replace
        // throws NullPointerException.
        if (isClass() | isUnboundClass()) {
            decl = getClassName().replace('/', '.') + " " + name;
        } else if (isArray()) {
            // The element's declaration ends with a trailing space, because the no-argument form
            // appends " " + "", so that space comes before the brackets. For example, int with dim
            // 2 and name x gives "int [][] x".
            StringBuffer buf = new StringBuffer(elem().declaration());
            for(int x = 0; x < dim(); x++) {
                buf.append("[]");
            }
            buf.append(' ').append(name);
            decl = buf.toString();
        } else {
            // Method overrides declaration(String), so method types never reach this branch.
            decl = toString() + " " + name;
        }
        return decl;
    }

    /**
     * Constructs the printable string representation of the type.
     *
     * @return string
     */
    public abstract String toString();

    /**
     * Old Type.getArgumentTypes() maps to params.
     */
    public Type[] getArgumentTypes() {
        return params();
    }
    
    /**
     * Old Type.getElementType() maps to elem.
     */
    public Type getElementType() {
        return elem();
    }
    
    /**
     * Old Type.getReturnType() maps to returnType.
     */
    public Type getReturnType() {
        return returnType();
    }
    
    //=====================================================================
    // SUBCLASSES
    //=====================================================================
    // Object type
    static class User extends Type {
        Lnkd        linked;

        User(Lnkd linked) {
            super('L');
            this.linked = linked;
        }
        
        public boolean isClass() {
            return true;
        }
        
        public Lnkd lnkd() {
            return linked;
        }

        public Lnkd[] interfaces() {
            try {
                // Resolution failures are swallowed, so a caller cannot tell a failed lookup from
                // a class with no interfaces, since both give null.
                return linked.getClazz().getInterfaces();
            }
            catch (ToolException ecx) {}
            return null;
        }

        public Lnkd superClass() {
            try {
                return linked.getClazz().getSuperClass();
            }
            catch (ToolException ecx) {}
            return null;
        }

        /**
         * @return int
         */
        public int hashCode() {
            // This delegates to the Lnkd, so equality and hashing follow the Lnkd identity rather
            // than the class name.
            return linked.hashCode();
        }

        public boolean equals(Object other) {
            return (other instanceof User)
                && linked.equals(((User)other).linked);
        }

        /**
         * Return an internal name for the object.
         *
         * @return String
         */
        public String getClassName() {
            try {
                // If resolution fails this returns the "<UNKNOWN>" placeholder rather than null,
                // which keeps declaration() from throwing.
                return linked.getClazz().getName();
            }
            catch (ToolException ecx) {}
            return "<UNKNOWN>";
        }
        
        /**
         * toString as the name.
         */
        public String toString() {
            try {
                return linked.getClazz().getName();
            }
            catch (ToolException ecx) {
                return "Bad Class(" + ecx.toString() + ")";
            }
        }
    }

    // Unbound Object type
    static class UnboundUser extends Type {
        String name;
        LinkageError error_;
        UnboundUser(String name) {
            super('L');
            this.name = name;
            // The error is built eagerly, so every unbound type carries its own
            // NoClassDefFoundError naming the class.
            this.error_ = new NoClassDefFoundError(name);
        }
        // The behavior is to think that the class name is above
        // for a particular type of class.   For some lnkds, the
        // kind indicates that they point to references when really
        // they point to an array.  Unless the lnkd is resolved,
        // you do not know if it is an array when dealing with this
        // class.
        public boolean isUnboundClass() {
            return true;
        }
        public boolean isError() {
            return true;
        }
        public LinkageError error() {
            return error_;
        }
        public String   getClassName() {
            return name;
        }
       
        /**
         * @return int
         */
        public int hashCode() {
            // A null name would throw NullPointerException here and in equals.
            return name.hashCode();
        }

        /**
         * Two unbound classes are equal when their names are equal.
         * @return boolean
         */
        public boolean equals(Object other) {
            return (other instanceof UnboundUser)
                && name.equals(((UnboundUser)other).name);
        }

        /**
         * Shows the unresolved class name.
         * @return String
         */
        public String toString() {
            return "Unbound class(" + name + ")";
        }
    }

    // Array object type
    static class Array extends Type {
        int          _dim;
        Type         _elem;
        TypeFactory  factory;

        Array(int dim, Type elem, TypeFactory factory) {
            super('[');
            this.factory = factory;
            // Nested arrays are flattened, so the element is never itself an Array. For example,
            // dim 1 over an int[][] gives dim 3 with element int.
            if (elem instanceof Array) {
                _dim  = elem.dim() + dim;
                _elem = elem.elem();
            }
            else {
                _dim  = dim;
                _elem = elem;
            }
        }

        public boolean isArray() {
            return true;
        }

        public Type  elem() {
            return _elem;
        }

        public int dim() {
            return _dim;
        }

        public Lnkd superClass() {
            // Every array shares the factory's cached java/lang/Object lookup, which may be null.
            return factory.arraySuper();
        }

        public Lnkd[] interfaces() {
            return factory.arrayInterfaces();
        }

        /**
         * Combines the hashcode of the element type with the
         * dimension count.
         *
         * @return int
         */
        public int hashCode() {
            // The +1 keeps the dimension factor from being zero, so for dims 1 and 2 over the same
            // element the hash is elem times 2 and elem times 3.
            return _elem.hashCode() * (_dim + 1);
        }

        /**
         * Check that both arrays are of equal dimensionality
         * and that their base types are equal.
         *
         * @return boolean
         */
        public boolean equals(Object other) {
            boolean eq = false;
            if (other instanceof Array) {
                Array oArray = (Array) other;
                // The flattening in the constructor makes this comparison reliable for arrays
                // built in different ways.
                eq = dim() == oArray.dim()
                    && elem().equals(oArray.elem());
            }
            return eq;
        }

         /**
         * Insert the number brackets to produce a String
         * representation of the array. For example, the X[][]
         * shows as X[][]. The base element type is displayed through
         * its toString operation.
         * @return String
         */
        public String toString() {
            StringBuffer brackets = new StringBuffer();
            for(int x = 0; x < dim(); x++) {
                brackets.append("[]");
            }
            // The element's toString is used here, so classes keep slash separators, unlike
            // declaration() which converts them to dots.
            return elem().toString() + brackets;
        }
    }

    // Primitive Object type
    static class Primitive extends Type {
        Primitive(char kind) {
            super(kind);
        }
        
        public boolean isPrimitive() {
            return true;
        }

        /**
         * @return int (just use the kind character)
         */
        public int hashCode() {
            // The hash matches equals, since both depend only on kind.
            return (int) kind;
        }
        
        /**
         * Compare kind values. If both the same, then it is the same.
         * @return boolean
         */
        public boolean equals(Object other) {
            return (other instanceof Primitive)
                && kind == ((Primitive)other).kind ;
        }

        /**
         * Return the non-kind description of the type.
         *
         * @return String
         */
        public String toString() {
            String name;
            switch(kind) {
                case 'Z':
                    name = "boolean";
                    break;
                case 'B':
                    name = "byte";
                    break;
                case 'S':
                    name = "short";
                    break;
                case 'C':
                    name = "char";
                    break;
                case 'I':
                    name = "int";
                    break;
                case 'J':
                    name = "long";
                    break;
                case 'F':
                    name = "float";
                    break;
                case 'D':
                    name = "double";
                    break;
                case 'V':
                    name = "void";
                    break;
                default:
                    // Kinds without a name here, such as '0', print as "kind-" followed by the
                    // character.
                    name = "kind-" + kind;
                    break;
            }
            return name;
        }
    }

    // Method object type
    static class Method extends Type {
        Type        _returnType;
        Type[]      _params;
        
        Method(Type[] params, Type returnType) {
            super('(');
            _returnType = returnType;
            _params     = params;
        }
        
        public boolean isMethod() {
            return true;
        }

        public Type returnType() {
            return _returnType;
        }

        public Type[] params() {
            return _params;
        }

        /**
         * This is a fast operation.  It computes an int
         * representing the composition of the hashcodes of all
         * the parameters.  The return type is not included, to
         * match equals.
         * @return int
         */
        public int hashCode() {
            // Addition makes this hash independent of parameter order. A null params array
            // throws NullPointerException.
            int h = 0;
            for(int xParam = 0; xParam < _params.length; xParam++) {
                h += _params[xParam].hashCode();
            }
            return h;
        }

        /**
         * Parameter counts and parameter types must be equal.
         * The return type is not compared.
         *
         * @return boolean
         */
        public boolean equals(Object other) {
            // The return type is left out of equals, so methods that differ only in return type
            // compare equal; hashCode also leaves it out, so such pairs share a hash.
            boolean eq;
            if (!(other instanceof Method)) {
                eq = false;
            }
            else {
                Type[] oParams = ((Method)other).params();
                eq = _params.length == oParams.length;
                // The loop stops at the first mismatch because eq is part of its condition.
                for(int xParam = 0; xParam < _params.length && eq; xParam++) {
                    eq = _params[xParam].equals(oParams[xParam]);
                }
            }
            return eq;
        }
        
        /**
         * Construct declaration with all types in their print form
         * in the same format as Java language.
         *
         * @param name  method name, null is treated as empty
         * @return String declaration
         */
        public String declaration(String name) {
            if (name == null)
                name = "";

            StringBuffer sb = new StringBuffer();
            sb.append(returnType().toString());
            sb.append(' ');
            sb.append(name);
            sb.append('(');
            Type[] params = params();
            for(int xParam = 0; xParam < params.length; xParam++) {
                sb.append(params[xParam].toString());
                if ( xParam != params.length - 1 ) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            return sb.toString();
        }

        /**
         * Simply gets the declaration for the name.
         * @return String
         */
        public String toString() {
            return declaration("");
        }
    }

    // Error object type
    static class TypeError extends Type {
        
        LinkageError error_;

        TypeError(LinkageError error) {
            super('0');
            // The kind being set to Lnkd.TYPECODE_ERROR
            // would signal itself as an error.  The kind
            // chosen allows for specific identification
            // of error operations.
            error_      = error;
        }

        public LinkageError error() {
            return error_;
        }

        public boolean isError() {
            return true;
        }

        /**
         * All errors share the same hashcode.
         *
         * @return int
         */
        public int hashCode() {
            // This constant hash is consistent with equals treating every TypeError as equal,
            // whatever its error.
            return "Error".hashCode();
        }

        /**
         * All errors return equals.
         *
         * @return boolean
         */
        public boolean equals(Object other) {
            return (other instanceof TypeError);
        }

        /**
         * All errors return the string TYPE_ERROR.
         *
         * @return String
         */
        public String toString() {
            return "TYPE_ERROR";
        }
    }
}
