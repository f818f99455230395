package oracle.aurora.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

// Interface to external entities that can be resolved by compilations.
// The basic idea is that external entities are classes that can be substituted in a scope
// to resolve a qualified name. However, in the interests of making the different kinds of externals
// not all have to be handled with special case code, the resolver doesn't become involved - the entity
// just has to resolve to an entity that has a "getQualifiedName", and a kind. This might be
// a class file or source file, but it might be something more idiosyncratic - whatever.
//
// It can also be used as a general handle for a file-like entity.  
// However, note that ExternalEntities must be able to derive a name via "getQualifiedName"
// that matches the name given to them at creation. 

public abstract class ExternalEntity implements ExternalEntityKinds
{
    /** The type of the entity. */
    protected int kind;

    protected ExternalEntity(int kind)
    {
	this.kind = kind;
    }

    /** Test for a kind.
      * @param kind The kind of entity to test for, from Kinds.
      * @return true if and only if the kind matches the entity's kind.
      */
    public boolean isKind(int kind)
    {
	return this.kind == kind;
    }

    /** The Reader for character input.
      * Note that merely opening the stream does not guarantee that a valid entity exists,
      * only that whatever it is, it can be accessed for input.
      * Default is to construct from a standard Reader from a stream and an encoding.
      * Overridable to allow faster Readers etc.
      * @return The Reader to access the entity's stream, or null if there is no stream.
      * @exception IOException When the input cannot be opened for some reason or other.
      */
    public Reader getReader() throws IOException {
	Reader r = null;
	InputStream s = getStream();
	String encoding = getEncoding();
	// Without an encoding, the platform default encoding is used. With no stream, the result is
	// null.
	if (s != null && encoding != null)
	    r = new InputStreamReader(s, encoding);
	else if (s != null)
	    r = new InputStreamReader(s);
	return r;
    }

    /** The input from which to read the data.
      * Note that merely opening the stream does not guarantee that a valid entity exists,
      * only that whatever it is, it can be accessed for input.
      * @return The stream from this entity. Typically used via 
      * {@link getReader()} which constructs a Reader.
      * @exception IOException When the input cannot be opened for some reason or other.
      */
    public abstract InputStream getStream() throws IOException;

    /** The encoding to use on the entity.
      * Default is to have none.
      * @return The encoding to use, or null.
      */
    public String getEncoding() {
	return null;
    }
    
    /** The fully qualified name for the entity.
      * @return The fully qualified name of the entity.
      */
    public abstract QName getQualifiedName();

    /**
     * Returns the path for the entity.
     */
    public String getPath() {
		// The default path is descriptive only, not a file system path.
		return getClass().toString() + " for " + getQualifiedName();
	}

    /**
     * Returns fully qualified name of class (using / to represent separators).
     */
    public String getNameForClassFile() {
		QName qname = getQualifiedName();
		// For example, the name a.b.C becomes a/b/C.
		return qname.getName().replace('.', '/');
    }
    
    /** The equality test between entities.
      * Entities that are equal for this test are held to 
      * identify precisely the same object. In practice, things
      * must compare equal if and only if they are the same object.
      * @param other The entity to compare with.
      * @return true if and only if the entities are equal.
      */
    public abstract boolean equals(Object other);

    /** Hash code that identifies the entity.
      */
    public abstract int hashCode();

    /** Allow the entity's package to be set to a specified name.
      * Default ignores it.
      * @param string The package name. Feel free to ignore
      * if inappropriate.
      */
    public void setPackage(String string) {
    }

    /** Package domain identification.
     * Default is to have none.
     */
    public Object getPackageDomain() {
		return null;
    }

    /** Categories that can be used to discriminate between the different
      * kinds of entities that might be found.
      */
    public interface Kinds extends ExternalEntityKinds { 
	}
};
