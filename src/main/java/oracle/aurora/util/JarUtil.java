package oracle.aurora.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import java.util.jar.Manifest;

/**
 * Utilities for making and extracting jar files.
 */
public class JarUtil {

    private static LocalStringManagerImpl localStrings;

    /**
     * Adds a single file to a ZipOutputStream.
     * @param file the file to be added
     * @param name the name to be given to the resulting zip entry.
     * If name is null, then a suitable name is determined 
     * from the file's name;
     * nothing is added if a suitable name cannot be determined.
     */
    private static void addFile(ZipOutputStream zos, File file, String name) 
	throws IOException {

	// When no name is given, the entry name is taken from the file's path, with separators turned
	// into "/" and a leading "/" or "./" removed.
	if (name == null || name.equals("") || name.equals(".")) {
	    name = entryName(file.getPath());
	}

	// A path that reduces to "" or "." gives no usable entry name, so the file is skipped without
	// error.
	if (name.equals("") || name.equals(".")) {
	    return;
	}
	
	byte[] buf = new byte[1024];

	boolean isDir = file.isDirectory();

	long size = isDir ? 0 : file.length();
	
	// A directory entry's name ends in "/" (java.io.File drops the one expand appends).
	ZipEntry e = new ZipEntry(isDir && !name.endsWith("/") ? name + "/" : name);

	e.setTime(file.lastModified());

	// A STORED entry must have its size and CRC set before putNextEntry. An empty body has size 0
	// and CRC-32 0, so empty files and directories are written uncompressed.
	if (size == 0) {
	    e.setMethod(ZipEntry.STORED);
	    e.setSize(0);
	    e.setCrc(0);
	}

	zos.putNextEntry(e);
	
	if (!isDir) {
	    int len;
	    InputStream is = new BufferedInputStream(new FileInputStream(file));
	    while ((len = is.read(buf, 0, buf.length)) != -1) zos.write(buf, 0, len);
	    is.close();
	}

	zos.closeEntry();
    }


    /**
     * @param jarFile the File to create
     * @param files an array of file names to add to the jar file
     * @param topdir prefix that is to be stripped from each of the
     * file names in the files array; may be null
     * @param manifest Manifest data to be inserted into the file.
     * May be null.
     */
    private static void createJar(File jarFile, String[] files, 
				  String topdir, Manifest manifest) 
	throws IOException {

	String name = null;
	
	FileOutputStream out = new FileOutputStream(jarFile);
	ZipOutputStream zos = new ZipOutputStream(out);
	
	// Handle manifest 
	if (manifest != null) {
	    
	    // The manifest goes in as the first entry, ahead of every file entry.
	    ZipEntry e = new ZipEntry(MANIFEST);

            /* use the current time for the manifest entry */
            e.setTime(System.currentTimeMillis());

	    zos.putNextEntry(e);
	    manifest.write(zos);
	    zos.closeEntry();
	}

        // Without topdir, name stays null and addFile derives each name from the full path. With
        // topdir, the prefix and one separator are cut off: topdir "/a" and file "/a/b/c.txt" give
        // "b/c.txt".
        for (int i = 0; i < files.length; i++) {
            if (topdir != null)
               name = entryName(files[i].substring(topdir.length()
                                                   + (topdir.endsWith(File.separator) ? 0 : 1)));
            addFile(zos, new File(files[i]), name);
	}

	/*
	 * Complete the ZIP file
	 */
	zos.close();
    }

    /**
     *
     * @param jarFile the name of the output jar file
     * @param files array of file names to be included in the Jar File
     * @param manifest Manifest data to be inserted into the file.
     * May be null.
     */
    public static void createJar(File jarFile, String[] files, 
				 Manifest manifest) throws IOException {

        createJar(jarFile, files, null, manifest);

    }

    /**
     *
     * @param jarFile the name of the output jar file
     * @param dir the directory to recursively include in the Jar File;
     * @param manifest Manifest data to be inserted into the file.
     * May be null.
     */
    public static void createJar(File jarFile, File dir, Manifest manifest) 
	throws IOException {

	if (!dir.isDirectory()) {
	    throw new IOException(new LocalStringManagerImpl(JarUtil.class)
		.getLocalString("utils.notdir","Directory {0} is not a directory.",
                                new Object[] { dir.toString() }));
	}

        // Names are made relative to the parent, so the directory itself becomes the top folder in
        // the jar: "/tmp/out" yields entries under "out". A directory with no parent passes null,
        // so full paths are used.
        String parent = dir.getParent();

        createJar(jarFile, expand(new String[] { dir.toString() }),
                  parent, manifest);
    }

    /**
     * Converts the argument into the format required for a Zip entry.
     */

    private static String entryName(String name) {
	// Change any system-dependent separators into "/".
	name = name.replace(File.separatorChar, '/');
	// trim off any leading "./" or "/"
	if (name.startsWith("/")) {
	    name = name.substring(1);
	} else if (name.startsWith("./")) {
	    name = name.substring(2);
	}

	return name;
    }

    /**
     * Expand a list of file names into a list of files.
     */
    private static String[] expand(String[] files) {
	// The table records files already added. Each key maps to itself, so contains() on its values
	// works as a membership test.
	Vector v = new Vector();
	expand(null, files, v, new Hashtable());
	files = new String[v.size()];
	for (int i = 0; i < files.length; i++) {
	    files[i] = ((File)v.elementAt(i)).getPath();
	}

	return files;
    }

    /**
     * Expand a list of file names into a list of files.
     */
    private static void expand(File dir, String[] files, Vector v, Hashtable t) {
	if (files == null) {
	    return;
	}

	for (int i = 0; i < files.length; i++) {
	    File f;

	    if (dir == null) {
		f = new File(files[i]);
	    } else {
		f = new File(dir, files[i]);
	    }

	    if (f.isFile()) {
		if (!t.contains(f)) {
		    t.put(f, f);
		    v.addElement(f);
		}
	    } else if (f.isDirectory()) {
                File f1;
                if (f.getPath().endsWith("/")) f1 = f;
                else f1 = new File(f.getPath()+"/");
		t.put(f1, f1);
		v.addElement(f1);
		expand(f, f.list(), v, t);
	    } else {
		// A path that is neither a file nor a directory, such as one that does not exist, stops
		// the whole expansion.
		throw new IllegalArgumentException();
	    }
	}
    }

    /**
     * Extracts the contents of a jar represented by a stream into a
     * supplied directory.
     * @param in the stream representing the jar
     * @param dir the directory in which the files from the jar
     * are to be inserted.
     */
    private static void extract(InputStream in, File dir) 
	throws IOException {

	ZipInputStream zis = new ZipInputStream(in);

	ZipEntry e;

	while ((e = zis.getNextEntry()) != null) {
	    extractIntoDir(zis, e, dir);
	}
    }

    /**
     * Extracts a resource with a given name from a jar file.
     * @param jarFile, the jar File to unJar.
     * @param name, the resource name to extract 
     * @return an InputStream stream that corresponds to the named resource.
     *
     */
    public static InputStream extractFile(File jarFile, String name) throws IOException {
        // The returned stream is positioned at the named entry, and reads end at that entry's end.
        // Closing it also closes the jar file. The result is null if no entry has that name.
        FileInputStream fis = new FileInputStream(jarFile);
        BufferedInputStream bis = new BufferedInputStream(fis);
        ZipInputStream zis = new ZipInputStream(bis);

        return getResourceFromJar(zis, name);
    }

    /**
     * Extracts the current entry of a ZipInputStream
     * into a supplied directory.
     * @param zis the ZipInputStream which is posioned to extract a particular entry
     * @param e the ZipEntry to extract.
     * @param dir the directory in which the files from the jar
     * are to be inserted.
     */
    private static void extractIntoDir(ZipInputStream zis, ZipEntry e, File dir) 
	    throws IOException {
	File f = new File(dir, e.getName().replace('/',File.separatorChar));

	// Both paths are made canonical so that ".." segments and links are resolved before the check.
	// An entry such as "../x" resolves outside dir and is rejected.
	String dirPath = dir.getCanonicalPath();
	String filePath = f.getCanonicalPath();
	// The check adds a trailing separator so that a sibling such as "/out2" does not pass as being
	// inside "/out".
	String dirPrefix = dirPath.endsWith(File.separator)
	    ? dirPath : dirPath + File.separator;
	if (!filePath.equals(dirPath) && !filePath.startsWith(dirPrefix)) {
	    throw new IOException("Entry " + e.getName()
				  + " is outside of directory " + dir.toString() + ".");
	}

	// mkdirs can fail without throwing, so success is judged by isDirectory afterwards.
	if (e.isDirectory()) {
	    if (!f.exists()) {
		f.mkdirs();
		if (!f.isDirectory()) {
		    throw new IOException(new LocalStringManagerImpl(JarUtil.class)
			.getLocalString("utils.direrror1","Could not create directory {0}.",
                                        new Object[] { f.toString() }));
		}
	    }
	} else {
	    // Parent directories are created on demand, because an entry for them may be absent or may
	    // come later in the stream.
	    if (f.getParent() != null) {
		File d = new File(f.getParent());
		if (!d.exists()) {
		    d.mkdirs();
		    if (!d.isDirectory()) {
			throw new IOException(new LocalStringManagerImpl(JarUtil.class)
			    .getLocalString("utils.direrror1","Could not create directory {0}.",
                                            new Object[] { f.toString() }));
		    }
		}
	    }

	    OutputStream os = new FileOutputStream(f);
	    byte[] b = new byte[512];
	    
	    int len;
	    while ((len = zis.read(b, 0, b.length)) != -1) {
		os.write(b, 0, len);
	    }

	    zis.closeEntry();
	    os.close();
	}
    }

    /**
     * Returns an InputStream which reads the contents of a named resource from 
     * a "jar" file.
     * If no such entry exists, then null is returned.
     * @param zis  the ZipInputStream which is at the start of the file.
     * @param name  the name of a resource to retrieve.
     * @returns InputStream 
     */
    private static InputStream getResourceFromJar(ZipInputStream zis, String name) throws IOException {
        ZipEntry ent = null;

        while ((ent = zis.getNextEntry()) != null) { 
            String entName = ent.getName();

            // Names are compared exactly, and the first matching entry wins. Non-matching entries
            // are closed so the stream can move to the next one.
            if (entName.equals(name)) {
                return zis;        
            }
            else {
                zis.closeEntry();  
            }
        }
 
        return null;
    }

    protected LocalStringManagerImpl localStrings() {
	if (localStrings == null) {
	     localStrings = new LocalStringManagerImpl(this.getClass());
	}
	
	return localStrings;
    }

    /**
     * Extracts the contents of jarred file or archive into a supplied directory.
     * @param jarFile the file representing the jar
     * @param directory the directory in which the files from the jar
     * are to be inserted.
     */
    public static 
    void unjar(File jarFile, File directory) throws IOException {
        FileInputStream fis = new FileInputStream(jarFile);
        try {
            extract(new BufferedInputStream(fis), directory);
        } finally {
            fis.close();
        }
    }

    public static 
    void unjar(InputStream jarStream, File directory) throws IOException {
        extract(new BufferedInputStream(jarStream), directory);
    }

    /**
     * This is the standard location of a jar manifest, and it is used as the manifest's entry
     * name.
     */
    static final String  MANIFEST = "META-INF/MANIFEST.MF";

}
