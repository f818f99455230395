package oracle.aurora.vm;

/**
 * No identity has the given name or number.
 */
public class IdNotFoundException extends Exception {
    /**
     * Checked, so callers of the IdManager lookups must handle or declare it.
     */
    public IdNotFoundException() { super(); }
    public IdNotFoundException(String s) { super(s); }
}
