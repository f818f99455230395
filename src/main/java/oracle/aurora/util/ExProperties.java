package oracle.aurora.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Extended Properties class.
 */
public class ExProperties extends Properties
{
  /**
   * Name of the property file in a configuration directory that
   * holds the default property values.
   */
  public final static String DEFAULT_PROPS = "systemDefaults.properties";
  public final static String PROPFILE_SUFFIX = ".properties";

  public static LocalStringManagerImpl ls;
  static final long serialVersionUID = 8882286348782174409L;

  /**
   * Construct a new, empty ExProperties index.
   *
   */
  public ExProperties()
  {
  }

  /**
   * Construct a new, empty ExProperties object with the given
   * default properties.
   *
   * @param defaults the default property values
   *
   */
  public ExProperties(Properties defaults)
  {
    super(defaults);
  }

  /**
   * Construct a new ExProperties object from the given reference.
   *
   * @param ref the reference
   *
   */
  public ExProperties(Reference ref)
  {
    this();

    // The type of each address becomes a key and its content the value. A later address with the
    // same type overwrites an earlier one.
    Enumeration e = ref.getAll();
    while (e.hasMoreElements())
    {
      RefAddr addr = (RefAddr) e.nextElement();
      put(addr.getType(), addr.getContent());
    }
  }

  /**
   * Back up the old property file <code>name</code> and then write out
   * the property file. This preserves the comments and the ordering of
   * the original property file; keys that are not in the original
   * property file are appended at the end.
   *
   * @param name the name of the file to save to.
   * @param header a description of the property list being saved.
   * @exception IOException thrown if errors occur writing the property
   *            list.
   */
  private void backUpAndSave(String name, String header) throws IOException {
    File newFile = new File(name);
    File oldFile = new File(name + ".bak");
    IOException exception = null;

    // After the rename, the current file is the backup, and the merge below reads from it.
    if (newFile.exists()) {
      // Replace any previous backup with the existing file.
      oldFile.delete();
      // If the rename fails, no .bak file exists, and the plain save path below is used instead.
      newFile.renameTo(oldFile);
      oldFile = new File(name + ".bak");
    }

    // This is reached either when no file existed yet or when the backup could not be made.
    if (! oldFile.exists()) {
      // If there is no back up file, write the properties out to a new file.
      OutputStream out =
        new BufferedOutputStream(new FileOutputStream(name));
      saveTo(out, header);
      out.close();
      return;
    }

    BufferedReader reader = new BufferedReader(
      new InputStreamReader(new FileInputStream(oldFile)));
    BufferedWriter writer = new BufferedWriter(
      new OutputStreamWriter(new FileOutputStream(name)));

    try {
      //
      // Clone this object. Remove key/value pairs from the clone as they
      // have been updated in the original file. The remaining set of keys
      // is then appended to the end of the original configuration.
      //
      Hashtable clone = (Hashtable)clone();
  
      if (header != null) {
        writer.write("# " + header);
        writer.newLine();
      }

      String line = readLine(reader);
      while (line != null) {
        String us;
        // Blank lines and comments are copied through unchanged.
        if (line.equals("") || line.equals("\n") || line.startsWith("#"))
          us = line;
        else {
          int equalTo = line.indexOf("=");
          if (equalTo != -1) {
            // it is a PROPERTY assignment
            String lhs = line.substring(0, equalTo);
            // Everything after the first '=' is the value. For example, "a=b=c" gives key "a" and
            // value "b=c".
            String rhs = line.substring(equalTo + 1, line.length());
            if (lhs != null && rhs != null) {
              // Keys found in the old file but no longer in this object become "" and are dropped.
              if (containsKey(lhs)) {
                clone.remove(lhs);
                us = lhs +"="+ (String)get(lhs);
              } else {
                us = "";
              }
            } else {
              us = line;
            }
          } else {
            us = line;
          }
        }

        // This is a reference comparison. It matches only the literal "" assigned above, so an
        // empty line read from the file is still written.
        if (us != "") {
          writer.write(us);
          writer.newLine();
        }

        line = readLine(reader);
        writer.flush();
      }

      // Keys that were not in the old file are appended in Hashtable order, which is not defined.
      for (Enumeration enm = clone.keys(); enm.hasMoreElements();) {
        String key = (String)enm.nextElement();
        String value = (String)get(key);
        writer.write(key + "=" + value);
        writer.newLine();
      }
    } catch (IOException e) {
      exception = e;
    } finally {
      // Both streams are closed even after a failure, and any close error is ignored. A write
      // error is rethrown after the closes.
      if (reader != null)
        try { reader.close(); } catch (Exception e) {}
      if (writer != null)
        try { writer.close(); } catch (Exception e) {}
    }

    if (exception != null) {
      throw exception;
    }
  }

  /**
   * Remove all properties of the given index.
   *
   * @param other the property index to remove
   *
   */
  public void delete(ExProperties other)
  {
    Enumeration propNames = other.propertyNames();
    while (propNames.hasMoreElements())
    {
      String propName = (String) propNames.nextElement();
      remove(propName);
    }
  }

  /**
   * Return the configuration at the given directory.
   *
   * @param configDir  root of the configuration directory
   *
   */
  public static ExProperties getConfiguration(File configDir)
  {
    ExProperties newConfig = new ExProperties();
    newConfig.loadDir(configDir);
    return newConfig;
  }
  
  /**
   * Return the configuration at the given directory.
   *
   * @param configDir  root of the configuration directory
   *
   */
  public static ExProperties getConfiguration(String configDir)
  {
    return getConfiguration(new File(configDir));
  }

  /**
   * Nothing in the shown code calls this; readLine below does the same job for a BufferedReader.
   */
  private String getLine(DataInputStream ds) throws IOException {
    String line = ds.readLine();

    if (line == null)
      return line;

    if (line.startsWith("#"))
      return line;

    while (line.endsWith("\\")) {
      String nextLine = ds.readLine();
      if (nextLine == null)
        return line;

      // The trailing backslash is removed and the next line is trimmed, so "a=1\" followed by "
      // 2" gives "a=12".
      line = line.substring(0, line.length()-1) + nextLine.trim();
    }
    
    return line;
  }

  /**
   * Return all properties that match the given property group prefix.
   *
   * @param propNamePrefix	property name prefix
   */
  public ExProperties getMatchingProperties(String propNamePrefix)
  {
    ExProperties group = new ExProperties();

    Enumeration e = this.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      if (key.startsWith(propNamePrefix))
      {
        // The full key is kept; the prefix is not stripped.
        group.put(key, this.get(key));
      }
    }

    return group;
  }

  /**
   * A missing key gives def, but a value that is present and not numeric throws.
   */
  public int getProperty(String key, int def) throws NumberFormatException
  {
    String v = getProperty(key);
    return v != null ? Integer.parseInt(v) : def;
  }

  public long getProperty(String key, long def) throws NumberFormatException
  {
    String v = getProperty(key);
    return v != null ? Long.parseLong(v) : def;
  }

  public boolean getProperty(String key, boolean def)
  {
    String v = getProperty(key);
    // Only the exact string "true" counts; "TRUE" and "yes" give false.
    return v != null ? v.equals("true") : def;
  }

  /**
   * Read a set of property assignments from the given file
   *
   * @param file the file to load
   * @exception IOException thrown if errors occur reading the input
   * @see load
   */
  public void load(File file) throws IOException {
    load(file.getPath());
  }

  /**
   * Read a set of property assignments from the given input.
   *
   * @param in the input source
   * @exception IOException thrown if errors occur reading the input
   * @see load
   */
  public void load(InputStream in) throws IOException {
    loadFrom(in);
  }

  /**
   *  Read a set of property assignments from the given input.
   *  The input is interpreted as a sequence of property assignments,
   *  one assignment per line. No escapes are possible. However, a
   *  line ending with the backslash-character indicates that the
   *  rest of the assignment is on the next line.
   *
   *  @param in the input source
   *  @exception IOException thrown if errors occur reading the input
   *  @see load
   */
  public void load(Reader in) throws IOException {
    loadFrom(in);
  }

  /**
   * Read a set of property assignments from the property file
   * <code>name</code>.
   *
   * @param name the property file to read
   * @exception IOException thrown if errors occur reading the property file
   * @see load
   */
  public void load(String name) throws IOException {
    IOException exc = null;
    InputStream in =
      new BufferedInputStream(new FileInputStream(name));
    try
    {
      load(in);
    }
    catch(IOException e)
    {
      exc = e;
    }
    finally
    {
     // The stream is closed even if loading fails; the load error is then rethrown.
     in.close();
    }

    if (exc != null)
    {
      throw exc;
    }
  }

  private void loadDir(File dirName)
  {
    File[] dirs = new File[1];
    dirs[0] = dirName;
    loadDirs(dirs);
  }
  
  /**
   * There are two passes: all default files are loaded first, then all other files. Each default
   * file replaces the defaults object, so the last directory that has one wins.
   */
  private void loadDirs(File[] configDirs)
  {
    int idir;
    int i;
    for (idir = 0; idir < configDirs.length; idir++)
    {
      String[] propFileNames =
          configDirs[idir].list(
              new FilenameFilter()
          {
            public boolean accept(File dir, String name)
            {
              return name.endsWith(PROPFILE_SUFFIX);
            }
          }
      );

      if (propFileNames != null)
      {

        for (i = 0; i < propFileNames.length; i++)
        {
          // The default file is kept as the defaults object and not merged into this table, so
          // regular properties override it.
          if (propFileNames[i].equals(DEFAULT_PROPS))
          {
            defaults = new ExProperties();
            try
            {
              ((ExProperties)defaults).load(new File(configDirs[idir], propFileNames[i]));
            }
            catch (IOException exc)
            {
              String m = ls().getLocalString("pconf.error3",
                  "Cannot load property file {0} in {1}: {2}",
                  new Object[] {
                      propFileNames[i],
                      configDirs[idir],
                      exc.getMessage(), });
              // A file that cannot be loaded is reported and skipped; loading of the other files
              // continues.
              ErrorMessages.error(m);
            }
          }
        }
      }
    }

    for (idir = 0; idir < configDirs.length; idir++)
    {
      String[] propFileNames =
          configDirs[idir].list(
              new FilenameFilter()
          {
            public boolean accept(File dir, String name)
            {
              return name.endsWith(PROPFILE_SUFFIX);
            }
          }
      );

      if (propFileNames != null)
      {
        for (i = 0; i < propFileNames.length; i++)
        {
          if (!propFileNames[i].equals(DEFAULT_PROPS))
          {
            try
            {
              // Files are read in the order list() returns, which is not guaranteed. A key defined
              // in several files takes the value from whichever is read last.
              load(new File(configDirs[idir], propFileNames[i]));
            }
            catch (IOException exc)
            {
              String m = ls().getLocalString("pconf.error3",
                  "Cannot load property file {0} in {1}: {2}",
                  new Object[] {
                      propFileNames[i],
                      configDirs[idir],
                      exc.getMessage(), });
              ErrorMessages.error(m);
            }
          }
        }
      }
    }
  }

  /**
   * Read a set of property assignment from the given input.
   * The input is interpreted as a sequence of metafile
   * property assignments, one assignment per line.
   * No escapes are possible.
   * However, a line ending with the backslash-character indicates
   * that the rest of the assignment is on the next line.
   *
   * @param in the input source
   */
  private void loadFrom(InputStream in)  throws IOException {
    BufferedReader reader = new BufferedReader(
      new InputStreamReader(in));
    loadFrom(reader);
  }

  /**
   * Read a set of property assignments from the given input.
   * The input is interpreted as a sequence of metafile
   * property assignments, one assignment per line.
   * No escapes are possible.
   * However, a line ending with the backslash-character indicates
   * that the rest of the assignment is on the next line.
   *
   * @param in the input source
   */
  private void loadFrom(Reader in) throws IOException {
    String line = null;
    BufferedReader f = null;

    if (! (in instanceof BufferedReader))
      f = new BufferedReader(in);
    else
      f = (BufferedReader)in;

    // Continuation lines are joined by readLine before each line is parsed.
    while ((line = readLine(f)) != null) {
      processLine(line);
    }
  }

  protected static LocalStringManagerImpl ls()
  {
    if (ls == null)
    {
      ls = new LocalStringManagerImpl(ExProperties.class);
    }
    return ls;
  }

  /**
   * Merge the given property index into the receiver
   *
   * @param other	the parent index
   */
  public void merge(ExProperties other)
  {
    Enumeration propNames = other.propertyNames();
    while (propNames.hasMoreElements())
    {
      String propName = (String) propNames.nextElement();
      // propertyNames also includes the other object's defaults, so inherited values are copied
      // into this table as real entries.
      put(propName, other.getProperty(propName));
    }
  }

  private void processLine(String line) {
    String lhs = null;
    String rhs = null;

    if (line.startsWith("#")) {
      // it is a COMMENT
      return;
    }

    int equalTo = line.indexOf("=");
    if (equalTo == -1) {
      // it is neither a PROPERTY ASSIGNMENT nor a COMMENT
      return;
    }

    // it is a PROPERTY assignment!

    lhs = line.substring(0, equalTo);
    rhs = line.substring(equalTo + 1, line.length());

    // Both are always non-null here. Whitespace around the key is kept, so "a = b" stores the key
    // "a ".
    if (lhs != null && rhs != null)
      put(lhs, rhs);
      
  }
  
  private String readLine(BufferedReader f) throws IOException {
    String line = f.readLine();

    if (line == null)
      return line;

    if (line.startsWith("#"))
      return line;

    // Comment lines are returned before this point, so a comment ending in a backslash never joins
    // the next line.
    while (line.endsWith("\\")) {
      String nextLine = f.readLine();
      if (nextLine == null) {
        return line;
      }
      line = line.substring(0, line.length()-1) + nextLine.trim();
    }

    return line;
  }

  /**
   * Replace the given property index into the receiver
   *
   * @param other	the property index for replacement values
   */
  public void replace(ExProperties other)
  {
    Enumeration propNames = other.propertyNames();
    while (propNames.hasMoreElements())
    {
      String propName = (String) propNames.nextElement();
      // Only keys this table already holds are updated; new keys are ignored.
      if (containsKey(propName))
      {
        put(propName, other.getProperty(propName));
      }
    }
  }

  /**
   * Write the properties for this property index.
   *
   * @param file the file to store the property assignments in
   * @param header a description of the property list being saved
   * @see save
   */
  public void save(File file, String header) throws IOException {
    save(file.getPath(), header);
  }

  /**
   * Write the properties for this property index.
   *
   * @param out 	the output stream to write to.
   * @param header  a description of the property list being saved
   * @see save
   */
  public void save(OutputStream out, String header)
  {
    saveTo(out, header);
  }

  /**
   * Write the properties for this property index.
   *
   * @param out 	the output stream to write to.
   * @param header  a description of the property list being saved
   * @see save
   */
  public void save(Writer out, String header)
  {
    saveTo(out, header);
  }

  /**
   * Write the properties for this property index.
   *
   * @param name 	name of the property file to write to.
   * @param header  a description of the property list being saved
   * @see save
   */
  public void save(String name, String header) throws IOException {
    backUpAndSave(name, header);
  }

  /**
   * Write a set of property assignments to the given output.
   * The assignments are written as a sequence of metafile
   * property assignments, one assignment per line.
   * No escapes are necessary.
   *
   * @param out the output stream to write to.
   * @param header  a description of the property list being saved
   */
  private void saveTo(OutputStream out, String header) {
    // This writer is never closed, so the caller's stream stays open after the flush.
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(out));
    saveTo(pw, header);
  }

  /**
   * Write a set of property assignments to the given output.
   * The assignments are written as a sequence of metafile
   * property assignments, one assignment per line.
   * No escapes are necessary.
   *
   * @param out the output stream to write to.
   * @param header  a description of the property list being saved
   */
  private void saveTo(Writer out, String header) {
    PrintWriter ps;

    if (! (out instanceof PrintWriter))
      ps = new PrintWriter(out);
    else
      ps = (PrintWriter)out;

    Enumeration e = keys();

    if (header != null)
      ps.println("# "+ header);

    while (e.hasMoreElements()) {
      String lhs = (String)e.nextElement();
      String rhs = (String)get(lhs);
      ps.println(lhs +"="+ rhs);
    }

    // Always ends the output with a blank line. Defaults are not written.
    ps.println();
    ps.flush();
  }

  public void setProperty(String key, int i)
  {
    this.put(key, String.valueOf(i));
  }

  public void setProperty(String key, long l)
  {
    this.put(key, String.valueOf(l));
  }
  
  public Object setProperty(String key, String s)
  {
    return this.put(key, s);
  }

  public void setProperty(String key, boolean b)
  {
    this.put(key, b ? "true" : "false");
  }
}
