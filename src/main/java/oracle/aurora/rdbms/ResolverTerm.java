/*
 * One resolver entry pairing a name pattern with a schema. match decides whether a class name
 * falls under the pattern, and lookup loads matching names from that schema through DbmsJava.
 * Every constructor stores the base schema of the one given, so equality and hashing compare base
 * schemas.
 */
package oracle.aurora.rdbms;

import oracle.sql.CHAR;

/**
  * This class helps implement the Oracle extension of the resolver model
  * for searching for classes to load.
  *
  */

public final class ResolverTerm
{
  private String pattern;
  private Schema schema;

  /**
   * Rejects a null pattern or schema. The String and CHAR constructors pass their Schema.lookup
   * result here, so a null lookup surfaces as SchemaNotFoundException.
   */
  public ResolverTerm(String apattern, Schema aschema)
       throws SchemaNotFoundException, InvalidResolverPatternException
  {
    if (apattern == null)
      {
        throw new InvalidResolverPatternException();
      }
    if (aschema == null)
      {
	throw new SchemaNotFoundException();
      }
    pattern = apattern;
    schema = aschema.baseSchema();
  }

  public ResolverTerm(String apattern, CHAR aschemaname)
       throws SchemaNotFoundException, InvalidResolverPatternException
  {
    this(apattern,Schema.lookup(aschemaname));
  }

  public ResolverTerm(String apattern, String aschemaname)
       throws SchemaNotFoundException, InvalidResolverPatternException
  {
    this(apattern,Schema.lookup(aschemaname));
  }

  public String pattern()
  {
    return pattern;
  }

  public Schema schema()
  {
    return schema;
  }

  public String schemaName()
  {
    return schema.toString();
  }

  public String toString()
  {
    return "ResolverTerm(" + pattern + " " + schema
                           + ")";
  }

  public int hashCode()
  {
    return pattern.hashCode() ^ schema.hashCode();
  }

  public boolean equals(Object thing)
  {
    return (thing instanceof ResolverTerm) &&
	   (pattern.equals(((ResolverTerm)thing).pattern())) &&
	   (schema.equals(((ResolverTerm)thing).schema()));
  }

  /**
   * Throws both for a non-matching name and for a name the schema cannot supply.
   */
  public Class lookup(String classname) throws ClassNotFoundException
  {
    Class theClass = null;
    if (match(classname))
      {
        theClass = DbmsJava.classForNameAndSchema(classname, schema);
      }
    if (theClass == null)
      {
	throw new ClassNotFoundException(classname + " not found in " + schema);
      }
    return theClass;
  }

  /**
   * A trailing '*' turns the rest into a prefix: "com.foo.*" matches "com.foo.Bar", and "*" alone
   * matches everything. Without it the name must be equal, and a '*' elsewhere is compared
   * literally.
   */
  public boolean match(String classname)
  {
    if (pattern.endsWith("*"))
      {
        // matches only when the preceding substring matches
        if (pattern.length() == 1)  // must be just (* schema)
          {
            return true;
          }
        // truncate trailing asterisk
	String checkPattern = pattern.substring(0,pattern.length()-1);
	return classname.startsWith(checkPattern);
      }
    // matches only when the entire string is identical
    return classname.equals(pattern);
  }
}
