/*
 * Looks up the class file for a name on the ClassPath and wraps it in a Lnkd, passing itself as
 * the finder so further lookups go through the same path.
 */
package oracle.aurora.notinserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.aurora.util.classfile.Lnkd;

import sun.tools.java.ClassFile;
import sun.tools.java.ClassPath;

/**
 * Lnkd.Finder that uses ClassPath.
 */
public class FileLnkdFinder implements Lnkd.Finder {
    ClassPath classPath;

    public FileLnkdFinder(ClassPath classPath) {
	this.classPath = classPath;
    }

    public Lnkd find(String name) {
	Lnkd link = null;
	// An IOException while opening the file makes find return null, as a missing file does.
	try {
	    String filename = name + ".class";
	    ClassFile file = classPath.getFile(filename);
	    if (file != null) {
		InputStream in = new BufferedInputStream(file.getInputStream());
		link = new Lnkd(null, in, this, file, classPath);
	    }
	} catch (IOException e) {
	}
	return link;
    }
}
