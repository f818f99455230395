package oracle.aurora.notinserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

import sun.tools.java.ClassFile;

/**
 * ExternalEntity backed by a ClassFile found on a ClassPath; kind 0 is a source file and kind 1 a
 * class file.
 */
public class ExternalClassFile
    extends ExternalEntity
{
    ClassFile file;
    QName name;
    int kind;
    String pkg;
    

    /**
     * Create a file from its file, package and class.
     */
    public ExternalClassFile(ClassFile file, QName name, int kind) {
        super(kind);
        this.file = file;
        this.name = name;
        this.kind = kind;
    }

    /**
     * Test whether the representation is of the given kind.
     */
    public boolean isKind(int kind) {
        return kind == this.kind;
    }

    public Reader getReader()
        throws IOException
    {
        // Only kind 0 gets a Reader; every other kind returns null, so callers must check.
        Reader reader = null;
        /* only source entities (kind 0) get a reader */
        if(reader == null && kind == 0) {
            // This first stream is opened and closed; the Reader is built on a second stream.
            getStream().close();
            // Uses the platform default charset, as getEncoding() always returns null here.
            reader = new InputStreamReader(getStream());
        }
        return reader;
    }

    public InputStream getStream()
        throws IOException
    {
        return file.getInputStream();
    }

    /**
     * get the encoding of the class file, if any
     */
    public String getEncoding()
    {
        return null;
    }
    
    /**
     * Return the actual java.lang.Class that corresponds to this
     * entity, or null if there isn't one.
     */
    public Class getLoadedClass() {
        return null;
    }

    /**
     * Return the qualified name (package + class) of this entity,
     * or null if the name isn't known.
     */
    public QName getQualifiedName() {
        return name;
    }

    /**
     * Return the path that corresponds to this entity,
     * or null if there isn't one.
     */
    public String getPath() {
        // Equality and hashCode both use this absolute name, so two entities for the same path are
        // equal whatever their kind.
        return file.getAbsoluteName();
    }

    public String getNameForClassFile() {
	// Takes the last path component, for example "a/b/C.class" gives "C.class".
	String name = file.getPath();
	/* Ignore anything up to the last file separator */
	int x = name.lastIndexOf(File.separatorChar);
	if (x >= 0)
	    name = name.substring(x + 1);
	return name;
    }

    /**
     * Return a printable representation.
     */
    public String toString() {
        return getPath();
    }

    public boolean equals(Object otherObject) {
      boolean result = false;
      if(otherObject instanceof ExternalClassFile) {
        ExternalClassFile other = (ExternalClassFile)otherObject;
        result = getPath().equals(other.getPath());
      }
      return result;
    }

    public int hashCode() {
        return getPath().hashCode();
    }

    ClassFile getClassFile() {
        return file;
    }

    public void setPackage(String pkg) {
      this.pkg = pkg;
      // Without a known name, setPackage gives a QName with the package and an empty class part.
      if(name == null) {
        name = new QName(pkg,"");
      }
    }
}
