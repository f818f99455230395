package oracle;

import java.io.UnsupportedEncodingException;

/** Container for a byte array representing an Oracle VARCHAR2.
  *
  *  I.e. an array of bytes representing a UTF8 encoded string of characters
  *  in the NLS CS for the database.
  */
public class OracleString extends OracleDatum {
    /** Constructor
     * @param newData The byte array to contain. It should already be UTF8 encoded.
     */
    public OracleString(byte[] newData) {
	super(newData);
    }
    
    /** Constructor
     * @param s The Java string to contain. It will be UTF8 encoded.
     */
    public OracleString(String s) {
	super(toUTF8(s));
    }

    /** From Java to UTF8 encoded bytes */
    static byte[] toUTF8(String s)
    {
	// If the UTF8 charset is not supported, this falls back to the platform default encoding.
	try { return s.getBytes("UTF8"); }
	catch(UnsupportedEncodingException ex) { return s.getBytes(); /*Wrong but ...*/ }
    }

    /** Reveal contents.
     * Will interpret the contents as a string.
     * @return The Oracle VARCHAR2 as a string.
     */
    public String toString() {
	try {
	    // Decodes the shared bytes as UTF8 each time it is called, with the same fallback as
	    // toUTF8.
	    return new String(shareOracleBytes(), "UTF8");
	} catch(UnsupportedEncodingException ex) {
	    return new String(shareOracleBytes());
	}
    }

    /** Test equality between self and another entity.
     * Entities are equal if and only if they are of
     * the same class, and their contained data
     * compare equal. Entities will also compare equal
     * to Java strings with the same contents.
     * @param obj The other entity to compare with.
     * @return true if and only if equal to obj.
     */
    public boolean equals(Object obj) {
	if (obj == null)
	    return false;
	// Compares the decoded text with the String. The String's own equals never returns true for an
	// OracleString, so this equality is not symmetric.
	if (obj instanceof String)
	    return toString().equals(obj);
	// Any object that is not a String goes through the byte-wise, same-class comparison.
	return super.equals(obj);
    } //equals
};
