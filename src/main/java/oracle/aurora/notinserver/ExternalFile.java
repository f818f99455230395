package oracle.aurora.notinserver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

/**
 * The ExternalFile class is an implementation of ExternalEntity that
 * represents a representation that can be located in a file. 
 * It knows what package it comes from and what class it is called.
 */

public class ExternalFile
    extends ExternalEntity
{
    File file;
    QName name;
    int kind;
    String pkg;
    

    /**
     * Create a file from its file, package and class.
     */
    public ExternalFile(File file, QName name, int kind) {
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
        Reader reader = null;
        /* only source entities (kind 0) get a reader */
        if(reader == null && kind == 0) {
            // This first stream is opened and closed at once; the Reader is built on a second stream.
            getStream().close();
            reader = new InputStreamReader(getStream());
        }
        return reader;
    }

    public InputStream getStream()
        throws IOException
    {
        // Each call opens a new stream; the caller must close it.
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * get the encoding of the file, if any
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
        // Returns the path as given, not made absolute, unlike the other ExternalEntity classes.
        return file.getPath();
    }

    public String getNameForClassFile() {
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

    /**
     * Compares the files' paths, so files with the same name in different directories differ.
     */
    public boolean equals(Object otherObject) {
        if(!(otherObject instanceof ExternalFile)) return false;
        ExternalFile other = (ExternalFile)otherObject;
        return file.equals(other.file);
    }

    /**
     * Uses the same path as equals, keeping hashCode consistent with it.
     */
    public int hashCode() {
        return file.hashCode();
    }

    File getFile() {
        return file;
    }

    public void setPackage(String pkg) {
      this.pkg = pkg;
      if(name == null) {
        name = new QName(pkg,"");
      }
    }
}
