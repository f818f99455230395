package oracle.aurora.notinserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

/**
 * The ExternalSourceFile class handles the case in which we have a
 * local file specified as a source file. Equality and hashing are
 * based on the canonical path of the file.
 */
public class ExternalSourceFile
  extends ExternalEntity
{
  File file;
  String clazz;
  String pkg;
  String encoding;

  /**
   * Create a file from its file system path
   */
  public ExternalSourceFile(String fileName, String encoding) {
    // Kind 0 marks a source entity; isKind accepts only that kind.
    super(0);
    file = new File(fileName);
    
    this.encoding = encoding;

    // For "src/pkg/Foo.java", begin is 8 and end 11, giving "Foo"; without a separator begin is 0.
    int begin = fileName.lastIndexOf(File.separatorChar)+1;
    int end = fileName.lastIndexOf('.'); /* removes .java */
    // When the last dot comes before the file name (for example "a.b/Foo"), the whole rest of the
    // name is kept.
    if (end<begin) end = fileName.length(); /* no .java ? */
    clazz = fileName.substring(begin, end);
  }

  public ExternalSourceFile(String fileName) {
      this(fileName,null);
  }

  /**
   * Test whether the representation is of the given kind.
   */
  public boolean isKind(int kind) {
    return kind == 0;
  }

  /**
   * get the encoding of the source file, if any
   */
  public String getEncoding(){
    return encoding;
  }
  
  public Reader getReader()
       throws IOException
  {
    Reader r;
    // With a null encoding the platform default charset is used.
    if (encoding == null) {
        r = new FileReader(file);
    } else {
        r = new InputStreamReader(new FileInputStream(file),encoding);
    }
    return r;
  }

  public InputStream getStream()
       throws IOException
  {
    return new FileInputStream(file);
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
    // pkg stays null until setPackage is called.
    return new QName(pkg, clazz);
  }

  /**
   * Return the path that corresponds to this entity,
   * or null if there isn't one.
   */
  public String getPath() {
    return file.getAbsolutePath();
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

  public boolean equals(Object otherObj) {
    boolean result = false;
    if( otherObj instanceof ExternalSourceFile ) {
      try {
	File otherFile = ((ExternalSourceFile)otherObj).file;
	// Canonical paths make different spellings of one file compare equal; an IOException makes the
	// result false.
	result = file.getCanonicalPath().equals(otherFile.getCanonicalPath());
      } catch  ( IOException e ) {
	/* canonical path unavailable: treat as not equal */
      }
    }
    return result;
  }

  public int hashCode() {
    // If the canonical path fails, hashCode falls back to File.hashCode, which can differ from an
    // equal object's hash.
    int result = file.hashCode();
    try {
      result = file.getCanonicalPath().hashCode();
    } catch ( IOException e ) {
      /* canonical path unavailable: fall back to the file's own hash */
    }
    return result;
  }

  public void setPackage(String pkg){
    this.pkg = pkg;
  }

}
