package oracle.aurora.compiler;

/** Base class providing a default implementation for some of the facilities
  * that should be found and possibly overriden in every ClassFinder.
  */
public abstract class ClassFinderBase implements ClassFinder {
    // Must be supplied
    public abstract ExternalEntity find(QName name);
    /**
     * Subclasses must supply both find overloads. Every other operation has a default.
     */
    public abstract ExternalEntity find(QName name, int kind);

    // So we don't have to supply these.
    public boolean packageExists(String name) throws DontKnowException {
	// The optional queries throw DontKnowException instead of answering false, so callers can tell
	// "unknown" apart from "no".
	throw new DontKnowException("packageExists not implemented");
    }
    public boolean isPotentialSource(ExternalEntity source, QName name)
	throws DontKnowException {
	throw new DontKnowException("isPotentialSource not implemented");
    }
    public String[] getAllClasses(String name, int kind) throws DontKnowException {
	throw new DontKnowException("getAllClasses not implemented");
    }
    public String[] getAllPackages(String name) throws DontKnowException {
	throw new DontKnowException("getAllPackages not implemented");
    }
    public void close() {
    }
    /**
     * Equality is identity, and hashCode is left as Object's, so the two stay consistent. A
     * subclass that overrides one must override the other.
     */
    public boolean equals(Object rhs) {
	return this == rhs;
    }
};
