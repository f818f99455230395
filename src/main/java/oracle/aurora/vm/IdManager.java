package oracle.aurora.vm;

/**
 * Maps names and numbers to identities, and classes to the identity that owns them.
 */
public interface IdManager {
    /**
     * Lookups throw IdNotFoundException rather than return null; currentId and invalidId declare
     * no exception.
     */
    public Id getId(String name) throws IdNotFoundException;
    public Id getId(long number) throws IdNotFoundException;
    public Id owner(Class clazz) throws IdNotFoundException;
    public Id currentId();
    public Id invalidId();
}
