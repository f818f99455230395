/*
 * Splits a destination path into directory and file name at the last separator, then lazily builds
 * the File, making missing directories first, and opens a fresh byte or character stream on it for
 * each request.
 */
package oracle.aurora.notinserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import oracle.aurora.compiler.Destination;

class FileDestination
    implements Destination
{
    String	destDir;

    String	name;

    File        file;

    FileDestination(String d) {
	// With no separator, as in "A.class", destDir stays null and the file is made relative to the
	// working directory.
	int	    ix = d.lastIndexOf(File.separatorChar);
	if (ix >= 0) {
	    destDir = d.substring(0, ix);
	    name = d.substring(ix + 1);
	} else {
	    destDir = null;
	    name = d;
	}

	this.destDir = destDir;
	this.name = name;
    }

    File getFile()
      throws IOException
    {
        // The File is built once and cached, so directories are made on the first request only and
        // later calls reuse it.
        if (file == null) {
          try {
            if (destDir != null) {
              File dir = new File(destDir);
              dir.mkdirs();
              file = new File(dir, name);
            } else {
              file = new File(name);
            }
          }
          catch(SecurityException e) {
            /* Cannot write the file. */
            throw new FileNotFoundException(getPath());
          }
        }
        return file;
    }

    public OutputStream getStream()
	    throws IOException
    {
	return new FileOutputStream(getFile());
    }

    public Writer getWriter()
	    throws IOException
    {
	return new FileWriter(getFile());
    }

    public String getPath() {
	return destDir + File.separator + name;
    }

    public String toString() {
	return getPath();
    }
}
