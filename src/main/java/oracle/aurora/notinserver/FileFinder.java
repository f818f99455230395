package oracle.aurora.notinserver;

import java.io.File;

import oracle.aurora.compiler.ClassFinder;
import oracle.aurora.compiler.DontKnowException;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.FinderFactory;
import oracle.aurora.compiler.QName;

import sun.tools.java.ClassFile;
import sun.tools.java.ClassPath;

/**
  * Finder for source and class files along a ClassPath. When both
  * exist, the more recently modified one is used.
  */

class FileFinder 
    implements FinderFactory, ClassFinder
{
    ClassPath classPath;

    FileFinder(ClassPath classPath) {
	this.classPath = classPath;
    }

    public ClassFinder finder(ExternalEntity source) {
      /* NO-OP -- Client enforces correct package */
	return this;
    }

    /// ClassFinder --------------------------------------------------------

    public ExternalEntity find(QName className) {
	ExternalEntity result = null;
      ClassFile source = null;
	int use;

	// Inner classes have no source file of their own, so only outermost classes are looked up as
	// kind 0.
	if (!className.isInner()) {
	  /*
	    Outermost definitions can have very different names
	    in source, VM and runtime forms. Checking them can
	    be messy; we start with outermost definitions
	    because of that. 
            Don't check for inner classes, because outer
	    java source files take precedence over names of
	    inner classes.  Since its impossible to have an 
	    outermost class disappear the source file issue 
            need only be visited once.
	    */
	    source = findClassFile(className, 0);
	}

	ClassFile object = findClassFile(className, 1);

	if (object == null) {
	    use = 0;
	} else if (source == null) {
	    use = 1;
	} else {
	    // When both exist, a tie in modification time picks the source.
	    use = source.lastModified() >= object.lastModified() ?
		0 : 1;
	}

	// When neither file is found, the result stays null.
	if (use == 0 && source != null) {
	    result = makeExternal(source, className, use);
	} else if (use == 1 && object != null) {
	    result = makeExternal(object, className, use);
	} 

	return result;
    }

    public ExternalEntity find(QName className, int kind) {
      ClassFile file = findClassFile(className, kind);
      // makeExternal returns null when the file is not found.
      return makeExternal(file, className, kind);
    }

    private ExternalEntity makeExternal(ClassFile file, QName name, int kind) {
      if(file == null) return null;
      return new ExternalClassFile(file, name, kind);
    }

  private ClassFile findClassFile(QName className, int kind) {
      return classPath.getFile(makeFileName(className, kind));
  }

  /**
   * Source uses the outermost name and class files the flat name: for p.q with A inside it, the
   * names are "p/q/A.java" and the flat name with ".class".
   */
  private String makeFileName(QName className, int kind) {
      String    packagePart;
      String    classPart;
      String	suffix;
      
      packagePart = className.getPackagePart();
      classPart   = "";
      suffix	  = "";
      if (kind == 0) {
	  suffix = ".java";
	  classPart = className.getOutermost();
      } else if (kind == 1) {
	  suffix = ".class";
	  classPart = className.getFlatName();
      }

      // The default package adds no directory prefix.
      if (!packagePart.equals("")) {
	packagePart = packagePart.replace('.', File.separatorChar)
	    + File.separatorChar;
      }
      String	fileName = packagePart + classPart + suffix;

      return fileName;
  }


  // There no such richness here
  public boolean packageExists(String packageName)
    throws DontKnowException
  {
    // The file system gives no package listing, so these queries always throw DontKnowException.
    throw( new DontKnowException("FileFinder.packageExists("+packageName+")") );
  }

  public String[] getAllClasses(String packageName, int kind) 
    throws DontKnowException
  {
    throw( new DontKnowException("FileFinder.getAllClasses("+packageName+", "+kind+")") );
  }
  
  public String[] getAllPackages(String packageName)
    throws DontKnowException
  {
    throw(new DontKnowException("FileFinder.getAllPackages("+packageName+")"));
  }    

  // FinderFactory ------------------------------------------------------------
  public void close() {
  }

    /// Public --------------------------------------------------------

    public String toString() {
	return classPath.toString();
    }

    /**
     * Every source is accepted as a candidate.
     */
    public boolean isPotentialSource(ExternalEntity source, QName className) {
	return true;
    }

}
