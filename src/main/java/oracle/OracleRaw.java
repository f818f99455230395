package oracle;

/** Container for a byte array representing an oracle RAW.
  *
  */
public class OracleRaw extends OracleDatum {
    /** Constructor
     * @param newData The byte array to contain.
     */
    public OracleRaw(byte[] newData) {
	// Holds the bytes without interpreting them.
	super(newData);
    }
};
