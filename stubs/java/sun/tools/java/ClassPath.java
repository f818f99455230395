/*
 * Stand-in for the old compiler's sun.tools.java.ClassPath, which JDK 17 no longer has.
 * Written from its callers (notinserver, classfile.TypeFactory): a list of directories and
 * zip/jar files searched in order for a relative file name.
 */
package sun.tools.java;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassPath {
    String pathString;
    File[] entries;
    ZipFile[] zips;

    public ClassPath(String pathString) {
        this.pathString = pathString;
        String[] names = pathString.split(File.pathSeparator);
        entries = new File[names.length];
        zips = new ZipFile[names.length];
        for (int x = 0; x < names.length; x++) {
            entries[x] = new File(names[x].length() == 0 ? "." : names[x]);
        }
    }

    /**
     * Looks the name up in each entry in turn; the name may use '/' or File.separatorChar.
     * Returns null when no entry holds it.
     */
    public ClassFile getFile(String name) {
        for (int x = 0; x < entries.length; x++) {
            File entry = entries[x];
            if (entry.isDirectory()) {
                File file = new File(entry, name.replace('/', File.separatorChar));
                if (file.isFile()) {
                    return new ClassFile(file);
                }
            } else if (entry.isFile()) {
                try {
                    if (zips[x] == null) {
                        zips[x] = new ZipFile(entry);
                    }
                    ZipEntry zipEntry = zips[x].getEntry(name.replace(File.separatorChar, '/'));
                    if (zipEntry != null && !zipEntry.isDirectory()) {
                        return new ClassFile(zips[x], zipEntry);
                    }
                } catch (IOException e) {
                    // not a zip file: nothing to find in it
                }
            }
        }
        return null;
    }

    public String toString() {
        return pathString;
    }
}
