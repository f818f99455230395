package oracle.aurora.rdbms;

/**
  * The ResolverWalker class helps implement the Oracle extension of the
  * resolver model for searching for classes to load.
  *
  */
public class ResolverWalker
{
  private Resolver resolver;
  private int index;
  private String target;
  private String jarNamePrefix;

  public ResolverWalker(Resolver resolver)
  {
    this.resolver = resolver;
  }

  public ResolverWalker(Resolver resolver, String target)
  {
    this.resolver = resolver;
    reset(target);
  }

  public void reset(String target)
  {
    this.target = target;
    index = 0;
  }

  /**
    * The jar name prefix for the last term returned by next().
    * It includes the trailing "///".
    */
  public String jarPrefix()
  {
    return jarNamePrefix;
  }

  /**
   * Returns the schema of the next matching term after the previous match, or null when none
   * remain. Once exhausted, the walker stays done until reset.
   */
  public Schema next()
  {
    if (target == null)
      {
	return null;
      }
    while (index < resolver.length())
      {
	ResolverTerm term = resolver.term(index++);
        String pattern = term.pattern();
        jarNamePrefix = null;
        if (pattern.startsWith("///"))
        {
          int jarEndPos = pattern.lastIndexOf("///");
          // When the only "///" is the leading one, jarEndPos is 0, and the pattern is matched
          // with the "///" still in place.
          if (jarEndPos > 3)
          {
            jarEndPos += 3;
            jarNamePrefix = pattern.substring(3, jarEndPos);
            pattern = pattern.substring(jarEndPos);
          }
        }
	// If the wildcard test fails, control falls through to the exact test, which then fails too
	// unless the target itself ends in that literal text.
	if (pattern.endsWith("*"))
	  {
            // matches only when the preceding substring matches
            if (pattern.length() == 1)  // must be just (* schema)
              {
                return term.schema();
              }
            // truncate trailing asterisk
	    if (target.startsWith(pattern.substring(0,pattern.length()-1)))
	      {
	        return term.schema();
	      }
	  }
	// matches only when the entire string is identical
	if (target.equals(pattern))
	  {
	    return term.schema();
	  }
      }
    target = null;
    return null;
  }
}
