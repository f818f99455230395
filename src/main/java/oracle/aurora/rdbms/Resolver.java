package oracle.aurora.rdbms;

import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sql.CHAR;

/**
  * The Resolver class provides a mapping from a name (given by a
  * program) to a target (specified by a resolver pattern).
  *
  */

public class Resolver
{
  /**
   * Created on first request; there is no synchronization.
   */
  private static DefaultResolver defaultResolver = null;

  protected ResolverTerm[] terms;
  /*
   * instance methods
   */
  public Resolver(ResolverTerm terms[])
  {
    this.terms = terms;
  }

  
  /**
   *
   * Create a Resolver object from a String of the form
   *
   * <code>{ (pattern schema-name) }* </code>
   * pattern is a java identifier, with the (potential) addition of
   * "." and "*"; the terminal "*" of a pattern string is to be
   * interpreted as a wildcard.  Only one occurrence of the wildcard is
   * allowed per pattern; an occurrence elsewhere than at the end
   * of the string is quietly ignored and considered to be a regular
   * character.
   * <p>
   * schema-name is the string form of a valid Oracle schema name.
   * <p>
   * Multiple (pattern, schema-name) pairs may be specified; they are to
   * be enclosed in a paired of parentheses and separated by a blank.
   */

  public Resolver(String aresolver)
         throws InvalidResolverPatternException, SchemaNotFoundException
  {
      String nextterm;
      Vector schemalist = new Vector();
      Vector patternlist = new Vector();
      Schema schema;
      // The input is split on "(" and any ")" is turned into a space, so each chunk must hold
      // exactly a pattern and a schema name. For example "(a.* SCOTT)(* PUBLIC)" gives two terms.
      StringTokenizer theterms = new StringTokenizer(aresolver, "(");
      
      while (theterms.hasMoreTokens())
        {
          nextterm = theterms.nextToken();
          // strip off ')' characters
          nextterm = nextterm.replace(')',' ');
          StringTokenizer aterm = new StringTokenizer(nextterm, " ");
          if (aterm.countTokens() != 2)
            {
              throw new InvalidResolverPatternException("Invalid resolver pattern: (" + nextterm + ")");
            }
          patternlist.addElement(aterm.nextToken());
      
          String schemaname = aterm.nextToken();
          // strip quoted string or change to uppercase
          if (schemaname.indexOf('"') == -1)
            {
              // Unquoted names are uppercased only once a system class loader exists; before then
              // they are used exactly as written.
              if (OracleClassLoader.getSystemClassLoader() != null)
                 schemaname = schemaname.toUpperCase();
            }
	  else
            {
              // Quotes are removed and the case is kept, so "\"Mixed\"" looks up the schema named
              // Mixed.
              schemaname = schemaname.replace('"', ' ');
              schemaname = schemaname.trim();
            }
             
          schema = Schema.lookup(schemaname);
          if (schema == null)
            {
              throw new SchemaNotFoundException(schemaname);
            }
          schemalist.addElement(schema);
        }
        String[] patterns = new String[patternlist.size()];
        patternlist.copyInto(patterns);
        Schema[] schemas = new Schema[schemalist.size()];
        schemalist.copyInto(schemas);

        init(patterns,schemas);
  }

  Resolver()
  {
  }

  private void init(String patterns[], Schema schemas[])
               throws SchemaNotFoundException, InvalidResolverPatternException
  {
    // A count mismatch is reported as a bad pattern when there are too few patterns, and as a
    // missing schema when there are too many. A null schema from a failed lookup is rejected later
    // by ResolverTerm.
    if (patterns.length < schemas.length)
      {
	throw new InvalidResolverPatternException();
      }
    if (patterns.length > schemas.length)
      {
	throw new SchemaNotFoundException();
      }
    terms = new ResolverTerm[patterns.length];

    for (int i = 0; i < patterns.length; i++)
      {
	terms[i] = new ResolverTerm(patterns[i],schemas[i]);
      }
  }

  public Resolver(String patterns[], Schema schemas[])
  	 throws SchemaNotFoundException, InvalidResolverPatternException
  {
    init(patterns,schemas);
  }

  public Resolver(String patterns[], CHAR[] schemaNames)
  	 throws SchemaNotFoundException, InvalidResolverPatternException
  {
    Schema schemas[] = new Schema[schemaNames.length];
    for (int i = 0; i < schemas.length; i++)
      schemas[i] = Schema.lookup(schemaNames[i]);
    init(patterns,schemas);
  }

  public Resolver(String patterns[], String[] schemaNames)
  	 throws SchemaNotFoundException, InvalidResolverPatternException
  {
    Schema schemas[] = new Schema[schemaNames.length];
    for (int i = 0; i < schemas.length; i++)
      schemas[i] = Schema.lookup(schemaNames[i]);
    init(patterns,schemas);
  }

  public static Resolver defaultResolver()
  {
    if (defaultResolver == null)
      defaultResolver = new DefaultResolver();
    return defaultResolver;
  }

  public int length()
  {
    return terms.length;
  }

  public ResolverTerm term(int i)
  {
    return terms[i];
  }

  String[] patterns()
  {
    String result[] = new String[terms.length];

    for (int i = 0; i < terms.length; i++)
      {
	result[i] = terms[i].pattern();
      }
    return result;
  }

  int[] ownerNumbers()
  {
    int result[] = new int[terms.length];

    for (int i = 0; i < terms.length; i++)
      {
	result[i] = terms[i].schema().ownerNumber();
      }
    return result;
  }

  public String toString()
  {
    String result = "Resolver(";
    for (int i = 0; i < terms.length; i++)
      {
	result = result + "("
                        + terms[i].pattern() + " " + terms[i].schema()
                        + ")";
      }
    return result + ")";
  }

  public int hashCode()
  {
    int result = 0;
    for (int i = 0; i < this.terms.length; i++)
      {
	// XOR ignores term order, so reordered resolvers hash alike, while equals compares the terms
	// in order.
	result ^= terms[i].hashCode();
      }
    return result;
  }

  public boolean equals(Object thing)
  {
    boolean result = false;
    if ((thing instanceof Resolver))
      {
	Resolver other = (Resolver) thing;
	if (other.length() == this.length())
          {
	    result = true;
	    for (int i = 0; i < this.terms.length; i++)
	      {
		if (!terms[i].equals(other.term(i)))
		  {
		    result = false;
                    break;
		  }
	      }
          }
      }
    return result;
  }

  /**
   * This changes this resolver in place. If it is the shared default resolver, every user of it
   * sees the change.
   */
  public Resolver concatenate(Resolver newresolver)
  {
    ResolverTerm tmpterms[] 
        = new ResolverTerm[terms.length + newresolver.terms.length];
    System.arraycopy(terms, 0, tmpterms, 0, terms.length);
    System.arraycopy(newresolver.terms, 0, tmpterms, 
                     terms.length, newresolver.terms.length);
    this.terms = tmpterms;
    return this;
  }

  static Resolver defaultCreateHandleResolver(Schema schema)
  {
    String jarname = DbmsJava.jarNameToPrepend();

    ResolverTerm terms[] = 
        new ResolverTerm[((jarname == null) ? 2 : 3)];
    try
    {
      int idx = 0;
      if (jarname != null)
      {
        terms[idx++] = new ResolverTerm(
          "///" + jarname + "///" + "*", schema);
      }
      terms[idx++] = new ResolverTerm("*", schema);
      terms[idx]   = new ResolverTerm("*", Schema.publicSchema);
    }
    catch (InvalidResolverPatternException e) {}
    catch (SchemaNotFoundException e) {}

    return new Resolver(terms);
  }
}
