package oracle;

import java.util.Calendar;
import java.util.Date;

/** Container for a byte array representing an oracle DATE.
  *
  */
public class OracleDate extends OracleDatum {
    /** Constructor
     * @param newData The byte array to contain.
     */
    public OracleDate(byte[] newData) {
	super(newData);
    }

    /**
     * Encodes a Date as seven bytes in the order century, year-of-century, month, day, hour,
     * minute, second, using the default Calendar and time zone.
     */
    static byte[] dateToBytes(Date x) {
        byte[] tmp = new byte[7];
	Calendar cal = Calendar.getInstance();
	cal.setTime(x);
	int year = cal.get(Calendar.YEAR);
        // Century and year are each stored with an offset of 100; for example, 1998 gives tmp[0] =
        // 119 and tmp[1] = 198.
        tmp[0] = (byte)((year/100) + 100);
        tmp[1] = (byte)((year%100) + 100);
        // Calendar months run from 0 to 11, so the +1 stores January as 1. The day of month is
        // stored as it is, but hour, minute and second are stored one higher, and toDate subtracts
        // the same offsets.
        tmp[2] = (byte)(cal.get(Calendar.MONTH)+1);  // JDBC: zero-based?
        tmp[3] = (byte)(cal.get(Calendar.DATE));     // JDBC: zero-based?
        tmp[4] = (byte)(cal.get(Calendar.HOUR_OF_DAY)+1); // JDBC: zero-based?
        tmp[5] = (byte)(cal.get(Calendar.MINUTE)+1);      // JDBC: zero-based?
        tmp[6] = (byte)(cal.get(Calendar.SECOND)+1);      // JDBC: zero-based?
        return tmp;
    }
    
    /** Constructor
     * @param x A Java Date object
     */
    public OracleDate(Date x) {
	super(dateToBytes(x));
    }

    /** Accessor.
     * @return The contained byte array interpreted as an Oracle Date
     * returned as a Java Date.
     */
    public Date toDate() {
	// Fields not set below, such as milliseconds, keep the value from the current time that
	// getInstance supplies.
	Calendar cal = Calendar.getInstance();
	byte[] dataBytes = shareOracleBytes();
	int[] dateData = new int[7];
	// Java bytes are signed, so values above 127 read back as negative; adding 256 restores the
	// unsigned value 0 to 255 (for example, -58 becomes 198).
	for (int i = 0; i < 7; i++) {
	    if (dataBytes[i] < 0)
		dateData[i] = dataBytes[i] + 256;
	    else
		dateData[i] = dataBytes[i];
	}
	// Reverses the offsets used in dateToBytes, so (119-100)*100 + (198-100) gives 1998. The array
	// needs at least seven bytes.
	cal.set((dateData[0] - 100) * 100 + (dateData[1] - 100), dateData[2] - 1,dateData[3],dateData[4]-1,dateData[5]-1,dateData[6]-1);
	return cal.getTime();
    }

    /** Reveal contents.
     * Will interpret the contents as a date.
     * @return The Oracle DATE as a string.
     */
    public String toString() {
	return toDate().toString();
    }
};
