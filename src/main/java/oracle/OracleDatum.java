package oracle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/** Abstract class for holding a byte array representing some data type.
 *  For example, Oracle DATE, RAW, NUMBER, VARCHAR2.
 */
abstract class OracleDatum {
    /**
     * The array is held by reference, so a change the caller makes to the array it passed in shows
     * through this datum.
     */
    private byte[] data;
    /** Constructor capturing data.
     * Note that the reference (rather than a copy) is held.
     * @param newData The byte array to be contained.
     */
    protected OracleDatum(byte[] newData) {
	data = newData;
    }

    
    /** Test equality between self and another entity.
     * Entities are equal if and only if they are of
     * the same class, and their contained data
     * compare equal.
     * @param obj The other entity to compare with.
     * @return true if and only if equal to obj.
     */
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	// The instanceof check also rejects null, so the null test here is redundant.
	if (obj == null || !(obj instanceof OracleDatum)) {
	    return false;
	}
	// Objects of different subclasses holding the same bytes are not equal, so an OracleRaw never
	// equals an OracleString.
	if (getClass() != obj.getClass()) {
	    return false;
	}
	OracleDatum od = (OracleDatum) obj;
	// Comparing lengths first keeps the byte loop within both arrays.
	if (data.length != od.data.length) {
	    return false;
	}
	for (int i = 0; i < data.length; ++i) {
	    if (data[i] != od.data[i]) {
		return false;
	    }
	}
	return true;
    } // equals

    /** Hash code consistent with equals.
     * @return hash of the contained data.
     */
    public int hashCode() {
	return Arrays.hashCode(data);
    } // hashCode

    /** Shared contents accessor.
     * Intended for the use of subclasses who will want to use
     * the stored byte array without copying it, to interpret it
     * in various ways.
     * @return Reference to (not a copy of) the stored byte array.
     */
    protected byte[] shareOracleBytes() {
	return data;
    } // shareOracleBytes()
    
    /** Length.
     * @return number of bytes contained.
     */
    public long getOracleLength() {
	// A null array reports a length of 0, but equals, getOracleBytes and getOracleStream do not
	// check for null.
	if (null == data)
	    return 0;
	return data.length;
    }

    /** Contents accessor.
     * @return The stored byte array (a copy, not a reference).
     */
    public byte[] getOracleBytes() {
	// Returns a copy so that callers cannot change the held array through the returned one.
	return data.clone();
    } // getOracleBytes

    /** Open an input stream on this entity.
     * @return The InputStream.
     */
    public InputStream getOracleStream() {
	// The stream reads the shared array directly, so later changes to the array show up in the
	// stream.
	return new ByteArrayInputStream(data);
    } 
} // class OracleDatum
