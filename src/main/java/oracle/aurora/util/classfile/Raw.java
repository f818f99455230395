/*
 * Reads a class file into public fields that mirror the class file format item by item, and writes
 * those fields back as class file bytes. Class(InputStream) reads the header, the constant pool
 * (via readConstant), the interfaces, then fields, methods and attributes (via readMembers and
 * readAttributes). Class.write walks the same items in the same order through a RawOutput, and
 * classfile() runs it into an in-memory buffer. Each array has a separate count field that the
 * writers use, so the two must be kept in step when the structure is changed. Code parses and
 * rewrites the body of a Code attribute, which is otherwise kept as raw attribute bytes.
 */
package oracle.aurora.util.classfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.aurora.util.tools.ToolException;

/**
 * The class file as a structure.  Every item of the class file format
 * is kept as it was read, so a Raw.Class read from a stream writes the
 * same bytes back through classfile().  Constant pool indices are kept
 * as numbers; Dig decodes them.
 */
public class Raw {

    /**
     * The constant pool tags of the class file format.
     */
    public interface JavaConstants {
        /**
         * These are the values of the one-byte tag that opens each pool entry, and both
         * readConstant and RawOutput.constant switch on them. Tags 2, 13 and 14 are not listed, so
         * readConstant rejects them.
         */
        int CONSTANT_Utf8               = 1;
        int CONSTANT_Integer            = 3;
        int CONSTANT_Float              = 4;
        int CONSTANT_Long               = 5;
        int CONSTANT_Double             = 6;
        int CONSTANT_Class              = 7;
        int CONSTANT_String             = 8;
        int CONSTANT_Fieldref           = 9;
        int CONSTANT_Methodref          = 10;
        int CONSTANT_InterfaceMethodref = 11;
        int CONSTANT_NameAndType        = 12;
        int CONSTANT_MethodHandle       = 15;
        int CONSTANT_MethodType         = 16;
        int CONSTANT_Dynamic            = 17;
        int CONSTANT_InvokeDynamic      = 18;
        int CONSTANT_Module             = 19;
        int CONSTANT_Package            = 20;
    }

    /**
     * A constant pool entry.  The info is a String for Utf8, the boxed
     * value for Integer, Float, Long and Double, an Integer index for
     * Class, String, MethodType, Module and Package, and a Pair of
     * indices for the others (MethodHandle: reference kind and index).
     * Two constants are equal when tag and info are equal.
     */
    public static class Constant {
        /**
         * The tag decides which type info must hold and how RawOutput.constant writes it. A cast
         * fails if the two disagree.
         */
        public int    tag;
        public Object info;

        public Constant() {
        }

        public boolean equals(Object other) {
            if (!(other instanceof Constant)) {
                return false;
            }
            Constant o = (Constant) other;
            // Boxed values compare by their own equals, so an Integer 5 and a Long 5 are unequal
            // even apart from their tags.
            return tag == o.tag && (info == null ? o.info == null : info.equals(o.info));
        }

        public int hashCode() {
            // This is consistent with equals: the hash combines the tag with the info's hash, and
            // a null info counts as 0.
            return tag * 31 + (info == null ? 0 : info.hashCode());
        }
    }

    /**
     * Two indices (or a reference kind and an index) of a constant.
     */
    public static class Pair {
        public int first;
        public int second;

        public Pair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public boolean equals(Object other) {
            return other instanceof Pair
                && first == ((Pair) other).first && second == ((Pair) other).second;
        }

        public int hashCode() {
            // The multiplier spreads the first index so that pairs such as (1,2) and (2,1) usually
            // hash apart.
            return first * 65599 + second;
        }
    }

    /**
     * A field or a method.
     */
    public static class Member {
        public int         accessFlags;
        public int         nameIndex;
        public int         descriptorIndex;
        /**
         * RawOutput.members writes this count and loops over that many attributes. After replacing
         * the attributes array, set the count to its length.
         */
        public int         attributeCount;
        public Attribute[] attributes;

        public Member(int access, int nameIndex, int descriptorIndex, Attribute[] attributes) {
            this.accessFlags = access;
            this.nameIndex = nameIndex;
            this.descriptorIndex = descriptorIndex;
            // A null array becomes an empty one, so the count is 0 and the member is written with
            // no attributes.
            this.attributes = attributes == null ? new Attribute[0] : attributes;
            this.attributeCount = this.attributes.length;
        }
    }

    /**
     * An attribute: the pool index of its name and its bytes.
     */
    public static class Attribute {
        public int    nameIndex;
        /**
         * The six-byte header (u2 name index, u4 length) is not included here. readAttributes
         * consumes it, and RawOutput.attributes rebuilds the length from bytes.length.
         */
        public byte[] bytes;

        public Attribute(int nameIndex, byte[] bytes) {
            this.nameIndex = nameIndex;
            this.bytes = bytes;
        }
    }

    /**
     * A structure that writes itself in class file form.
     */
    public interface Write {
        void write(RawOutput out) throws IOException;
    }

    /**
     * The body of a Code attribute.  The exception table holds four
     * numbers per handler: start pc, end pc, handler pc and the pool
     * index of the caught class (0 catches everything).
     */
    public static class Code implements Write {
        public int         maxStack;
        public int         maxLocals;
        public byte[]      code;
        /**
         * The array holds four ints per handler; for example, two handlers take 8 ints and are
         * written with a count of 8 / 4 = 2.
         */
        public int[]       exceptionTable;
        public Attribute[] attributes;

        public Code(int maxStack, int maxLocals, byte[] code,
                    int[] exceptionTable, Attribute[] attributes) {
            this.maxStack = maxStack;
            this.maxLocals = maxLocals;
            this.code = code;
            // A null table becomes empty, so write emits a handler count of 0.
            this.exceptionTable = exceptionTable == null ? new int[0] : exceptionTable;
            this.attributes = attributes == null ? new Attribute[0] : attributes;
        }

        /**
         * Reads the body of a Code attribute.
         */
        public Code(byte[] data) throws IOException {
            // Fields are read in the same order that write emits them. readFully throws
            // EOFException if the data ends before the code array is complete.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            maxStack = in.readUnsignedShort();
            maxLocals = in.readUnsignedShort();
            code = new byte[in.readInt()];
            in.readFully(code);
            // The stored u2 is the number of handlers, so the array is four times that size.
            exceptionTable = new int[in.readUnsignedShort() * 4];
            for (int x = 0; x < exceptionTable.length; x++) {
                exceptionTable[x] = in.readUnsignedShort();
            }
            // Nested attributes of the code are kept as raw Attribute bytes.
            attributes = readAttributes(in);
        }

        public void write(RawOutput out) throws IOException {
            out.u2(maxStack);
            out.u2(maxLocals);
            out.u4(code.length);
            out.bytes(code);
            // This writes the handler count, not the array length; an array length that is not a
            // multiple of four drops the leftover entries from the count.
            out.u2(exceptionTable.length / 4);
            for (int x = 0; x < exceptionTable.length; x++) {
                out.u2(exceptionTable[x]);
            }
            // Code has no separate attribute count, so the array length is what gets written.
            out.attributes(attributes.length, attributes);
        }
    }

    /**
     * Writes the items of a class file.
     */
    public static class RawOutput implements JavaConstants {
        /**
         * The stream belongs to the caller; RawOutput neither flushes nor closes it.
         */
        DataOutputStream out;

        public RawOutput(DataOutputStream out) {
            this.out = out;
        }

        public void u1(int value) throws IOException {
            out.writeByte(value);
        }

        public void u2(int value) throws IOException {
            // writeShort keeps only the low 16 bits, so every u2 value must lie in 0..65535.
            out.writeShort(value);
        }

        public void u4(int value) throws IOException {
            out.writeInt(value);
        }

        public void bytes(byte[] bytes) throws IOException {
            out.write(bytes);
        }

        /**
         * The count is passed separately from the array. A count larger than the array throws
         * ArrayIndexOutOfBoundsException, and a smaller count leaves the trailing attributes
         * unwritten.
         */
        public void attributes(int count, Attribute[] attributes) throws IOException {
            u2(count);
            for (int x = 0; x < count; x++) {
                u2(attributes[x].nameIndex);
                u4(attributes[x].bytes.length);
                bytes(attributes[x].bytes);
            }
        }

        public void members(int count, Member[] members) throws IOException {
            u2(count);
            for (int x = 0; x < count; x++) {
                u2(members[x].accessFlags);
                u2(members[x].nameIndex);
                u2(members[x].descriptorIndex);
                attributes(members[x].attributeCount, members[x].attributes);
            }
        }

        /**
         * This mirrors readConstant, so info must have the type readConstant would give it for
         * that tag. The Number casts accept any boxed number.
         */
        public void constant(Constant c) throws IOException {
            u1(c.tag);
            switch (c.tag) {
            case CONSTANT_Utf8:
                // writeUTF emits a u2 byte length followed by modified UTF-8, which is the layout
                // of a Utf8 entry. It throws UTFDataFormatException if the encoding exceeds 65535
                // bytes.
                out.writeUTF((String) c.info);
                break;
            case CONSTANT_Float:
                u4(Float.floatToRawIntBits(((Number) c.info).floatValue()));
                break;
            case CONSTANT_Long:
                out.writeLong(((Number) c.info).longValue());
                break;
            case CONSTANT_Double:
                out.writeLong(Double.doubleToRawLongBits(((Number) c.info).doubleValue()));
                break;
            case CONSTANT_Integer:
                u4(((Number) c.info).intValue());
                break;
            case CONSTANT_Class:
            case CONSTANT_String:
            case CONSTANT_MethodType:
            case CONSTANT_Module:
            case CONSTANT_Package:
                u2(((Number) c.info).intValue());
                break;
            case CONSTANT_MethodHandle:
                // A MethodHandle stores its reference kind in one byte, followed by a u2 pool
                // index.
                u1(((Pair) c.info).first);
                u2(((Pair) c.info).second);
                break;
            default:
                // This default covers the ref, NameAndType, Dynamic and InvokeDynamic tags. Any
                // other tag whose info is not a Pair throws ClassCastException.
                u2(((Pair) c.info).first);
                u2(((Pair) c.info).second);
                break;
            }
        }
    }

    /**
     * Each attribute is read as a u2 name index, then a u4 length read with readInt, then exactly
     * that many bytes.
     */
    static Attribute[] readAttributes(DataInputStream in) throws IOException {
        Attribute[] attributes = new Attribute[in.readUnsignedShort()];
        for (int x = 0; x < attributes.length; x++) {
            int nameIndex = in.readUnsignedShort();
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            attributes[x] = new Attribute(nameIndex, bytes);
        }
        return attributes;
    }

    static Member[] readMembers(DataInputStream in) throws IOException {
        Member[] members = new Member[in.readUnsignedShort()];
        for (int x = 0; x < members.length; x++) {
            // Java evaluates arguments left to right, so access flags, name index and descriptor
            // index are read in file order before the member's attributes.
            members[x] = new Member(in.readUnsignedShort(), in.readUnsignedShort(),
                                    in.readUnsignedShort(), readAttributes(in));
        }
        return members;
    }

    /**
     * The whole class file.  Long and Double constants take two pool
     * slots; the second one is null.
     */
    public static class Class implements JavaConstants {
        public int         magic;
        public int         minorVersion;
        public int         majorVersion;
        /**
         * poolCount is one more than the highest index. Slot 0 is never filled and stays null.
         */
        public int         poolCount;
        public Constant[]  constantPool;
        public int         accessFlags;
        public int         thisClass;
        public int         superClass;
        public int         interfaceCount;
        public int[]       interfaces;
        public int         fieldCount;
        public Member[]    fields;
        public int         methodCount;
        public Member[]    methods;
        public int         attributeCount;
        public Attribute[] attributes;

        /**
         * Every field, arrays included, must be set before write or classfile is called; otherwise
         * the unset arrays throw NullPointerException.
         */
        public Class() {
        }

        /**
         * Reads a class file from the stream; the stream is not closed.
         */
        public Class(InputStream stream) throws ToolException {
            try {
                DataInputStream in = new DataInputStream(stream);
                magic = in.readInt();
                if (magic != 0xCAFEBABE) {
                    throw new ToolException("not a class file: bad magic number "
                                            + Integer.toHexString(magic));
                }
                minorVersion = in.readUnsignedShort();
                majorVersion = in.readUnsignedShort();
                poolCount = in.readUnsignedShort();
                constantPool = new Constant[poolCount];
                // Long and Double entries occupy two slots, so the loop skips the next index. For
                // example, with poolCount 5 and a Long at 1, slot 2 stays null and slots 3 and 4
                // are read next.
                for (int x = 1; x < poolCount; x++) {
                    Constant c = readConstant(in);
                    constantPool[x] = c;
                    if (c.tag == CONSTANT_Long || c.tag == CONSTANT_Double) {
                        x++;
                    }
                }
                accessFlags = in.readUnsignedShort();
                thisClass = in.readUnsignedShort();
                superClass = in.readUnsignedShort();
                interfaceCount = in.readUnsignedShort();
                interfaces = new int[interfaceCount];
                for (int x = 0; x < interfaceCount; x++) {
                    interfaces[x] = in.readUnsignedShort();
                }
                fields = readMembers(in);
                // Each count is taken from the length of the array just read, so write reproduces
                // the counts found in the file.
                fieldCount = fields.length;
                methods = readMembers(in);
                methodCount = methods.length;
                attributes = readAttributes(in);
                attributeCount = attributes.length;
            } catch (IOException e) {
                // Any IOException, including EOFException from a truncated file, becomes a
                // ToolException whose message holds the exception's text. The exception itself is
                // not chained.
                throw new ToolException("bad class file: " + e);
            }
        }

        Constant readConstant(DataInputStream in) throws IOException, ToolException {
            Constant c = new Constant();
            // The tag is read as an unsigned byte, and the switch below reads the body that
            // belongs to it.
            c.tag = in.readUnsignedByte();
            switch (c.tag) {
            case CONSTANT_Utf8:
                c.info = in.readUTF();
                break;
            case CONSTANT_Integer:
                c.info = Integer.valueOf(in.readInt());
                break;
            case CONSTANT_Float:
                c.info = Float.valueOf(Float.intBitsToFloat(in.readInt()));
                break;
            case CONSTANT_Long:
                c.info = Long.valueOf(in.readLong());
                break;
            case CONSTANT_Double:
                c.info = Double.valueOf(Double.longBitsToDouble(in.readLong()));
                break;
            case CONSTANT_Class:
            case CONSTANT_String:
            case CONSTANT_MethodType:
            case CONSTANT_Module:
            case CONSTANT_Package:
                c.info = Integer.valueOf(in.readUnsignedShort());
                break;
            case CONSTANT_MethodHandle:
                // The reference kind is one unsigned byte, and the index is a u2.
                c.info = new Pair(in.readUnsignedByte(), in.readUnsignedShort());
                break;
            case CONSTANT_Fieldref:
            case CONSTANT_Methodref:
            case CONSTANT_InterfaceMethodref:
            case CONSTANT_NameAndType:
            case CONSTANT_Dynamic:
            case CONSTANT_InvokeDynamic:
                c.info = new Pair(in.readUnsignedShort(), in.readUnsignedShort());
                break;
            default:
                // An unknown tag stops reading, since the length of its body cannot be known.
                throw new ToolException("bad class file: constant pool tag " + c.tag);
            }
            return c;
        }

        /**
         * Writes the structure in class file form.
         */
        public void write(RawOutput out) throws IOException {
            // Items are written in exactly the order the stream constructor reads them.
            out.u4(magic);
            out.u2(minorVersion);
            out.u2(majorVersion);
            out.u2(poolCount);
            for (int x = 1; x < poolCount; x++) {
                Constant c = constantPool[x];
                out.constant(c);
                // This skip matches the one in the constructor, so the null second slot of a Long
                // or Double is never passed to out.constant. A null at any other index below
                // poolCount throws NullPointerException.
                if (c.tag == CONSTANT_Long || c.tag == CONSTANT_Double) {
                    x++;
                }
            }
            out.u2(accessFlags);
            out.u2(thisClass);
            out.u2(superClass);
            out.u2(interfaceCount);
            for (int x = 0; x < interfaceCount; x++) {
                out.u2(interfaces[x]);
            }
            out.members(fieldCount, fields);
            out.members(methodCount, methods);
            out.attributes(attributeCount, attributes);
        }

        /**
         * Returns the bytes of the class file.
         */
        public byte[] classfile() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The buffer is in memory, so an IOException comes from the data itself, such as an
            // oversized Utf8 string. It is rethrown as the unchecked ClassFormatError.
            DataOutputStream data = new DataOutputStream(bytes);
            try {
                write(new RawOutput(data));
                data.flush();
            } catch (IOException e) {
                throw new ClassFormatError(e.toString());
            }
            return bytes.toByteArray();
        }
    }
}
