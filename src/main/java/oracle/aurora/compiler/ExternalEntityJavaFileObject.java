package oracle.aurora.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;

import javax.lang.model.element.Modifier;
import javax.lang.model.element.NestingKind;
import javax.tools.JavaFileObject;

/**
 * An ExternalEntityJavaFileObject wraps an ExternalEntity for use
 * with Java5 interface constructs such as JavaFileObject.
 */
public class ExternalEntityJavaFileObject
  implements JavaFileObject
{
  private ExternalEntity ee; //an ExternalEntity instance
  private JFOManager mgr;        //and associated manager
  
  public ExternalEntityJavaFileObject(ExternalEntity e, JFOManager jfom)
  {
    ee = e;
    mgr = jfom;
  }

  /**
   * Utility for methods that take an int as parameter
   */
  public boolean isKind(int kind) { return ee.isKind(kind); }
  
  /**
   * The flag is ignored; decoding is left to the wrapped entity.
   */
  public Reader openReader(boolean ignoreEncodingErrors) throws IOException
  {
    return ee.getReader();
  }

  public Writer openWriter() throws IOException
  {
    throw new 
      UnsupportedOperationException("This ExternalEntity is only for reading");
  }

  public InputStream openInputStream() throws IOException
  {
    return ee.getStream();
  }


  public OutputStream openOutputStream() throws IOException
  {
    throw new 
      UnsupportedOperationException("This ExternalEntity is only for reading");
  }
  
  /**
   * Entity kind 0 maps to SOURCE, 1 to CLASS, and any other kind to OTHER.
   */
  public Kind getKind()
  {
    if (ee.isKind(0))
      return JavaFileObject.Kind.SOURCE;
    else if (ee.isKind(1))
      return JavaFileObject.Kind.CLASS;
    else 
      return JavaFileObject.Kind.OTHER;
  }

  /**
   * The nesting kind is not known.
   */
  public NestingKind getNestingKind()
  {
    return null;
  }

  /**
   * The access level is not known.
   */
  public Modifier getAccessLevel()
  {
    return null;
  }

  public URI toUri()
  {
    URI uri;
    try {
      // The name goes in as a relative path with no scheme; if URI rejects it, null is returned
      // instead of an exception.
      uri = new URI(null, null, getName(), null);
    } catch (java.net.URISyntaxException e) {
      uri = null;
    }
    return uri;
  }

  public String getName()
  {
    return ee.getQualifiedName().getName();
  }

  /**
   * Return true iff the name of this file object matches the given
   * simpleName, ignoring case.
   */
  public boolean isNameCompatible(String cn, Kind kind)
  {
    // The exact-match test is subsumed by the case-insensitive one, and the kind argument is not
    // consulted.
    String name = ee.getQualifiedName().getFlatName();
    if (!(name.equals(cn) || name.equalsIgnoreCase(cn)))
      return false;
    return true;
  }

  /**
   * Deleting is not supported.
   */
  public boolean delete(){return false;}

  /**
   * Get a CharSequence representing the content of this java source
   * or class file. 
   */
  public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException
  {
    //the manager decodes the bytes into chars
    InputStream is = openInputStream();
    return mgr.makeByteBufferAndDecode(is, ignoreEncodingErrors);
  }

  /**
   * We don't need the file's timestamp.
   */
  public long getLastModified()
  {
    // Zero means the timestamp is unknown, so callers cannot order entities by it.
    return 0L;
  }

  public ExternalEntity getExternalEntity(){return ee;}
    
  public String toString()
  {
    return ee.toString();
  }

}
