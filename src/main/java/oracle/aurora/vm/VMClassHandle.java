package oracle.aurora.vm;

/**
 * What the VM asks of a stored class.
 */
public interface VMClassHandle {
    public String className();
    public int ownerNumber();
    public int classHash();
    public int knownClassNum();
    public int wellKnownID();
    public boolean isPrimitive();
}
