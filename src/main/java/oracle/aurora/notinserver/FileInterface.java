package oracle.aurora.notinserver;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Vector;

import oracle.aurora.compiler.CompilerInterface;
import oracle.aurora.compiler.Destination;
import oracle.aurora.compiler.ErrorPosition;
import oracle.aurora.compiler.ErrorReporter;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.FinderFactory;
import oracle.aurora.compiler.MemoizedFinderFactory;
import oracle.aurora.compiler.QName;
import oracle.aurora.compiler.SimpleErrorReporter;
import oracle.aurora.compiler.TooManyErrorsException;

import sun.tools.java.ClassPath;

/**
  * An interface based on command line arguments and individual
  * source and destination files. All destination files are owned
  * by this process, so we can destroy and regenerate them as
  * we see fit.
  * <p>
  * FileInterface supports the -classpath switch for 
  * classes to compile against, and the -d switch for destination
  * directory.  No other javac switches are supported (few make
  * sense for our compiler.)
  *
  * @see Destination
  * @see FinderFactory
  * @see MemoizedFinderFactory
  * @see ErrorReporter
  * @see SimpleErrorReporter
  */

public class FileInterface
    implements CompilerInterface
{
    String			classPathString;
    String			destDirPrefix;
    PrintWriter		        out;
    ClassPath			classPath;
    ErrorReporter		errorReporter;

    public FileInterface(String classPathString) {
        setClassPathString(classPathString);
    }

    /**
      * The log
      */

    public Writer getLog() {
	if (out == null) {
	    out = new PrintWriter(System.out, true);
	}
	return out;
    }

    /**
      * The classFinder looks for ClassFiles -- this one looks at
      * classPath.
      *@see oracle.aurora.compiler.ClassFinder
      */

    public FinderFactory getFinderFactory() {
        // A new memoizing wrapper is made on each call, so cached lookups are not shared between
        // calls.
        return new MemoizedFinderFactory(new FileFinder(getClassPath()));
    }

    /**
      * The error reporter
      */

    public ErrorReporter getReporter() {
	if (errorReporter == null) {
	    errorReporter = new SimpleErrorReporter(getLog());
	}
	return errorReporter;
    }

    /**
      * Destination factory method.
      */

    public Destination getDestination(ExternalEntity source, QName what, int kind){
	String suffix;

	if (kind == 0) {
	    suffix = ".java";
	} else if (kind == 1) {
	    suffix = ".class";
      } else if ( kind == 2 ) {
        suffix = ".properties";
    } else {
	    suffix = "";
      }

	return getDestination(source, what, suffix);
    }

    /**
     * Without -d, output goes next to the source using the flat name; with -d, the qualified name
     * becomes a directory tree under destDirPrefix.
     */
    private Destination getDestination(ExternalEntity source, QName what, String suffix)
    {
	String	    dirPrefix;
	String	    filePrefix;
	
	if (destDirPrefix == null) {
	    dirPrefix = source.getPath();
	    int	ix = dirPrefix.lastIndexOf(File.separatorChar);
	    // A source path with no separator gives an empty prefix, so the destination starts with a
	    // separator.
	    dirPrefix = ix >= 0 ? dirPrefix.substring(0, ix) : "";
	    filePrefix = what.getFlatName();
	} else {
	    dirPrefix = destDirPrefix;
	    filePrefix = what.getName().replace('.', File.separatorChar);
	}

	// Turns '|' in the name into '.' for the file name.
	filePrefix = filePrefix.replace('|', '.');

	Destination destination = new FileDestination(dirPrefix + File.separatorChar + filePrefix + suffix);

	return destination;
    }

    /**
     * TooManyErrorsException is dropped so that a report never stops argument handling.
     */
    void report(int level, String msg) {
	try {
	    getReporter().report(ErrorPosition.none(), level, msg);
	} catch (TooManyErrorsException e) {
	}
    }

    // Public --------------------------------------------------------

    /**
      * Initialize from command line arguments. 
      *@return -1 if error, else index, the first element not used up
      */

    public int interpretArg(String[] argv, int argc, Vector sources) {

        // Past the end, nothing is consumed.
        if (argc >= argv.length) return argc;

	String	    arg  = argv[argc];
	int	    remaining = argv.length - argc;
	int	    consume = 0;
	boolean	    ok = true;

	// Source arguments are matched by suffix before the flag tests.
	if (arg.endsWith(".java") || arg.endsWith(".sqlj")) {
	  sources.addElement(new ExternalSourceFile(arg));
	  consume = 1;
	} else if (arg.equals("-classpath") && remaining >= 2) {
            setClassPathString(argv[argc + 1]);
            consume = 2;
        }
	else if (arg.equals("-classpath+") && remaining >= 2) {
	  // Appends to the current path; if none was set, the previous value is java.class.path from
	  // the constructor.
	  setClassPathString(classPathString+File.pathSeparator+argv[argc+1]);
	  consume = 2;
	} else if (arg.equals("-d") && remaining >= 2) {
            ok = setDestDir(argv[argc + 1]);
            consume = 2;
	} else if (arg.charAt(0) != '-') {
	    arg = arg.replace(File.separatorChar, '.');
	    QName   name = new QName(arg);

	    ExternalEntity source = getFinderFactory().finder(null).find(name, 0);

	    if (source != null) {
		sources.addElement(source);
		consume = 1;
	    } else {
		report(ErrorReporter.ErrorLevel, "could not find source for " + name);
	    }
    	} 

	// -1 only when -d names a missing path or a non-directory.
	return ok ? argc + consume : -1;
    }

    /**
      * clean up
      */

    public void close() {
    }

    boolean setDestDir(String destDirString) {
      // Accepts '/' on every platform and drops one trailing separator before checking the
      // directory.
      destDirString = destDirString.replace('/', File.separatorChar);
      if (destDirString.endsWith(File.separator)) {
	destDirString = destDirString.substring(0, destDirString.length() - 1);
      }
      File destDirFile = new File(destDirString);
      boolean	ok = true;
      try {
	if (!destDirFile.exists()) {
	  getReporter().report(ErrorPosition.none(), ErrorReporter.ErrorLevel,
			       destDirString + " does not exist");
	  ok = false;
	} else if (!destDirFile.isDirectory()) {
	  getReporter().report(ErrorPosition.none(), ErrorReporter.ErrorLevel,
			       destDirString + " is not a directory");
	  ok = false;
	}
      } catch ( TooManyErrorsException e ) {
      }
      // Set even when the check fails, always ending in exactly one separator.
      destDirPrefix = destDirString + File.separator;
      return ok;
    }

    /**
      * Set the class path for finding export files.
      * If arg is null, use the value in java.class.path.
      *@return true
      */

    boolean setClassPathString(String classPathString) {
        if (classPathString == null) {
            classPathString = System.getProperty("java.class.path");
        }
        this.classPathString = classPathString;
	// The cached ClassPath is cleared so the next getClassPath() rebuilds it from the new string.
	classPath = null;
	return true;
    }

    /**
      * The class path for finding export files.
      */

    ClassPath getClassPath() {
	if (classPath == null) {
	    classPath = new ClassPath(classPathString);
	}
	return classPath;
    }
}
