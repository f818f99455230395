/*
 * A named attribute whose raw value bytes belong to a class. Abstract reads the leading value
 * bytes big-endian, and string() uses the first two as a constant-pool index.
 */
package oracle.aurora.util.xclass;

public interface XAttribute 
{
  XClass containing() ;
  String name() ;
  XBytes value() ;
 
 abstract class Abstract implements XAttribute 
  { int u2() 
      { XBytes b = value(); 
        byte byte0 = b.at(0);
        byte byte1 = b.at(1);
        // Masking with 0xff stops sign extension, so bytes 0x01 and 0x2C give 300.
        return ((byte0 & 0xff) << 8) | (byte1 & 0xff);
      }
    int u4() 
     { XBytes b = value(); 
       byte byte0 = b.at(0);
       byte byte1 = b.at(1);
       byte byte2 = b.at(2);
       byte byte3 = b.at(3);
       return ((byte0 & 0xff) << 24) |
	 ((byte1 & 0xff) << 16) |
	 ((byte2 & 0xff) <<  8) |
	 (byte3 & 0xff);
     }
    String string() 
      { int index = u2();
        return containing().constants().get(index).getString();
      }
  }
}
