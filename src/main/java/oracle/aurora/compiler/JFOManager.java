package oracle.aurora.compiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardLocation;

/**
 * A JavaFileManager over a CompilerInterface: the class path is what the
 * interface's finders find, and class output goes to its destinations.
 * Everything else (the JDK's own classes) is left to the platform manager.
 * <p>
 * Finders resolve a name; they do not list packages. So a package is listed
 * by looking up each name that may stand in it: the identifiers of the
 * sources and the class names that the class files found refer to.
 */
public class JFOManager extends ForwardingJavaFileManager<JavaFileManager>
{
  CompilerInterface ci;
  ClassFinder finder;
  Charset charset;
  Set<String> simpleNames = new HashSet<String>();   // identifiers seen in sources
  Set<String> fullNames = new HashSet<String>();     // class names seen in class files
  Hashtable<String,Object> entities = new Hashtable<String,Object>(); // name -> file object, or Boolean.FALSE

  static final Pattern identifier = Pattern.compile("[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*");
  static final Pattern classRef = Pattern.compile("L([^;<>\\[]+)[;<]");

  /**
   * @param encoding The encoding of the sources, or null for the platform default.
   */
  public JFOManager(CompilerInterface ci, JavaFileManager platform, String encoding)
  {
    super(platform);
    this.ci = ci;
    // One finder with the global view serves every lookup, whatever entity refers to the name.
    finder = ci.getFinderFactory().finder(null);
    // Charset.forName throws for an unknown or malformed name, so a bad encoding fails here.
    charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
  }

  /**
   * The file object for a source to compile; its identifiers become names to look up.
   */
  public ExternalEntityJavaFileObject getJavaFileObject(ExternalEntity source) throws IOException
  {
    ExternalEntityJavaFileObject fo = new ExternalEntityJavaFileObject(source, this);
    // Keyed by the qualified name, so lookup returns this object instead of asking the finder.
    entities.put(source.getQualifiedName().getName(), fo);
    addNames(fo);
    return fo;
  }

  /**
   * Reads the stream to its end and decodes it with the sources' encoding.
   */
  public CharSequence makeByteBufferAndDecode(InputStream in, boolean ignoreEncodingErrors)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      in.transferTo(bytes);
    } finally {
      in.close();
    }
    // REPORT makes decode throw a CharacterCodingException, an IOException; REPLACE puts in the
    // replacement character.
    CodingErrorAction action = ignoreEncodingErrors ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
    CharsetDecoder decoder = charset.newDecoder().onMalformedInput(action).onUnmappableCharacter(action);
    return decoder.decode(ByteBuffer.wrap(bytes.toByteArray()));
  }

  // Note the names an entity may refer to.
  void addNames(ExternalEntityJavaFileObject fo) throws IOException
  {
    if (fo.isKind(0)) {
      // Every identifier-like word counts, including keywords and words in comments or strings; a
      // needless name costs only one finder query.
      Matcher m = identifier.matcher(fo.getCharContent(true));
      while (m.find())
        simpleNames.add(m.group());
    } else if (fo.isKind(1)) {
      byte[] b = fo.openInputStream().readAllBytes();
      // constant_pool_count sits at bytes 8 and 9, after magic and the two versions; it is one
      // more than the entries, which start at index 1 and byte 10.
      int count = ((b[8] & 0xff) << 8) | (b[9] & 0xff);
      String[] utf = new String[count];
      int[] classes = new int[count];
      // The class constants and the descriptors in the UTF8 constants name the classes used.
      for (int i = 10, n = 1; n < count; n++) {
        int tag = b[i];
        if (tag == 1) {
          int len = ((b[i + 1] & 0xff) << 8) | (b[i + 2] & 0xff);
          utf[n] = new String(b, i + 3, len, "UTF8");
          i += 3 + len;
        } else if (tag == 5 || tag == 6) {
          // Long and Double take eight bytes and two pool slots, hence the extra n++.
          i += 9; n++;
        } else if (tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20) {
          if (tag == 7)
            classes[n] = ((b[i + 1] & 0xff) << 8) | (b[i + 2] & 0xff);
          i += 3;
        } else if (tag == 15) {
          i += 4;
        } else {
          i += 5;
        }
      }
      for (int n = 1; n < count; n++) {
        // Array classes such as "[Ljava/lang/String;" are skipped here; their element class comes
        // from the descriptor match below.
        if (classes[n] > 0 && utf[classes[n]].charAt(0) != '[')
          fullNames.add(utf[classes[n]].replace('/', '.'));
        if (utf[n] != null) {
          // "(Ljava/lang/String;)V" gives java.lang.String, and "Ljava/util/List<" in a signature
          // gives java.util.List.
          Matcher m = classRef.matcher(utf[n]);
          while (m.find())
            fullNames.add(m.group(1).replace('/', '.'));
        }
      }
    }
  }

  // Look a binary name up through the finder, once.
  ExternalEntityJavaFileObject lookup(String name) throws IOException
  {
    // null means not asked yet; Boolean.FALSE records a name the finder did not find, so it is
    // never asked twice.
    Object fo = entities.get(name);
    if (fo == null) {
      ExternalEntity e = finder.find(new QName(name));
      fo = e == null ? (Object)Boolean.FALSE : new ExternalEntityJavaFileObject(e, this);
      entities.put(name, fo);
      if (e != null)
        addNames((ExternalEntityJavaFileObject)fo);
    }
    return fo instanceof ExternalEntityJavaFileObject ? (ExternalEntityJavaFileObject)fo : null;
  }

  public boolean hasLocation(Location location)
  {
    // The class path is claimed even when the platform manager has none, so the compiler lists it
    // here.
    return location == StandardLocation.CLASS_PATH || super.hasLocation(location);
  }

  public Iterable<JavaFileObject> list(Location location, String packageName,
                                       Set<JavaFileObject.Kind> kinds, boolean recurse)
    throws IOException
  {
    if (location != StandardLocation.CLASS_PATH)
      return super.list(location, packageName, kinds, recurse);
    // In the default package the prefix is empty, so only full names without a dot match.
    String prefix = packageName.length() == 0 ? "" : packageName + ".";
    List<JavaFileObject> result = new ArrayList<JavaFileObject>();
    Set<String> tried = new HashSet<String>();
    boolean more = true;
    // A class found may name more classes of the package.
    while (more) {
      more = false;
      // Names are copied first because lookup adds to simpleNames and fullNames while they would
      // be iterated.
      List<String> names = new ArrayList<String>();
      for (String s : simpleNames)
        names.add(prefix + s);
      // Only direct members: with prefix "a.", "a.B" is kept and "a.b.C" is not.
      for (String s : fullNames)
        if (s.startsWith(prefix) && s.indexOf('.', prefix.length()) < 0)
          names.add(s);
      for (String name : names) {
        if (!tried.add(name))
          continue;
        more = true;
        ExternalEntityJavaFileObject fo = lookup(name);
        // A name of a kind not asked for is still cached and its names noted.
        if (fo != null && kinds.contains(fo.getKind()))
          result.add(fo);
      }
    }
    return result;
  }

  public String inferBinaryName(Location location, JavaFileObject file)
  {
    if (file instanceof ExternalEntityJavaFileObject)
      return ((ExternalEntityJavaFileObject)file).getExternalEntity().getQualifiedName().getName();
    return super.inferBinaryName(location, file);
  }

  public boolean isSameFile(FileObject a, FileObject b)
  {
    // Identity suffices for entity objects, since entities keeps one per name; an Output equals
    // only itself.
    if (a instanceof ExternalEntityJavaFileObject || b instanceof ExternalEntityJavaFileObject
        || a instanceof Output || b instanceof Output)
      return a == b;
    return super.isSameFile(a, b);
  }

  /**
   * Class output goes to the interface's destination for the class, named
   * after the source it comes from.
   */
  public JavaFileObject getJavaFileForOutput(Location location, String className,
                                             JavaFileObject.Kind kind, FileObject sibling)
    throws IOException
  {
    if (location != StandardLocation.CLASS_OUTPUT)
      return super.getJavaFileForOutput(location, className, kind, sibling);
    ExternalEntity source = sibling instanceof ExternalEntityJavaFileObject ?
      ((ExternalEntityJavaFileObject)sibling).getExternalEntity() : null;
    // 0 source, 1 class, 2 any other kind, as getDestination takes them.
    int k = kind == JavaFileObject.Kind.SOURCE ? 0 : kind == JavaFileObject.Kind.CLASS ? 1 : 2;
    return new Output(ci.getDestination(source, new QName(className), k), kind);
  }

  // A file object that writes to a Destination.
  static class Output extends SimpleJavaFileObject
  {
    Destination destination;

    Output(Destination destination, JavaFileObject.Kind kind)
    {
      super(toUri(destination.getPath()), kind);
      this.destination = destination;
    }

    /**
     * Static because it runs inside the super call; the checked exception cannot leave it.
     */
    static URI toUri(String path)
    {
      try {
        // A URI with a scheme needs an absolute path: "a\B.class" gives "destination:/a/B.class".
        return new URI("destination", null, "/" + path.replace('\\', '/'), null);
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException(path);
      }
    }

    public OutputStream openOutputStream() throws IOException
    {
      return destination.getStream();
    }
  }
}
