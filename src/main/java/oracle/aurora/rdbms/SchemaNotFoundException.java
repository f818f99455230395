package oracle.aurora.rdbms;

/**
 * No schema has the given name.
 */
public class SchemaNotFoundException extends Exception
{
  /**
   * Unlike its neighbours this is a checked Exception, not a KGEException.
   */
  public SchemaNotFoundException() { super(); }
  public SchemaNotFoundException(String s) { super(s); }
}
