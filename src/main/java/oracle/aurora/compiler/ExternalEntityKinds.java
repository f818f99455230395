package oracle.aurora.compiler;

/** Categories of external entities. The kinds are used as literals:
  * 0 is a source, 1 a class file, 2 a properties file, and a negative
  * kind stands for any kind.
  */
public interface ExternalEntityKinds {
}
