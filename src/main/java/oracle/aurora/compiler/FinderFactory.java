package oracle.aurora.compiler;

/** Factory for ClassFinders.
  * A finder is made relative to the entity whose names it resolves.
  */
public interface FinderFactory {
    /** A finder for names used in source.
      * @param source The referring entity, or null for the global view.
      */
    ClassFinder finder(ExternalEntity source);

    /** Close the factory and the finders it made. */
    void close();
}
