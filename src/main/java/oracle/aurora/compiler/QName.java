package oracle.aurora.compiler;

// Qualified names of classes, made of a package part and a class part,
// with nested classes separated by '$'.
//
public class QName {
    
    String name;
    
    
    public QName( String name )
    {
	// A null name becomes "", which has an empty package part and an empty class part.
	if (name == null)
	    name = "";
	this.name = name;
    }

    public QName( String packageName, String className )
    {
	String packagePart;
	if (packageName == null || packageName.equals("")) {
	    packagePart = "";
	}
	else  if (packageName.endsWith(".")) {
	    packagePart = packageName;
	}
	else {
	    packagePart = packageName + ".";
	}
	String classPart = className;
	if (classPart == null)
	    classPart = "";
	// Dots in the class part become '$', so ("p", "A.B") gives "p.A$B".
	classPart = classPart.replace('.', '$');
	this.name = packagePart + classPart;
    }

    /**
     * Return the package part, everything before the last dot,
     * without the dot itself.
     **/

    String pkg = null;
    public String getPackagePart()
    {
	if (pkg == null) {
	    int ix = name.lastIndexOf('.');
	    // A leading dot (index 0) counts as no package.
	    if (ix > 0) {
		pkg = name.substring(0, ix);
	    }
	    else {	// Default (0) or no package (-1)
		pkg = "";
	    }
	}
	return pkg;
    }

    /**
     * Return the class part, the flat name with dollars replaced by dots.
     **/
    String clazz = null;
    public String getClassPart()
    {
	if (clazz == null) {
	    clazz = getFlatName();
	    // Example: "p.A$B" has flat name "A$B" and class part "A.B".
	    clazz = clazz.replace('$', '.');
	}
	return clazz;
    }

    public String toString()
    {
	return name;
    }

    public String getFullName()
    {
	String p = getPackagePart();
	String c = getClassPart();
	// Empty parts are dropped so no stray dot is produced; "p.A$B" gives "p.A.B".
	if (p.equals(""))
	    return c;
	if (c.equals(""))
	    return p;
	return p + "." + c;
    }

    public String getName()
    {
	return name;
    }

    String inFile;		// internal form is file name
    public String getClassfileName()
    {
        if (inFile == null) {
            // "p.A$B" becomes "p/A$B"; nested markers are kept.
            inFile = name.replace('.', '/');
        }
        return inFile;
    }

    String flat = null;

    // This name, with everything up through the last dot deleted.
    public String getFlatName()
    {
	if (flat == null) {
	    int ix = name.lastIndexOf('.');
	    if (ix > 0) {
		flat = name.substring(ix+1);
	    }
	    else {	// Default (0) or no package (-1)
		flat = name;
	    }
	}
	return flat;
    }

    // Return something close to the outermost class in the flat name.
    // It may be wrong for bizarre, illegal, but accepted top level class
    // creations such as p.I$A$B
    String className = null;
    public String getOutermost()
    {
	if (className == null) {
	    className = getClassPart();
	    int x = className.indexOf('.');
	    if (x >= 0) {
		className = className.substring(0, x);
	    }
	}
	return className;
    }

    public boolean isInner()
    {
	return getClassPart().indexOf('.') >= 0;
    }

    public int hashCode() {
	return name.hashCode();
    }

    public boolean equals(Object other) {
	return other instanceof QName && name.equals(((QName)other).name);
    }

    public static QName noName()
    {
	return new QName("<<noName>>");
    }

}
