package oracle.aurora.util.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class assists in the construction a Raw.Class structure.
 * It is driven by the add commands.  Neither the toRaw operation
 * nor any writeRaw operation has a way of ordering the constant
 * pool.  The add operations in this class will ensure that all
 * references to added items follow the definition in the constant
 * pool.
 *
 */
public class RawFactory implements Raw.JavaConstants {

    /**
     * One Raw.Class is reused by every toRaw call, so each call overwrites the arrays and counts
     * of the structure it returned before.
     */
    Raw.Class      raw = new Raw.Class();

    private Vector constants;
    private Vector interfaces;
    private Vector fields;
    private Vector methods;
    private Vector attributes;

    /**
     * Constructs a new class factory with a constant pool that contains
     * only the Null constant but no attributes.  The factory
     * is preset for 45.3 as the version.  It has
     * no access modifier set.
     *
     */
    public RawFactory() {
        // This int is the class file magic number; the value is negative because the top bit of
        // 0xCAFEBABE is set.
        raw.magic         = -889275714;   // 0xCAFEBABE
        raw.majorVersion  = 45;
        raw.minorVersion  = 3;
        raw.accessFlags   = 0;

        constants   = new Vector();
        // -- constant#0 is reserved
        constants.addElement(null);

        interfaces  = new Vector();

        fields      = new Vector();
        methods     = new Vector();

        attributes  = new Vector();
    }

    /**
     * Return the current raw.Class structure.  This operation will
     * be enhanced as the areas this class wraps are expanded.  It
     * simply creates the various arrays using the current contents
     * of the internal stores and returns it as a Raw.Class structure.
     *
     * @return  Raw structure
     */
    public Raw.Class toRaw() {
        // The pool count includes the reserved null slot, as the class file format requires, so a
        // factory with nothing added reports 1.
        raw.poolCount      = constants.size();
        raw.constantPool   = new Raw.Constant[raw.poolCount];
        toArray(constants, raw.constantPool);
        raw.interfaceCount = interfaces.size();
        raw.interfaces     = toIntArray(interfaces);
        raw.fieldCount     = fields.size();
        raw.fields         = new Raw.Member[raw.fieldCount];
        toArray(fields, raw.fields);
        raw.methodCount    = methods.size();
        raw.methods        = new Raw.Member[raw.methodCount];
        toArray(methods, raw.methods);
        raw.attributeCount = attributes.size();
        raw.attributes     = new Raw.Attribute[raw.attributeCount];
        toArray(attributes, raw.attributes);

        return raw;
    }

    /**
     * Convenience method that converts a Vector of Number objects
     * into an array of integers. Uses intValue() method of Number.
     *
     * @param  vector Vector of Number objects
     * @return        integer array of values
     */
    int[] toIntArray(Vector vector) {
        // Each element must be a Number or the cast throws ClassCastException. Nothing in this
        // class adds to interfaces, so the array is empty unless a caller fills that Vector.
        int[] result = new int[vector.size()];
        for (int x = 0; x < result.length; x++) {
            result[x] = ((Number)(vector.get(x))).intValue();
        }
        return result;
    }
    
    /**
     * Convenience method that puts the entries of a vector into
     * an array object.  It relies on the size of the vector
     * and the size of the input objectf array instead of
     * constructing a new object. This operation does not
     * worry about the type of target. It relies on the Java
     * array operation to assure the contents of vector fit into
     * the target.
     *
     * @param vector   input vector
     * @param target   array of objects
     */
    Object[] toArray(Vector vector, Object[] target) {
        // The target must hold at least vector.size() slots or this throws
        // ArrayIndexOutOfBoundsException. Extra slots are left untouched.
        for (int x = 0; x < vector.size(); x++) {
            target[x] = vector.elementAt(x);
        }
        return target;
    }

    /**
     * Locate the object within the current pool of constants
     * and return its index.  The equals method defines when
     * two constants are equal and can be used twice. Returns
     * -1 to indicate if not found, otherwise, the index
     * of the entry.
     *
     * @param  search  constant to find.
     * @return found   index or -1 if not found
     */
    int get(Raw.Constant search) {
        // Lookup is a linear scan that uses Raw.Constant.equals, so deduplication depends on how
        // that method compares tag and info.
        return constants.indexOf(search);
    }

    /**
     * Add the constant to the pool and return the index where it
     * was added.  If the constant matches the definition within
     * the current pool, then the existing index is reused and
     * and returned without adding a duplicate to the pool.
     *
     * @param  add   constant to be added or found
     * @return index of where it was added in the pool
     */
    public int add(Raw.Constant add) {
        // The lookup runs before the append, so adding an equal constant twice returns the first
        // index and leaves the pool unchanged.
        int x = get(add);
        if (x < 0) {
            // Long and Double constants take two slots; the second one stays null.
            x = constants.size();
            constants.addElement(add);
            if (add.tag == CONSTANT_Long || add.tag == CONSTANT_Double) {
                constants.addElement(null);
            }
        }
        return x;
    }
    
    /**
     * Add a constant into the pool based upon a character
     * definition of the constant's type.  See the shortcut
     * constructor for more details.  The shortcut creates
     * a proper object.
     *
     * @param tag    type of constant
     * @param value  the character representation of constant
     * @return index of where it was added in the pool
     */
    public int addConstant(int tag, String value) {
        return add(constant(tag, value));
    }

    /**
     * Add a constant of a pair type.  See the shortcut
     * constructor to see which ones are pairs.  This
     * shortcut constructor will add the lhs and rhs to
     * the pool and create a proper pair entry.
     *
     * @param tag    pair constant type
     * @param lhs    left hand side of the pair
     * @param rhs    right hand side of the pair
     * @return       index of where it was added in the pool.
     */
    public int addConstantPair(int tag, Raw.Constant lhs, Raw.Constant rhs) {
        return add(constant(tag, lhs, rhs));
    }
    
    /**
     * Set the name of the this_class.
     *
     * @param  name   name of the class
     * @return index of the name in the pool
     */
    public int setThis(String name) {
        // constant(7, name) adds the Utf8 name to the pool first, so the name's index is always
        // lower than the index of the Class entry that refers to it.
        raw.thisClass = add(constant(CONSTANT_Class, name));   // Class
        return raw.thisClass;
    }

    /**
     * Set the name of the super_class.
     *
     * @param name  name of super class
     * @return index of the name in the pool.
     */
    public int setSuper(String name) {
        raw.superClass = add(constant(CONSTANT_Class, name));  // Class
        return raw.superClass;
    }
    
    /**
     * Sets the access mode for the class
     *
     * @param accessFlags combination of ACC_ values
     */
    public void setAccess(int accessFlags) {
        raw.accessFlags = accessFlags;
    }

    // Class members

    /**
     * Add a new member into the list specified. Some
     * structures reference this list.  Verification of
     * the member is not performed within this operation.
     * Currently there is no error checking.
     *
     * @param member   fully formed member to add
     * @param list     vector of members to add to
     * @return int     index where added within the vector
     */
    public int addMember(Raw.Member member, Vector list) {
        // There is no check for duplicates, so the same member can be added more than once.
        int x = list.size();
         list.addElement(member);
        return x;
    }

    /**
     * Add a new field to the list fields.  This operation
     * passes onto the addMember operation and returns the
     * value provided by that operation.  The addMember does
     * not perform any verification of the definition.
     *
     * @param member   fully formed member
     * @return int     index into the list
     */
    public int addField(Raw.Member member) {
        return addMember(member, fields);
    }


    /**
     * Add a new method to the list methods.  This operation
     * passes onto the addMember operation and returns the
     * value provided by that operation.  The addMember does
     * not perform any verification of the definition.
     *
     * @param member   fully formed member
     * @return int     index into the list
     */
    public int addMethod(Raw.Member member) {
        return addMember(member, methods);
    }

    /**
     * Shortcut constructor for adding a method. It fills
     * in some of the minor details like constants and such
     * for the caller.  The caller can provide null
     * values for any of the attributes fields.  It will
     * be handled correctly.
     *
     * @param access     access mode of this method
     * @param name       name of method
     * @param descriptor descriptor for the parameters
     * @param code       code for the method
     * @param attrs      remaining attributes on method
     */
    public void addMethod(int     access,
                          String  name,
                          String  descriptor,
                          Raw.Code code,
                          Raw.Attribute[] attrs) {
        // When code is supplied the array gets one extra slot, and the Code attribute takes slot
        // 0. For example, two attrs plus code give three slots, with attrs copied to slots 1 and
        // 2.
        int         attLen = attrs == null ? 0 : attrs.length;
        if (code != null) {
            attLen++;
         }
         Raw.Attribute[] att     = new Raw.Attribute[attLen];
         int         xNextAtt= 0;
        if (code != null) {
            // The "Code" name is pooled before the body is serialized, and since add deduplicates,
            // repeated calls reuse one Utf8 entry.
            int      codeIndex = add(constant(CONSTANT_Utf8, "Code"));   // Utf8
            // If code.write throws an IOException, toBytes swallows it and returns whatever bytes
            // were written up to that point.
            byte[]   codeBytes = toBytes(code);
            Raw.Attribute codeAttribute = new Raw.Attribute(codeIndex, codeBytes);
            att[0]           = codeAttribute;
            xNextAtt         = 1;
        }
        if (attrs != null) {
            System.arraycopy(attrs, 0, att, xNextAtt, attrs.length);
        }
        // Arguments are evaluated left to right, so the name's Utf8 entry is pooled before the
        // descriptor's.
        Raw.Member method = new Raw.Member(access,
                                add(constant(CONSTANT_Utf8, name)),
                                add(constant(CONSTANT_Utf8, descriptor)),
                                att);
        // The method is appended to the list, so methods appear in the order this was called.
        addMethod(method);
    }

    /**
     * Convenience method that gives the simplest path to add simple attributes.
     * This operation does not provide error checking.
     *
     * @param attr   attribute to add
     */
    public void add(Raw.Attribute attr) {
        attributes.addElement(attr);
    }

    /**
     * Shortcut constructor for building most constants.  This method will cover
     * all of the following cases:
     * <pre>
     *    Utf8      string does not have the same escapes as sources
     *    Integer   uses Integer(string) as the parameter
     *    Long      uses a Long(string)
     *    Float     uses a Float(string)
     *    Double    uses Double(string)
     *    Class     string is classname and processed as Utf8 constant
     *    String    processed as the name string to an Utf8 constant
     * </pre>
     *
     * @param  tag    type of constant to construct
     * @param  string single string representation
     * @return        structure with the translated values.
     */
    public Raw.Constant constant(int tag, String string) {
        Raw.Constant constant = new Raw.Constant();
        constant.tag = tag;
        // Any tag not listed leaves info null. Numeric tags parse the string, so a malformed
        // number throws NumberFormatException.
        switch (tag) {
        case CONSTANT_Utf8:     // Utf8
            constant.info = string;
            break;
        case CONSTANT_Integer:     // Integer
            constant.info = new Integer(string);
            break;
        case CONSTANT_Long:     // Long
            constant.info = new Long(string);
            break;
        case CONSTANT_Float:     // Float
            constant.info = new Float(string);
            break;
        case CONSTANT_Double:     // Double
            constant.info = new Double(string);
            break;
        case CONSTANT_Class:     // Class
        case CONSTANT_String:     // String
            // This recursive add places the Utf8 entry in the pool before the Class or String
            // entry is built, which is how references stay behind their targets.
            constant.info = new Integer(add(constant(CONSTANT_Utf8, string)));
            break;
        case CONSTANT_Fieldref:     // Fieldref
        case CONSTANT_Methodref:    // Methodref
        case CONSTANT_InterfaceMethodref:    // InterfaceMethodref
        case CONSTANT_NameAndType:    // NameAndType
            // Pair tags get no info from a single string; use the three-argument constant to build
            // them.
            constant.info = null;
            break;
        }
        return constant;
    }

    /**
     * Shortcut constructor for number constants.  Process the object
     * or primitive and create the shortcut.  This method does
     * not add the constant to the pool. The float and double are
     * approximate values.  For these values, you must specify each
     * component to keep exact values when using the shortcuts.
     *
     * @param tag    type of constant to construct
     * @param number number to encapsulate in the pool
     */
    public Raw.Constant constant(int tag, Number number) {
        Raw.Constant constant = new Raw.Constant();
        constant.tag = tag;
        switch (tag) {
        case CONSTANT_Integer:     // Integer
            // Narrowing follows the Number methods, so a Long that is too large wraps and a Double
            // is truncated toward zero.
            constant.info = new Integer(number.intValue());
            break;
        case CONSTANT_Long:     // Long
            constant.info = new Long(number.longValue());
            break;
        case CONSTANT_Float:     // Float
            constant.info = new Float(number.floatValue());
            break;
        case CONSTANT_Double:     // Double
            constant.info = new Double(number.doubleValue());
            break;
        case CONSTANT_Class:     // Class
        case CONSTANT_String:     // String
            // For Class and String, the number is taken as an existing pool index; nothing is
            // added to the pool.
            constant.info = new Integer(number.intValue());
            break;
        case CONSTANT_Fieldref:     // Fieldref
        case CONSTANT_Methodref:    // Methodref
        case CONSTANT_InterfaceMethodref:    // InterfaceMethodref
        case CONSTANT_NameAndType:    // NameAndType
            constant.info = null;
            break;
        }
        return constant;
    }


    /**
     * Shortcut constructor for pair values.  Process the pair and create
     * a shortcut.  This operation does not add the pair to the constant
     * pool.
     *
     * @param tag   pair constant to construct
     * @param lhs   left hand side of pair
     * @param rhs   right hand side of pair
     */
    public Raw.Constant constant(int tag, Raw.Constant lhs, Raw.Constant rhs) {
        Raw.Constant constant = new Raw.Constant();
        constant.tag = tag;
        switch (tag) {
        case CONSTANT_Utf8:     // Utf8
        case CONSTANT_Integer:     // Integer
        case CONSTANT_Long:     // Long
        case CONSTANT_Float:     // Float
        case CONSTANT_Double:     // Double
        case CONSTANT_Class:     // Class
        case CONSTANT_String:     // String
            constant.info = null;
            break;
        case CONSTANT_Fieldref:     // Fieldref
        case CONSTANT_Methodref:    // Methodref
        case CONSTANT_InterfaceMethodref:    // InterfaceMethodref
        case CONSTANT_NameAndType:    // NameAndType
            // lhs is added before rhs, and both before the pair itself, so the pair is always
            // pooled after the entries it refers to.
            constant.info = new Raw.Pair(add(lhs), add(rhs));
            break;
        }
        return constant;
    }
    
    byte[] toBytes(Raw.Write write) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream      dataOut = new DataOutputStream(byteStream);
        Raw.RawOutput         rawOut  = new Raw.RawOutput(dataOut);
        // The stream is in memory, so an IOException can only come from write itself. In that case
        // the partial output is returned with no sign of the failure.
        try {
            write.write(rawOut);
            // DataOutputStream may buffer, so it is flushed before the bytes are read from
            // byteStream.
            dataOut.flush();
        }
        catch (IOException ecx) {}
        return byteStream.toByteArray();
    }
}
