/*
 * Reads a class's own name straight from its class-file bytes, and passes class objects to the
 * loader state's shared genmissing and publish collectors. getClassName walks the constant pool
 * once, noting where each Class and Utf8 entry lies, then follows this_class to its Class entry
 * and on to the Utf8 entry with the name. Any failure gives null, so a caller can fall back to
 * another name.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.msg.Msg;
import oracle.aurora.util.tools.ToolException;

/** Common functionality for class schema objects.
 */
// picks the class name out of the bytecodes
class CommonClassObject implements Raw.JavaConstants
{
  private Msg mkMsg = MkMsg.mkMsg;
  SchemaObject classObject;
  LoadJavaState state;

  CommonClassObject (SchemaObject classObject) {
    this.state = classObject.getState();
    this.classObject = classObject;
  }

  String getClassName()
  {
    // Stays null unless the whole parse and decode finish; every exception, including an index out
    // of bounds from truncated bytes, is swallowed at the end.
    String name = null;
try
{
    byte bytes[] = classObject.getBytes();
    // constant_pool_count is a big-endian u2 at offsets 8-9, after magic and the minor and major
    // versions; slots run from 1 to count-1, so a count of 5 gives slots 1 to 4.
    int const_pool_length = ((bytes[8] & 0xFF) << 8) + (bytes[9] & 0xFF);

    // CONSTANT_Utf8_info table
    int class_positions[] = new int[const_pool_length];
    int utf8_lengths[] = new int[const_pool_length];
    int utf8_positions[] = new int[const_pool_length];
    // Byte 10 holds the tag of slot 1.
    int pos = 10;

    if (const_pool_length == 0)
      throw new Exception("zero length constant pool");

    for (int i = 1; i < const_pool_length; i++)
    {
      int type = bytes[pos++] & 0xFF;

      switch (type)
      {
        // Records where the Class entry's u2 name index starts, then falls through to skip those 2
        // bytes.
        case CONSTANT_Class:
          class_positions[i] = pos;
          int classNameIndex = ((bytes[pos] & 0xFF) << 8) + (bytes[pos + 1] & 0xFF);
        case CONSTANT_String:
        case CONSTANT_MethodType: pos += 2; break;

        case CONSTANT_Fieldref:
        case CONSTANT_Methodref:
        case CONSTANT_InterfaceMethodref:
        case CONSTANT_Integer:
        case CONSTANT_Float:
        case CONSTANT_NameAndType:
        case CONSTANT_InvokeDynamic: pos += 4; break;

        case CONSTANT_Utf8:
          int len = ((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF);
          utf8_lengths[i] = len; utf8_positions[i] = pos; pos += len;
          break;

        case CONSTANT_MethodHandle: pos += 3; break;

        case CONSTANT_Double:
        // Long and Double take two slots, so i skips one; a Long in slot 3 makes the next entry
        // slot 5.
        case CONSTANT_Long: pos += 8; i++; break;
        default:
          throw new Exception("bad constant pool: pos = " + pos + " type = " + type);
      }
    }

    // u2 name_index of "this" class

    // Get name of current class

    int name_index = ((bytes[pos + 2] & 0xFF) << 8) + (bytes[pos + 3] & 0xFF);
    // this_class sits after the u2 access_flags at pos, so its index is read at pos+2 and pos+3;
    // its Class entry points on to the Utf8 entry with the internal, slash-separated name.
    int class_pos = class_positions[name_index];
    int utf8_index = ((bytes[class_pos] & 0xFF) << 8) + (bytes[class_pos + 1] & 0xFF);

    int utf8_pos = utf8_positions[utf8_index];
    int utf8_len = utf8_lengths[utf8_index];
    char chars[] = new char[utf8_len];
    int count = 0;
    int strlen = 0;

    // decode modified UTF-8
    while (count < utf8_len)
    {
      int c = bytes[utf8_pos + count] & 0xFF;

      // The high nibble picks the byte form: 0-7 one byte, 12-13 two, 14 three. For C3 A9: ((0x03
      // << 6) | 0x29) = 0xE9.
      switch (c >> 4)
      {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
          /* 0xxxxxxx*/
          count++;
          chars[strlen++] = (char)c;
          break;
        case 12: case 13:
          /* 110x xxxx   10xx xxxx*/
          count += 2;

          // Checked before the continuation byte is read, so a sequence cut off at the entry's end
          // fails here.
          if (count > utf8_len)
            throw new UTFDataFormatException();

          int char2 = bytes[utf8_pos + count - 1];
          if ((char2 & 0xC0) != 0x80)
            throw new UTFDataFormatException();
          chars[strlen++] = (char)(((c & 0x1F) << 6) | ((char2 & 0x3F) << 0));
          break;

        case 14:
        /* 1110 xxxx  10xx xxxx  10xx xxxx  */
          count += 3;
          if (count > utf8_len) throw new UTFDataFormatException();
          char2 = bytes[utf8_pos + count - 2];
          int char3 = bytes[utf8_pos + count - 1];
          if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
            throw new UTFDataFormatException();
          chars[strlen++] = (char)(((c     & 0x0F) << 12) |
          ((char2 & 0x3F) << 6)  |
          ((char3 & 0x3F) << 0));
          break;

        default:
          /* 10xx xxxx,  1111 xxxx */
          throw new UTFDataFormatException();
        }
    }
    name = new String(chars, 0, strlen);
} catch (Exception e) {} // if any exception occurs, just return null
    return name;
  }

  /** Generate signatures for missing classes.
   * This code gets called when somebody does a "-genmissing" and we 
   * encounter a class.
   */
  boolean genMissing()
  {
    String name = classObject.getName();

    InputStream in = classObject.getRepeatableInputStream();
    // Registers the class under its resolved name with a fresh repeatable stream.
    getState().getGenMissing().add(name, in);
    return true;
  }

  /** Add the methods of this class to the set of published methods.
   * @return true if successful, false otherwise
   */
  boolean addPublish()
  {
    boolean ok;
    try
    {
      InputStream in = classObject.getRepeatableInputStream();
      if (in == null)
	throw new ToolException(classObject.getName()+" input stream is null");
      // The stream is closed even if the publish step throws; a null stream or an IO failure is
      // logged through the state and gives false.
      try
      {
	getState().getPublish().add(in, classObject.getOpts());
      } finally {
	in.close();
      }
      ok = true;
    }
    catch (IOException ioex)
    {
      getState().err(ioex,
	mkMsg.m("examining {0} for methods to be published to SQL",
	  classObject.getName()));
      ok = false;
    }
    catch (ToolException toolex)
    {
      getState().err(toolex,
	mkMsg.m("examining {0} for methods to be published to SQL",
	  classObject.getName()));
      ok = false;
    }
    return ok;
  }

  LoadJavaState getState() {
    return state;
  }

}
