package oracle.aurora.server.tools.loadjava;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Obtain (1) the name of the class and (2) the names of any directly nested
 * classes from a class file.
 */
class ClassFileReader
{
  /**
   * A private stream from the class file.
   */
  private DataInputStream m_in;

  /**
   * The constant pool strings; referred to by name_index, descriptor_index,
   * brief_class_name_index, and attribute_name_index.
   */
  private String[] m_cpStrings  = null;
  
  /**
   * For CONSTANT_CLASS, the name indexes; only used to find the name of
   * this class and any directly declared classes.
   */
  private int[] m_cpClassNames = null;

  /**
   * The name of the class; read from this_class, a CONSTANT_CLASS.
   */
  private String m_className = null;

  /**
   * The class names of all directly declared inner classes; read from the
   * inner_classes attributes.
   */
  private Vector m_declaredClassNames = new Vector();

  /**
   * The name of the class declaring this class, if any.
   */
  private String m_declaringClassName = null;

  /**
   * The class modifiers implied by being an inner class; public, static, final.
   */
  private int m_modifiers = 0;
  
  /**
   * The type of an attribute that appears after a class structure.
   */
  private static final int CLASS_ATTRIBUTE  = 1;

  /**
   * The type of an attribute that appears after a field structure.
   */
  private static final int FIELD_ATTRIBUTE  = 2;

  /**
   * The type of an attribute that appears after a method structure.
   */
  private static final int METHOD_ATTRIBUTE = 3;

  /**
   * Given a class file, prepare the reader to obtain the names that are needed;
   * this just sets up the stream and calls {@link #readClass};
   * any exceptions thrown during that process are wrapped in a ToolsException.
   * @param fileName the name of the class file, for diagnostic use
   * @param is the input stream
   * @exception IOException if the underlying input stream throws an exception
   * @exception ToolsException if the class file format is otherwise invalid
   */
  public ClassFileReader(final String     fileName,
			 final InputStream is)
    throws IOException, ToolsException
  {
    m_in = new DataInputStream(is);
    // IOException passes through unchanged. Anything else, such as an unknown tag or an
    // out-of-range pool index, becomes a ToolsException.
    try
    {
      readClass();
    }
    catch (IOException Ix) { throw Ix; }
    catch (Exception    Ix) { throw new ToolsException("file format error", Ix); }
  }

  /**
   * Read an attribute; only the InnerClasses attribute is of interest; any
   * other are skipped.  The attributeType says which kind of attribute this is,
   * as they have different semantics.
   * @param attributeType one of ({@link #CLASS_ATTRIBUTE},
   *                              {@link #METHOD_ATTRIBUTE}, or
   *                              {@link #FIELD_ATTRIBUTE}
   * @exception IOException if the underlying input stream throws an exception
   */
  public void attribute_info(final int attributeType)
    throws IOException
  {
    // Attribute header: a u2 name index into the constant pool, then a u4 body length used for
    // skipping.
    int ndx = u2();
    int length = u4();

    // Only class-level InnerClasses attributes are parsed; field and method attributes are always
    // skipped by length. A name index that is not a Utf8 entry yields null here and fails.
    if (m_cpStrings[ndx].equals("InnerClasses")
	&& attributeType == CLASS_ATTRIBUTE)
    {
      // we found it!
      int count = u2();
      // Each entry is four u2 values, 8 bytes in all; the simple name index is read and dropped.
      for (int i = 0; i < count; i++)
      {
	int innerClassNdx = u2();
	int outerClassNdx = u2();
	u2();	// inner_class_name_index
	int mods = u2();
	
	// This class's own entry is checked first. An outer index of 0 resolves through pool slot 0,
	// which is never filled, so the declaring name stays null.
	if (innerClassNdx != 0 && className(innerClassNdx).equals(m_className))
	{
	  // this class is itself a nested class
	  m_declaringClassName = className(outerClassNdx);
	  // Modifiers are OR-ed across every matching entry.
	  m_modifiers |= mods;
	}
	else if (outerClassNdx != 0 && className(outerClassNdx).equals(m_className))
	{
	  // Only entries whose outer class is this class count, so local and anonymous classes with
	  // outer index 0 are not collected.
	  m_declaredClassNames.addElement(className(innerClassNdx));
	}
      }
    }
    else
    {
      // just skip it
      skipBytes(length);
    }
  }

  /**
   * Given an index to a CONSTANT_CLASS structure, return the class name.
   * @param ndx an index to a CONSTANT_CLASS
   * @return the corresponding class name
   */
  public String className(int ndx)
  {
    // An index that was not a CONSTANT_Class entry maps to 0 and returns the null at
    // m_cpStrings[0].
    return m_cpStrings[m_cpClassNames[ndx]];
  }

  /**
   * Read a constant pool structure; the return value is the next index.  If the
   * structure is a CONSTANT_CLASS, the class name index is captured; if the
   * structure is a CONSTANT_UNICODE, the characters are captured.
   * @param ndx the current index in the constant pool
   * @return the next index in the constant pool
   * @exception IOException if the underlying input stream throws an exception
   * @exception IllegalArgumentException if the constant pool entry specifies
   *                                     an invalid tag
   */
  public int cp_info(int ndx)
    throws IOException
  {
    int tag = u1();
    
    switch (tag)
    {
    default:
      // Any tag not handled here ends parsing with a format error.
      throw new IllegalArgumentException("tag " + tag + " at ndx " + ndx);
      
    case 1:			// CONSTANT_Utf8
      // readUTF reads a u2 length followed by modified UTF-8, which is the class-file Utf8 layout.
      m_cpStrings[ndx] = m_in.readUTF();
      break;
	
    case 5:			// CONSTANT_Long
    case 6:			// CONSTANT_Double
      skipBytes(8);
      // Long and Double occupy two pool slots, so the extra increment keeps later indices aligned.
      ++ndx;
      break;
      
    case 9:			// CONSTANT_Fieldref
    case 10:			// CONSTANT_Methodref
    case 11:			// CONSTANT_InterfaceMethodref
    case 3:			// CONSTANT_Integer
    case 4:			// CONSTANT_Float
    case 12:			// CONSTANT_NameAndType; name_index and descriptor_index
    case 17:			// CONSTANT_Dynamic
    case 18:			// CONSTANT_InvokeDynamic
      skipBytes(4);
      break;

    case 7:			// CONSTANT_Class; name_index; only want this
      m_cpClassNames[ndx] = u2();
      break;
      
    case 8:			// CONSTANT_String
    case 16:			// CONSTANT_MethodType
    case 19:			// CONSTANT_Module
    case 20:			// CONSTANT_Package
      skipBytes(2);
      break;

    case 15:			// CONSTANT_MethodHandle; reference_kind, reference_index
      skipBytes(3);
      break;
    }
    
    return ndx + 1;
  }

  /**
   * Read a field structure.  Only interested in the InnerClasses attribute.
   * @exception IOException if the underlying input stream throws an exception
   */
  public void field_info()
    throws IOException
  {
    // Skips access_flags, name_index and descriptor_index, which are three u2 values.
    skipBytes(6);

    // look for InnerClasses attribute
    int count = u2();
    for (int i = 0; i < count; i++)
    {
      attribute_info(FIELD_ATTRIBUTE);
    }
  }

  /**
   * Return (on request) the fully qualified name of the class, replacing
   * <code>'/'</code> with <code>'.'</code>.
   * @return the fully qualified name of the class
   */
  public String fullyQualifiedClassName()
  {
    // Internal names use '/'; for example, java/lang/String becomes java.lang.String, and '$' in
    // nested names is kept.
    return new String(m_className).replace('/', '.');
  }
  
  /**
   * Read a method structure.  Only interested in the InnerClasses attribute.
   * @exception IOException if the underlying input stream throws an exception
   */
  public void method_info()
    throws IOException
  {
    skipBytes(6);

    // look for InnerClasses attribute
    int count = u2();
    for (int i = 0; i < count; i++)
    {
      attribute_info(METHOD_ATTRIBUTE);
    }
  }

  /**
   * Read an entire class.
   * Pretty tedious, just means finding offsets within the class file; see
   * "The Java Virtual Machine Specification" for details.
   * @exception IOException if the underlying input stream throws an exception
   */
  public void readClass()
    throws IOException
  {
    // magic, minor_version, major_version
    skipBytes(8);

    // read the constant pool
    int count = u2();
    // constant_pool_count is one more than the number of entries. Slot 0 is unused, so the arrays
    // have count elements and parsing starts at 1.
    m_cpStrings    = new String[count];
    m_cpClassNames = new int[   count];
    // i advances by cp_info's return value, so two-slot constants skip their second index.
    for (int i = 1; i < count; i = cp_info(i));

    // access_flags
    skipBytes(2);

    // this_class; name of the class
    int ndx = u2();
    // Resolved only after the whole pool is read, because this_class may point forward to its
    // name.
    m_className = className(ndx);

    // super_class
    skipBytes(2);

    // interface_count * interfaces; skipped
    count = u2();
    // Each interface is one u2 index.
    skipBytes(count * 2);
    
    // there are field_info structures to skip
    count = u2();
    for (int i = 0; i < count; i++)
    {
      field_info();
    }
    
    // there are method_info structures to skip
    count = u2();
    for (int i = 0; i < count; i++)
    {
      method_info();
    }
    
    // look for InnerClasses attribute
    count = u2();
    for (int i = 0; i < count; i++)
    {
      // Class attributes come last, so m_className is already set for the comparisons in
      // attribute_info.
      attribute_info(CLASS_ATTRIBUTE);
    }
  }

  /**
   * Read an unsigned byte.
   * @return an int representing an unsigned byte, 0 to 255
   * @exception IOException if the underlying input stream throws an exception
   */
  public int u1()
    throws IOException
  {
    return m_in.readUnsignedByte();
  }

  /**
   * Read an unsigned short.
   * @return an int representing an unsigned short, 0 to 65535
   * @exception IOException if the underlying input stream throws an exception
   */
  public int u2()
    throws IOException
  {
    return m_in.readUnsignedShort();
  }

  /**
   * Read a signed int.
   * @return the next four bytes of the input
   * @exception IOException if the underlying input stream throws an exception
   */
  public int u4()
    throws IOException
  {
    // Signed: a length of 2^31 or more comes back negative and skipBytes then skips nothing.
    return m_in.readInt();
  }

  /**
   * Skip the indicated number of bytes.
   * @exception IOException if the underlying input stream throws an exception
   */
  public void skipBytes(int n)
    throws IOException
  {
    // Reads byte by byte; running past the end throws EOFException, and n of zero or less skips
    // nothing.
    while (n-- > 0)
    {
      m_in.readByte();
    }
  }
}
