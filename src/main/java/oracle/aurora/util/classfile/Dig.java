/*
 * Answers questions about a parsed class file by following constant pool indexes. A name index
 * leads to a Utf8 entry, a Class entry holds the index of its Utf8 name, and a reference holds a
 * pair of a class index and a NameAndType index. The inner classes are non-static, so each reaches
 * the pool through the enclosing Dig's raw field. The Class view and its ConstantPool are made
 * once and cached, while attribute, member, code and exception handler views are built afresh on
 * each call. A Code attribute is decoded from its bytes only when makeCode is asked.
 */
package oracle.aurora.util.classfile;

import java.io.IOException;

/**
 * A decoded view over a Raw.Class: names, descriptors and constants
 * are looked up in the constant pool.  The views read the Raw.Class
 * on each call, so they follow changes made to it.
 */
public class Dig implements Raw.JavaConstants {

    private Raw.Class raw;
    private Class     clazz;

    public Dig(Raw.Class raw) {
        this.raw = raw;
    }

    public Raw.Class getRaw() {
        return raw;
    }

    public Class getClazz() {
        if (clazz == null) {
            clazz = new Class();
        }
        return clazz;
    }

    /**
     * The name of an attribute.
     */
    public String getName(Raw.Attribute attribute) {
        return utf8(attribute.nameIndex);
    }

    /**
     * Each of these helpers casts the info of one pool entry, so the index must name an entry of
     * the expected kind or a ClassCastException follows. utf8 needs a Utf8 entry, index an entry
     * holding one number, and pair an entry holding two indexes.
     */
    String utf8(int index) {
        return (String) raw.constantPool[index].info;
    }

    int index(int index) {
        return ((Number) raw.constantPool[index].info).intValue();
    }

    Raw.Pair pair(int index) {
        return (Raw.Pair) raw.constantPool[index].info;
    }

    /**
     * The internal name ("java/lang/Object") of a Class constant.
     */
    String className(int index) {
        // This takes two steps: the Class entry gives the index of its name, and that Utf8 entry
        // gives the text.
        return utf8(index(index));
    }

    //----------------------------------------------------------
    public class Class {
        ConstantPool constants;

        public String getName() {
            return className(raw.thisClass);
        }

        /**
         * Null for a class without super class (java/lang/Object).
         */
        public String getSuperName() {
            // A super class index of 0 means there is none, since entry 0 of the pool is never
            // used.
            return raw.superClass == 0 ? null : className(raw.superClass);
        }

        public String[] getInterfaceNames() {
            String[] names = new String[raw.interfaceCount];
            for (int x = 0; x < names.length; x++) {
                names[x] = className(raw.interfaces[x]);
            }
            return names;
        }

        public int getModifiers() {
            return raw.accessFlags;
        }

        public Attributes getAttributes() {
            return new Attributes(raw.attributeCount, raw.attributes);
        }

        public ConstantPool getConstants() {
            if (constants == null) {
                constants = new ConstantPool();
            }
            return constants;
        }

        public Member[] getFields() {
            return members(raw.fieldCount, raw.fields, false);
        }

        public Member[] getMethods() {
            return members(raw.methodCount, raw.methods, true);
        }

        Member[] members(int count, Raw.Member[] raws, boolean isMethod) {
            Member[] members = new Member[count];
            for (int x = 0; x < count; x++) {
                // A fresh array of wrappers is built on each call, sharing the Raw.Member objects.
                // isMethod comes from the caller, not from the class file.
                members[x] = new Member(raws[x], isMethod);
            }
            return members;
        }

        /**
         * Decodes a Code attribute; null gives null.
         */
        public Code makeCode(Attribute attribute) {
            if (attribute == null) {
                return null;
            }
            try {
                // The attribute's bytes are parsed again on every call. A read error is reported
                // as ClassFormatError, an Error, so callers need not declare it.
                return new Code(new Raw.Code(attribute.getData()));
            } catch (IOException e) {
                throw new ClassFormatError("bad Code attribute: " + e);
            }
        }
    }

    //----------------------------------------------------------
    public class ConstantPool {

        public int size() {
            return raw.poolCount;
        }

        /**
         * The tag of the entry; 0 for the unused entries (0, and the
         * second slot of a Long or Double).
         */
        public int getConstantType(int index) {
            Raw.Constant c = raw.constantPool[index];
            // A missing entry reads as tag 0, so is and isRef give false for it instead of
            // failing.
            return c == null ? 0 : c.tag;
        }

        public boolean is(int index, int tag) {
            // Compare with the CONSTANT_ tags of Raw.JavaConstants. Passing 0 asks whether the
            // slot is unused.
            return getConstantType(index) == tag;
        }

        /**
         * True for field, method and interface method references.
         */
        public boolean isRef(int index) {
            int tag = getConstantType(index);
            return tag == CONSTANT_Fieldref || tag == CONSTANT_Methodref
                || tag == CONSTANT_InterfaceMethodref;
        }

        public String getDeclaringClass(int index) {
            return className(pair(index).first);
        }

        public String getNameOfRef(int index) {
            // The reference's pair gives the NameAndType index as its second value. That entry's
            // pair holds the name and then the descriptor Utf8 index, so this method takes the
            // first and getDescriptorOfRef the second.
            return utf8(pair(pair(index).second).first);
        }

        public String getDescriptorOfRef(int index) {
            return utf8(pair(pair(index).second).second);
        }

        public long getLong(int index) {
            return ((Number) raw.constantPool[index].info).longValue();
        }

        public double getDouble(int index) {
            return ((Number) raw.constantPool[index].info).doubleValue();
        }

        /**
         * The text of the entry: a Utf8 itself, the name of a Class,
         * the text of a String, the value of a number, and
         * "class.name:descriptor" for a reference.
         */
        public String toString(int index) {
            Raw.Constant c = raw.constantPool[index];
            String result;
            switch (getConstantType(index)) {
            case CONSTANT_Utf8:
                result = (String) c.info;
                break;
            case CONSTANT_Class:
            case CONSTANT_String:
            case CONSTANT_MethodType:
            case CONSTANT_Module:
            case CONSTANT_Package:
                // Each of these kinds holds one index to a Utf8 entry, read the same way as
                // className.
                result = utf8(index(index));
                break;
            case CONSTANT_Fieldref:
            case CONSTANT_Methodref:
            case CONSTANT_InterfaceMethodref:
                // For example, a Methodref to java/lang/Object.<init> with descriptor ()V gives
                // java/lang/Object.<init>:()V.
                result = getDeclaringClass(index) + "." + getNameOfRef(index)
                    + ":" + getDescriptorOfRef(index);
                break;
            case CONSTANT_NameAndType:
                result = utf8(pair(index).first) + ":" + utf8(pair(index).second);
                break;
            case 0:
                result = null;
                break;
            default:
                // Numbers and any other kind land here and print their info through
                // String.valueOf.
                result = String.valueOf(c.info);
                break;
            }
            return result;
        }
    }

    //----------------------------------------------------------
    public class Member {
        Raw.Member raw;
        boolean    isMethod;

        Member(Raw.Member raw, boolean isMethod) {
            this.raw = raw;
            this.isMethod = isMethod;
        }

        public Attributes getAttributes() {
            return new Attributes(raw.attributeCount, raw.attributes);
        }

        public int getModifiers() {
            return raw.accessFlags;
        }

        public String getName() {
            return utf8(raw.nameIndex);
        }

        public String getDescriptor() {
            return utf8(raw.descriptorIndex);
        }

        public boolean isMethod() {
            return isMethod;
        }
    }

    //----------------------------------------------------------
    public class Attributes {
        Attribute[] attributes;

        Attributes(int count, Raw.Attribute[] raws) {
            attributes = new Attribute[count];
            for (int x = 0; x < count; x++) {
                // One wrapper is made for each of the first count raw attributes; any later slots
                // of the raw array are not read.
                attributes[x] = new Attribute(raws[x]);
            }
        }

        public int count() {
            return attributes.length;
        }

        public Attribute get(int index) {
            return attributes[index];
        }

        /**
         * The first attribute of that name, or null.
         */
        public Attribute get(String name) {
            for (int x = 0; x < attributes.length; x++) {
                // getName looks up the attribute's name in the pool on every comparison.
                if (attributes[x].getName().equals(name)) {
                    return attributes[x];
                }
            }
            return null;
        }
    }

    public class Attribute {
        Raw.Attribute raw;

        Attribute(Raw.Attribute raw) {
            this.raw = raw;
        }

        public String getName() {
            return Dig.this.getName(raw);
        }

        public byte[] getData() {
            return raw.bytes;
        }
    }

    //----------------------------------------------------------
    public class Code {
        Raw.Code raw;

        Code(Raw.Code raw) {
            this.raw = raw;
        }

        public byte[] getBytecodes() {
            return raw.code;
        }

        public int getMaxStack() {
            return raw.maxStack;
        }

        public int getMaxLocals() {
            return raw.maxLocals;
        }

        public ExceptionHandlers getExceptionHandlers() {
            return new ExceptionHandlers(raw.exceptionTable);
        }
    }

    public class ExceptionHandlers {
        int[] table;

        ExceptionHandlers(int[] table) {
            this.table = table;
        }

        public int getSize() {
            // The table holds four ints per handler: start pc, end pc, handler pc and catch type
            // index. A 12-int table gives 3 handlers, and integer division drops any partial tail.
            return table.length / 4;
        }

        public ExceptionHandler get(int index) {
            // Handler 2 starts at int 8 of the table. The index is not range-checked here, so an
            // out-of-range one fails only when a getter reads the table.
            return new ExceptionHandler(table, index * 4);
        }
    }

    public class ExceptionHandler {
        int[] table;
        int   at;

        ExceptionHandler(int[] table, int at) {
            this.table = table;
            this.at = at;
        }

        public int getStartPc() {
            return table[at];
        }

        public int getEndPc() {
            return table[at + 1];
        }

        public int getHandlerPc() {
            return table[at + 2];
        }

        /**
         * The caught class, or null for a handler that catches everything.
         */
        public String getExceptionClass() {
            // The fourth int is a Class constant index, and 0 marks a handler that catches
            // everything.
            return table[at + 3] == 0 ? null : className(table[at + 3]);
        }
    }
}
