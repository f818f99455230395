/*
 * Forwards every ClassFinder call unchanged to a wrapped finder, so a subclass can override only
 * the lookups it wants to change, as MemoizedFinder does with find.
 */
package oracle.aurora.compiler;

public class FwdFinder implements ClassFinder {
    
    protected ClassFinder farFinder;

    public FwdFinder( ClassFinder farFinder )
    {
        this.farFinder = farFinder;
    }

    public ExternalEntity find(QName name)
    {
        return farFinder.find(name);
    }

    public ExternalEntity find(QName name, int kind)
    {
        return farFinder.find(name, kind);
    }

    public boolean isPotentialSource(ExternalEntity source, QName className)
        throws DontKnowException
    {
	return farFinder.isPotentialSource(source, className);
    }

    public boolean packageExists(String packageName)
	throws DontKnowException
    {
	return farFinder.packageExists(packageName);
    }

    public String[] getAllClasses(String packageName, int kind)
	throws DontKnowException
    {
	return farFinder.getAllClasses(packageName, kind);
    }

    public String[] getAllPackages(String packageName)
             throws DontKnowException
      {
        return farFinder.getAllPackages(packageName);
      }

    public void close()
    {
        farFinder.close();
    }

    public int hashCode()
    {
	// Using the wrapped finder's hash keeps hashCode consistent with equals, which treats a
	// wrapper as equal to the finder it wraps.
	return farFinder.hashCode();
    }

    public boolean equals(Object rhs)
    {
	if (rhs == this)
	    return true;

	if (rhs instanceof FwdFinder &&
	    farFinder.equals(((FwdFinder)rhs).farFinder))
	    return true;

	// A FwdFinder compares equal to its own wrapped finder; the reverse holds only if that
	// finder's equals says so.
	return farFinder.equals(rhs);
    }

}
