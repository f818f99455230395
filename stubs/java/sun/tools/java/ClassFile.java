/*
 * Stand-in for the old compiler's sun.tools.java.ClassFile, which JDK 17 no longer has.
 * Written from its callers (notinserver, classfile.Lnkd): a file found by ClassPath, either
 * a plain file or an entry of a zip/jar file.
 */
package sun.tools.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassFile {
    File file;
    ZipFile zipFile;
    ZipEntry zipEntry;

    ClassFile(File file) {
        this.file = file;
    }

    ClassFile(ZipFile zipFile, ZipEntry zipEntry) {
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
    }

    public InputStream getInputStream() throws IOException {
        return file != null ? new FileInputStream(file) : zipFile.getInputStream(zipEntry);
    }

    /**
     * The path of the file; for a zip entry, the zip file's path followed by the entry name.
     */
    public String getPath() {
        return file != null ? file.getPath()
            : zipFile.getName() + File.separator + zipEntry.getName().replace('/', File.separatorChar);
    }

    public String getAbsoluteName() {
        return file != null ? file.getAbsolutePath()
            : new File(zipFile.getName()).getAbsolutePath() + File.separator
              + zipEntry.getName().replace('/', File.separatorChar);
    }

    public long lastModified() {
        return file != null ? file.lastModified() : zipEntry.getTime();
    }
}
