package oracle.aurora.server.tools.loadjava;

/**
 *
 * this class is a wrapper for an array of compiled java bytecodes.
 * reading through the index and giving the abstract interpreter
 * a bytecode object to represent each bytecode.
 *
 */
public final class ByteCodeReader
{
    /**
     * 
     * <code>_code</code>: this is the byte array that we are investigating
     * 
     * <code>_index</code>: the current index into the array.
     * 
     **/
    protected byte[] _code;
    protected int    _index;

    /**
     *
     * Constructor; requires a byte array to read.
     * 
     * @param code the byte array to read.
     *
     * @param offset the offset into the array from which to start reading
     *
     */
    public ByteCodeReader(byte[] code, int offset)
    {
	_code  = code;
	_index = offset;
    }
    
    /**
     *
     * Constructor; requires a byte array to read.
     * 
     * @param code the byte array to read.
     *
     */
    public ByteCodeReader(byte[] code) 
    {
	this(code, 0);
    }



    /**
     *
     * This sets the offset of the ByteCodeReader to
     * the addresss given in the function, so that the
     * laoder can read, and then set the reader back
     * to a position
     *
     * @param offset the offset to set to.
     * 
     */
    public void setOffset(int offset)
    {
	_index = offset;
    }
    
    /**
     *
     * @returns true if there is another byte 
     * to be read in the array.
     *
     */
    public boolean hasNext()
    {
	return (_index < _code.length);
    }

    /**
     * 
     * method to convert a signed byte value to an int value.
     * 
     * @param the byte to convert.
     * 
     */
    public static int byte2Int(byte bite)
    {
	// Masking drops sign extension, giving 0 to 255; for example, byte -1 becomes 255 rather than
	// -1.
	int i = (int) (bite & 0xFF);
	
	return i;

    }



    /**
     *
     * reads the next bytecode and returns it in an
     * object ByteCode
     * 
     * @param byteCode the resulting bytecode will be
     * stored in here.
     *
     */
    public void readNextByteCode(ByteCode byteCode)
    {
	int     opcode     = byte2Int(_code[_index]);
	int     argsSize   = ByteCode.getOperandLength(opcode);
	// 0xC4 is the JVM wide prefix. The real opcode follows it and its operands double in size; for
	// example, iinc goes from 2 operand bytes to 4.
	boolean isWide     = (opcode == 0xC4);
	int     start      = _index;


	if(isWide)
	{
	    opcode   = byte2Int(_code[++_index]);
	    argsSize = ByteCode.getOperandLength(opcode) * 2;
	}

	_index++;
	
	// opcode type 14: tableswitch / lookupswitch
	if(ByteCode.getOpcodeType(opcode) == ByteCode.SWITCH)
	{
	    if(opcode == 0xAA)
	    {
		// Switch operand length depends on padding and table size, so it is measured from start,
		// the opcode's own offset, rather than taken from the fixed operand table.
		argsSize = readSwitchTableSize(_code, start);
	    }
	    else
	    {
		argsSize = readSwitchLookupSize(_code, start);
	    }
	}
	
	// argsSize excludes the opcode byte and any wide prefix, because _index was already moved past
	// them.
	_index += argsSize;
	     

	byteCode.set(opcode, _code, start, argsSize, isWide);

    }


    /**
     * _matchTable is set only for lookupswitch and stays null for tableswitch. Jump targets and
     * _defaultOffset are absolute, computed as the opcode offset plus the stored relative offset.
     */
    public static final class SwitchTableInfo
    {
	int   _low;
	int   _high;
	int[] _matchTable;
	int[] _jumpTable;
	int   _defaultOffset;
	int   _argsSize;
	
	SwitchTableInfo(){}

	
	public boolean isLookupSwitch()
	{
	    return (_matchTable != null);
	    
	}	    
    }
    
    /**
     *
     * resets the code index to the beginning; that is,
     * number 0.
     *
     */
    public void reset()
    {
	_index = 0;
    }



    /**
     * Only 0xAA is read as tableswitch; every other opcode is parsed as lookupswitch.
     */
    public SwitchTableInfo readSwitchInfo(ByteCode switchCode, byte[] code, int index)
    {
	if(switchCode.getOpcode() == 0xAA)
	    return readSwitchTableInfo(code, index);
	
	return readSwitchLookupInfo(code, index);
    }

    public SwitchTableInfo readSwitchLookupInfo(byte[] code, int index)
    {
	int start = index + 1;
	
	// method for finding next multiple of 4; powers only
	start = (start + 3) & (~3);

	// default offset
	int default_offset = (((int) byte2Int(code[start]))   << 24) | 
	                      ((int) byte2Int(code[start+1])) << 16  |
	                      ((int) byte2Int(code[start+2])) << 8   |
	                      ((int) byte2Int(code[start+3]));
	
	// The stored offset is relative to the switch opcode; adding index makes it absolute.
	default_offset += index;
	 
	start += 4;
	// nPairs
	int nPairs = (((int) byte2Int(code[start]))   << 24) | 
	              ((int) byte2Int(code[start+1])) << 16  |
	              ((int) byte2Int(code[start+2])) << 8   |
	              ((int) byte2Int(code[start+3]));
	
	start += 4;

	int[] jumpTable  = new int[nPairs];
	int[] matchTable = new int[nPairs];

	int match;
	int target;

	for(int i = 0; i < nPairs; i++)
	{
	      
	    // match
	    match = (((int) byte2Int(code[start]))   << 24) | 
		    ((int) byte2Int(code[start+1])) << 16  |
		    ((int) byte2Int(code[start+2])) << 8   |
		    ((int) byte2Int(code[start+3]));
	
	    start += 4;

	    
	    // target
	    target = (((int) byte2Int(code[start]))   << 24) | 
	             ((int) byte2Int(code[start+1])) << 16  |
                     ((int) byte2Int(code[start+2])) << 8   |
 		     ((int) byte2Int(code[start+3]));
	
	    start += 4;
        
	    jumpTable [i] = (index + target);
	    matchTable[i] = match;
	}

	SwitchTableInfo returnVal = new SwitchTableInfo();
	
	returnVal._jumpTable     = jumpTable;
	returnVal._matchTable    = matchTable;
	returnVal._defaultOffset = default_offset;

	// Bytes after the opcode. For example, index 5 with 2 pairs: 2 pad, 4 default, 4 nPairs and 16
	// pair bytes give 32 - 5 - 1 = 26.
	returnVal._argsSize = (start - index - 1);
	
	return returnVal;


    }

    /**
     * Must walk the same layout as readSwitchLookupInfo so that readNextByteCode advances by the
     * same length the info reader consumes.
     */
    public int readSwitchLookupSize(byte[] code, int index)
    {
	int start = index + 1;
        
	// method for finding next multiple of 4; powers only
	start = (start + 3) & (~3);
        
	start += 4;
	// nPairs
	int nPairs = (((int) byte2Int(code[start]))   << 24) | 
                    ((int) byte2Int(code[start+1])) << 16  |
                    ((int) byte2Int(code[start+2])) << 8   |
                    ((int) byte2Int(code[start+3]));
        
	start += 4;
        
	// Each pair is an 8-byte match followed by an 8-byte... rather, a 4-byte match followed by a
	// 4-byte offset.
	start += 8 * nPairs;
        
	return (start - index - 1);


    }

    public SwitchTableInfo readSwitchTableInfo(byte[] code, int index)
    {
	int start = index + 1;

	// method for finding next multiple of 4; powers only
	start = (start + 3) & (~3);

	// default offset
	int default_offset = (((int) byte2Int(code[start]))   << 24) | 
                              ((int) byte2Int(code[start+1])) << 16  |
                              ((int) byte2Int(code[start+2])) << 8   |
		              ((int) byte2Int(code[start+3]));

	default_offset += index;
         
	start += 4;
	// low
	int low = (((int) byte2Int(code[start]))   << 24) | 
                   ((int) byte2Int(code[start+1])) << 16  |
		   ((int) byte2Int(code[start+2])) << 8   |
	           ((int) byte2Int(code[start+3]));
        
	start += 4;
	// high
	int high = (((int) byte2Int(code[start]))   << 24) | 
	            ((int) byte2Int(code[start+1])) << 16  |
                    ((int) byte2Int(code[start+2])) << 8   |
                    ((int) byte2Int(code[start+3]));
     
	start += 4;

	// One entry per value from low to high inclusive; for example, low 3 and high 5 give 3
	// entries. high below low gives a negative size and NegativeArraySizeException.
	int[] jumpTable  = new int[(high - low) + 1];

	int target;

	for(int j = 0; j < jumpTable.length; j++)
	{

	    // offset
	    target  = (((int) byte2Int(code[start]))   << 24) | 
                  ((int) byte2Int(code[start+1])) << 16  |
                  ((int) byte2Int(code[start+2])) << 8   |
                  ((int) byte2Int(code[start+3]));

	    start += 4;

	    jumpTable[j] = index + target;
	}
    
	SwitchTableInfo returnVal = new SwitchTableInfo();

	returnVal._low           = low;
	returnVal._high          = high;
	returnVal._jumpTable     = jumpTable;
	returnVal._defaultOffset = default_offset;

	returnVal._argsSize = (start - index - 1);

	return returnVal;

    }
        
    public int readSwitchTableSize(byte[] code, int index)
    {
	int start = index + 1;
           
	// method for finding next multiple of 4; powers only
	start = (start + 3) & (~3);
           
	start += 4;
	// low
	int low = (((int) byte2Int(code[start]))   << 24) | 
                  ((int) byte2Int(code[start+1])) << 16  |
                  ((int) byte2Int(code[start+2])) << 8   |
                  ((int) byte2Int(code[start+3]));
           
	start += 4;
	// high
	int high = (((int) byte2Int(code[start]))   << 24) | 
                   ((int) byte2Int(code[start+1])) << 16  |
                   ((int) byte2Int(code[start+2])) << 8   |
                   ((int) byte2Int(code[start+3]));
        
	start += 4;
	// Skips the jump table of high - low + 1 four-byte offsets, matching readSwitchTableInfo.
	start += ((high - low) + 1) * 4;

	return (start - index - 1);
    }
    
}
