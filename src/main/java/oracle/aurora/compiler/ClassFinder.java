package oracle.aurora.compiler;

/** Class finders find stuff defined outside the current compiler instance.
  * A finder is constructed using a reference to a ExternalEntity which
  * identifies the location from which the finder will resolve names and
  * find classes. The implementing finder will use the name of this entity,
  * if needed, to optimize lookups of simple names as well as fully qualified
  * names e.g. by making implicit use of package names repesented by the 
  * containing entity.
  */
public interface ClassFinder {
    /** Find a class, given a symbolic ref.
     * @param name The QName to find. This finds the first referent with the name. 
     * Consider also the {@link find(QName,int) find} overload.
     * @return the ExternalEntity found for the symbolic ref, or null
     */
    ExternalEntity find(QName name);

    /** Find a class, given a symbolic ref and a kind. 
     * (Finds the first referent with the name and kind given).
     * @param name The QName to find. 
     * @param kind One of the ExternalEntity kinds.
     * @return the ExternalEntity found for the symbolic ref, or null
     */
    ExternalEntity find(QName name, int kind);

    /** Test for the existence of a named package.
      * @param name The package name to search for.
      * @return true if and only if the package exists.
      */
    boolean packageExists(String name) throws DontKnowException;

    /** Test whether a given (previously found) ExternalEntity can be the source
      * of a named class.
      * @param previouslyFound A class ExternalEntity previously found from this finder.
      * @param name A name to search for to determine whether the entity can be said to
      * be the source.
      * @return true if and only if the previously found class could be an implementation
      * of the stated class.
      */
    boolean isPotentialSource(ExternalEntity previouslyFound, QName name)
	throws DontKnowException;

    /** Find a set of classes given a simple name for a package.
      * @param name The name of the package (a simple name).
      * @param kind The kind of general classes required.
      * @return An array of class paths, or null if no match. These paths
      * are suitable as arguments to the {@link find(QName) find(QName)}
      * overload for finding a class from a name.
      */
    String[] getAllClasses(String name, int kind) throws DontKnowException;
    
    /** Find a set of packages given a stem name.
      * @param name The name of the package stem to find.
      * @return An array of package names, or null if no match. These paths
      * are suitable as names for the find method for finding a package
      * of classes.
      */
    String[] getAllPackages(String name) throws DontKnowException;

    /** Close the finder. */
    void close();

    /** Generate a hash code.
      * Finders must be able to maintain their identity in cache tables.
      * So they must implement a hash method.
      * Default is that Object equality holds for hash equality.
      * @return A hash code for the entity.
	*/
    public int hashCode();

    /** Equality for the finder.
      * Finders must be able to maintain their identity in cache tables.
      *
      * Default is that equality is identical to Object equality. 
      * @param rhs The object to compare with.
      * @return true if and only if the finder is equal to the argument.
      */
    public boolean equals(Object rhs);
};
