/*
 * Parses a JVM type descriptor, either a field type or a method signature that starts with '(',
 * into Type records that keep start and end offsets into the original string instead of copied
 * names. A single cursor, offset, moves through next, toss and skip, and every check goes through
 * vassert. After the first failed check, atEnd reports true, so the rest of the parse stops
 * consuming input. The constructor parses right away, so callers read the getters and then check
 * parseError.
 */
package oracle.aurora.util.classfile;

import java.util.Vector;

public class Descriptor {
    String descriptor;
    boolean errorReported;
    int errorOffset;
    Type returnType;
    Type fieldType;
    Type[] argTypes;
    Vector argV;
    int paramLength;
    int paramCount;
    int offset;
    int end;
/**
 * Null or empty input only sets the error flag, so getArgs and the type getters return null and
 * getSubscripts returns 0.
 */
public Descriptor(String descriptor) {
    this.descriptor = descriptor;
    offset = 0;
    errorReported = false;
    if (descriptor == null || descriptor.length() == 0) {
        vassert(false);
    }
    else {
        end = descriptor.length();
        if (isMethod()) {
            parseMethod();
        }
        else {
            fieldType = parseField(false);
        }
        checkAtEnd();
    }
}
public boolean parseError() {
    return errorReported;
}
public boolean isMethod() {
    return descriptor != null && descriptor.charAt(0) == '(';
}
public int getParamLength() {
    return paramLength;
}
public Type getReturnType() {
    return returnType;
}
public Type getFieldType() {
    return fieldType;
}
public Type[] getArgs() {
    // The array is built from argV on first call and cached; field descriptors never create argV,
    // so they get null.
    if (argTypes == null && argV != null) {
        argTypes = new Type[argV.size()];
        argV.copyInto(argTypes);
    }
    return argTypes;
}
public int getSubscripts() {
        return fieldType == null ? 0 : fieldType.arrayCount;
}
public String toString() {
    return descriptor;
}
/**
 * Only the first failure's offset is kept. Returning b lets callers guard a step on the same
 * check.
 */
boolean vassert(boolean b) {
    if (!b && !errorReported) {
        errorOffset = offset;
        errorReported = true;
    }
    return b;
}
boolean atEnd() {
    return offset == end || errorReported;
}
void checkAtEnd() {
    vassert(atEnd());
}
/**
 * At the end, or after an error, this returns a space rather than throwing, and flags the error.
 */
char next() {
    char result = ' ';
    if (vassert(!atEnd())) {
        result = descriptor.charAt(offset);
    }
    return result;
}
void toss() {
    if (vassert(!atEnd())) {
        offset++;
    }
}
void skip(char c) {
    vassert(c == next());
    toss();
}
/**
 * Example "[[Ljava/lang/String;": skipArray counts 2, 'L' is tossed, and the name spans
 * java/lang/String before skipClassname consumes ';'. The local end shadows the field end.
 */
Type parseField(boolean canBeVOID) {
    Type result;
    int arrayCount;
    char c;
    int begin;
    int end;
    int start;
    start = offset;
    arrayCount = skipArray();
    // The JVM limits arrays to 255 dimensions.
    vassert(arrayCount < 256);
    c = next();
    if (c == 'L') {
        toss();
        begin = offset;
        end = skipClassname();
        result = mkClass(arrayCount, begin, end);
    }
    else if ("BCFISZDJ".indexOf(c) >= 0) {
        result = mkPrimitive(arrayCount, offset);
        toss();
    }
    else if (c == 'V') {
        vassert(arrayCount == 0);
        vassert(canBeVOID);
        result = mkPrimitive(0, offset);
        toss();
    }
    else {
        vassert(false);
        result = mkPrimitive(arrayCount, offset);
    }
    return result;
}
int skipArray() {
    int start;
    start = offset;
    while (next() == '[' && !atEnd()) {
        toss();
    }
    return offset - start;
}
int skipClassname() {
    int begin;
    int end;
    begin = offset;
    while (next() != ';' && !atEnd()) {
        toss();
    }
    end = offset;
    skip(';');
    return end;
}
void parseMethod() {
    boolean loop;
    Type field;
    argV = new Vector(8);
    skip('(');
    loop = true;
    paramLength = 0;
    paramCount = 0;
    // The loop also ends at the end of input, and the following skip(')') then flags the missing
    // parenthesis.
    while (loop && !atEnd()) {
        if (next() == ')') {
            loop = false;
        }
        else {
            field = parseField(false);
            argV.addElement(field);
            paramLength += field.len;
            paramCount++;
        }
    }
    skip(')');
    returnType = parseField(true);
}
Type mkPrimitive(int arrayCount, int begin) {
    Type result;
    result = new Type();
    result.arrayCount = arrayCount;
    result.nameBegin = begin;
    // At the end of the input (an error) there is no code: the name is empty.
    result.nameEnd = Math.min(begin + 1, end);
    result.elementType = begin < end ? descriptor.charAt(begin) : ' ';
    // len counts JVM local-variable slots: long and double take 2, everything else takes 1, arrays
    // included.
    if (arrayCount > 0) {
        result.len = 1;
    }
    else {
        switch (result.elementType) {
        case 'D':
        case 'J':
            result.len = 2;
            break;
        default:
            result.len = 1;
            break;
        }
    }
    return result;
}
Type mkClass(int arrayCount, int begin, int end) {
    Type result;
    result = new Type();
    result.arrayCount = arrayCount;
    result.nameBegin = begin;
    result.nameEnd = end;
    result.elementType = 'L';
    result.len = 1;
    return result;
}
/**
 * This is an inner class, so name() can slice the enclosing descriptor string.
 */
public class Type {
    int arrayCount;
    char elementType;
    int nameBegin;
    int nameEnd;
    int len;
public char getElementCode() {
    return elementType;
}
public String name() {
    return descriptor.substring(nameBegin, nameEnd);
}
public boolean isClass() {
    return elementType == 'L';
}
public boolean isArray() {
    return arrayCount > 0;
}
public String toString() {
    String result;
    if (isArray()) {
        result = name() + '[' + arrayCount + ']';
    }
    else {
        result = name();
    }
    return result;
}
}
/**
 * Each command-line argument is parsed as a descriptor and its types and slot lengths are printed.
 */
public static void test_main(String[] args) {
    int x;
    Descriptor d;
    Descriptor.Type[] targs;
    int xArg;
    for (x = 0; x < args.length; x++) {
        d = new Descriptor(args[x]);
        if (d.isMethod()) {
            System.out.println("Method: " + d);
            targs = d.getArgs();
            for (xArg = 0; xArg < targs.length; xArg++) {
                System.out.println("  arg " + xArg + ": " + targs[xArg] + ", length " + targs[xArg].len);
            }
            System.out.println("  return " + d.getReturnType());
        }
        else {
            System.out.println("Field: " + d);
            System.out.println("  " + d.getFieldType() + ", length " + d.getFieldType().len);
        }
        if (d.parseError()) {
            System.out.println("  ERROR");
        }
    }
}
}
