package oracle.aurora.server.tools.loadjava;

/**
 *
 * One bytecode of a method's code, as ByteCodeReader reads it: the opcode
 * and where its operands are.  The static tables give, per opcode, the
 * length of its operands and its type, the kind of operand it has.
 *
 */
public final class ByteCode
{
    /** no operand, or one that names no constant (locals, immediates, branches) */
    public static final int PLAIN         = 0;
    /** ldc, ldc_w, ldc2_w: a constant */
    public static final int CONSTANT      = 1;
    /** getstatic, putstatic */
    public static final int STATIC_FIELD  = 2;
    /** getfield, putfield */
    public static final int FIELD         = 3;
    /** invokevirtual */
    public static final int VIRTUAL       = 4;
    /** invokespecial */
    public static final int SPECIAL       = 5;
    /** invokestatic */
    public static final int STATIC        = 6;
    /** invokeinterface */
    public static final int INTERFACE     = 7;
    /** invokedynamic */
    public static final int DYNAMIC       = 8;
    /** new */
    public static final int NEW           = 9;
    /** anewarray, checkcast, instanceof, multianewarray: a class */
    public static final int CLASS         = 10;
    /** tableswitch, lookupswitch: operands of their own length */
    public static final int SWITCH        = 14;

    /**
     * Operand lengths in bytes, by opcode (not counting the opcode, nor
     * the padding and tables of the switches, nor the wide prefix).
     */
    private static final byte[] operandLength = new byte[256];

    /**
     * Every opcode not set in the static block keeps 0, which is PLAIN.
     */
    private static final byte[] opcodeType = new byte[256];

    /**
     * Both ends are inclusive; every opcode in from..to gets the same length.
     */
    private static void lengths(int from, int to, int length)
    {
	for (int op = from; op <= to; op++)
	    operandLength[op] = (byte) length;
    }

    static
    {
	lengths(0x10, 0x10, 1);		// bipush
	lengths(0x11, 0x11, 2);		// sipush
	lengths(0x12, 0x12, 1);		// ldc
	lengths(0x13, 0x14, 2);		// ldc_w, ldc2_w
	lengths(0x15, 0x19, 1);		// iload .. aload
	lengths(0x36, 0x3a, 1);		// istore .. astore
	lengths(0x84, 0x84, 2);		// iinc
	lengths(0x99, 0xa8, 2);		// if<cond>, if_<cmp>, goto, jsr
	lengths(0xa9, 0xa9, 1);		// ret
	lengths(0xb2, 0xb8, 2);		// fields, invokevirtual/special/static
	lengths(0xb9, 0xba, 4);		// invokeinterface, invokedynamic
	lengths(0xbb, 0xbb, 2);		// new
	lengths(0xbc, 0xbc, 1);		// newarray
	lengths(0xbd, 0xbd, 2);		// anewarray
	lengths(0xc0, 0xc1, 2);		// checkcast, instanceof
	lengths(0xc5, 0xc5, 3);		// multianewarray
	lengths(0xc6, 0xc7, 2);		// ifnull, ifnonnull
	lengths(0xc8, 0xc9, 4);		// goto_w, jsr_w

	// Only the opcodes typed here are read for constant pool indexes; all others stay PLAIN.
	opcodeType[0x12] = opcodeType[0x13] = opcodeType[0x14] = CONSTANT;
	opcodeType[0xaa] = opcodeType[0xab] = SWITCH;
	opcodeType[0xb2] = opcodeType[0xb3] = STATIC_FIELD;
	opcodeType[0xb4] = opcodeType[0xb5] = FIELD;
	opcodeType[0xb6] = VIRTUAL;
	opcodeType[0xb7] = SPECIAL;
	opcodeType[0xb8] = STATIC;
	opcodeType[0xb9] = INTERFACE;
	opcodeType[0xba] = DYNAMIC;
	opcodeType[0xbb] = NEW;
	opcodeType[0xbd] = opcodeType[0xc0] = opcodeType[0xc1] = opcodeType[0xc5] = CLASS;
    }

    private int     _opcode;
    private byte[]  _code;
    private int     _start;
    private int     _argsSize;
    private boolean _isWide;

    public static int getOperandLength(int opcode)
    {
	// opcode must lie in 0..255; a signed byte has to be masked first or the lookup throws.
	return operandLength[opcode];
    }

    public static int getOpcodeType(int opcode)
    {
	return opcodeType[opcode];
    }

    /**
     * @param start the offset of the bytecode (of the wide prefix, if any)
     * @param argsSize the length of the operands
     */
    public void set(int opcode, byte[] code, int start, int argsSize, boolean isWide)
    {
	// code is kept by reference, not copied, and one ByteCode is reused per bytecode, so the
	// values last only until the next set.
	_opcode   = opcode;
	_code     = code;
	_start    = start;
	_argsSize = argsSize;
	_isWide   = isWide;
    }

    public int getOpcode()
    {
	return _opcode;
    }

    public int getOpcodeType()
    {
	return getOpcodeType(_opcode);
    }

    /**
     * The constant pool index the bytecode names: the first operand, one
     * byte for ldc, else two.
     */
    public int getIndex()
    {
	// Operands follow the opcode, and with a wide prefix at _start they follow the opcode after
	// it.
	int at = _start + (_isWide ? 2 : 1);
	// Of the indexed opcodes only ldc has a one-byte operand.
	if (_argsSize == 1)
	    return ByteCodeReader.byte2Int(_code[at]);
	// Big-endian: bytes 0x01 0x2C give index 300. invokeinterface and invokedynamic carry four
	// operand bytes, but their index is still the first two.
	return (ByteCodeReader.byte2Int(_code[at]) << 8) | ByteCodeReader.byte2Int(_code[at + 1]);
    }
}
