package oracle.aurora.server.tools.loadjava;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Vector;

import oracle.aurora.util.msg.Msg;

public class LoadJavaOptions extends Options
{
  private static Msg mkMsg = MkMsg.mkMsg;

  public LoadJavaOptions( Options defaultOpt )
  {
    super( oneList, twoList, substList, expandList, defaultOpt );
  }
  public LoadJavaOptions() { this( null );}


  String getTableSchema( )
  {
    // The table schema goes through the same quoting rules as -schema.
    return sqlLex( getString("-tableschema") );
  }


  /** unconditionally prefix name with schema */
  String tableSchemaAsPrefix( String name )
  { return JdbcOperations.schemaAsPrefix(getTableSchema())+JdbcOperations.doubleQuote( name ); }

  /** unconditionally prefix name with schema */
  String loadSchemaAsPrefix( String name )
  { return schemaAsPrefix(getLoadSchema())+JdbcOperations.doubleQuote(name); }

  /** return the prefix to access objects in schema */
  String schemaAsPrefix( String schema )
  { return JdbcOperations.schemaAsPrefix(schema); }

  /** return the lobtable name */
  String lobTable( String schema )
  { return JdbcOperations.lobTable(schema); }
  

  /** return part of sql statement: resolve or not */
  String andresolveClause( )
  {
    String clause = " ";
    // The leading and trailing spaces let the clause be joined into SQL without extra separators.
    if( getBoolean("-andresolve") ) clause = " and resolve ";
    return clause;
  }
  /** return part of sql statement: "" or the schema clause */
  String schemaClause( )
  {
    String s = getLoadSchema( );
    String result = "";
    if( s!=null )
    {
      // A schema name is quoted only when it mixes upper and lower case; all-upper or all-lower
      // names are left unquoted.
      boolean hasUppercase = !s.equals(s.toLowerCase());
      boolean hasLowercase = !s.equals(s.toUpperCase());
      //now if there are upper and lower case letters, then the
      //schema is quoted.
      if(hasUppercase && hasLowercase) s = '"'+s+'"';
      result = " schema "+s;
    }
    return result;
  }
  /** return part of sql statement: "" or the definer clause */
  String definerClause( )
  {
    // Enable the definer's rights feature if -definer option is specified. 
    String clause = " ";
    if( getBoolean("-definer") ) clause = " authid definer ";
    return clause;
  }  
  /** return part of sql statement: "" or the resolver clause */
  String resolverClause( )
  {
    // Add the resolver clause if -resolver option is specified. 
    String clause = " ";
    String option = getString( "-resolver");
    if(option!=null)
      clause = " resolver "+option;
    return clause;
  }
  /** return the file encoding to use */
  String getEncoding( ) 
  {
    String encoding  = getString("-encoding");
    // Without -encoding, the JVM default file encoding is used.
    if(encoding == null) encoding = System.getProperty( "file.encoding" );
    return encoding;
  }

  boolean getDefiners( )
  {
    return getBoolean( "-definer" );
    }

  String getResolver( )
  {
    return getString( "-resolver" );
  }

  boolean getGenMissing( ) 
  {
    // Naming a -genmissingjar turns on -genmissing as well.
    return getBoolean( "-genmissing" )
           || getString( "-genmissingjar" ) != null;
  }



  /**
   * handle SQL strings which are quoted.  This routine still makes
   * a distinction between a non-keyword which looks like a quoted
   * keyword and a non-keyword on which the user used quotes.
   */
  String sqlLex( String lexeme )
  {
    // A quoted name keeps its case with the quotes removed; an unquoted name is upper-cased, so
    // scott becomes SCOTT and "scott" becomes scott.
    if(lexeme!=null && lexeme.startsWith("\""))
      {

	//quoted string
	lexeme = lexeme.substring(1);
	// A missing closing quote is tolerated; only the opening quote is removed.
	if(lexeme.endsWith("\"")) lexeme = lexeme.substring( 0, lexeme.length( ) - 1 );
      }
    else if(lexeme!=null)
      {
	//a word
	lexeme = lexeme.toUpperCase( );
      }
    return lexeme;
  }
  String getLoadSchema( )
  {
    return sqlLex(getString("-schema"));
  }
  
  String getGrantees( ) 
  {
    return getString("-grant");
  }

  boolean getForce( ) 
  {
    return getBoolean("-force");
  }
  
  boolean getResolveOnly( ) 
  {
    return getBoolean("-resolveonly");
  }

  boolean getAndResolve( ) 
  {
    return getBoolean("-andresolve");
  }
  
  boolean getCreateSynonym( ) 
  {
    return getBoolean("-synonym");
  }


  String[] getGrantNamesAsStrings( LoadJavaLog log )
  {
    // The parsed grantee list is computed once and cached; later changes to -grant are not seen.
    if(grantNamesAsStrings==null) 
      grantNamesAsStrings = granteesToArray( getGrantees( ), log );
    return grantNamesAsStrings;
  }

  /** parse a set of grant strings into an array of names.
      Names are separated by spaces, tabs or commas.  Unquoted names
      are upper cased; quoted names are kept as written.
      Qualified names such as schema.proc are not split into their
      schema and object names.
	*/
  String[] granteesToArray( String grantees, LoadJavaLog log ) 
  {
    String[] result = null;
    if (grantees!=null)
      try
      {
	Reader r = new StringReader(grantees);
	Vector vNames = new Vector();
	StreamTokenizer tokenizer = new StreamTokenizer( r );
	tokenizer.resetSyntax( );
	// Every character starts as a word character, so only the separators and quotes set below
	// break tokens.
	tokenizer.wordChars( 0, Integer.MAX_VALUE );//all characters are word characters
	tokenizer.whitespaceChars(' ',' ');
	tokenizer.whitespaceChars('\t','\t');
	tokenizer.whitespaceChars(',',',');

	// Quoted tokens come back with type '"' and are not upper-cased, so "Scott" stays Scott while
	// scott becomes SCOTT.
	tokenizer.quoteChar( '"' );
	tokenizer.eolIsSignificant(false);

  	for( int type = tokenizer.nextToken(); type != tokenizer.TT_EOF; type = tokenizer.nextToken() )
	{
	  String u = tokenizer.sval;
	  //if the string is quoted we should NOT uper case it.
	  if(type==tokenizer.TT_WORD) u = u.toUpperCase();
	  // A grant string of only separators yields an empty array.
	  if(u!=null)  vNames.add(u);
	}
	result = new String[vNames.size()];
	vNames.copyInto( result );
      }

    catch( IOException ex )
    {
      log.err( ex, mkMsg.m( "parsing grant argument: {0}", getGrantees( )) );
      // On a read failure the error is logged and no grantees are returned instead of failing the
      // load.
      result = new String[0];
    }
    else
    {
      result = new String[0];
    }
    return result;
  }
  
  private String[] grantNamesAsStrings;


  /**
   * Options that take no value; the null entry ends the list.
   */
  private final static String[] oneList = {
      "-help", 
      "-resolve", //resolve after loading.
      "-definer", //cause methods to have definer's rights privileges.

      "-debug",//print stack traces on errors
      "-andresolve", 
      "-force",
      "-synonym",
      "-order",
      "-nousage",
      "-noverify",
      "-nowarn",
      "-recursivejars",
      "-dresolver", // Database class resolver - fully qualified name
      "-oracleresolver", //oracle class resolver
      "-noserverside",
      "-unresolvedok", //generate a warning instead of an error
      "-jarasresource", //load as resource.  Jar is just blob.
      "-resolveonly",
      "-compat817", //compatibility mode for some minor attributes of loadjava.
      "-genmissing", //generate missing classes.
      "-noaction",//do not execute sql.
      "-stoponerror",//stop on the first error -- used for testing.
      "-cleargrants",//cause pre-existing grants on classes to be revoked.
      "-casesensitivepub",//if this flag is set then names from -publish and -pubmain are interpreted verbatim. otherwise they become upper case.
      "-install",
      "-jarsasdbobjects", //if set and the -resolve then the jars are uploaded as dbobjects.
      "-prependjarnames", //if set, then jar files names are prepended to the names of the classes they contain
      "-nativecompile", //if set, the classes will be natively compiled into shared library
      "-sharing", //if set, the client's session state will be shared
      null };
    
  /**
   * Options followed by one value argument; the null entry ends the list.
   */
  private final static String[] twoList={
      "-btl",// bytes to load -- used for debugging.
      "-localpathprefix", //a path to the local machine files
      "-resolver", //a resolver for the loaded classes.
      "-grant", //name of users to grant.
      "-encoding", //the name of an Encoding
      "-edition", //the application edition into which to load objects
      "-schema",//explicit schema for classes and resources to be loaded into.
      "-tableschema",//the schema to use for the objectTable instead of classSchema
      "-genmissingjar", //the name of a jar (.zip or .jar) into which to write all generated missing classes
      "-optionfile",//the name of an option file
      "-optiontable",//the tablename for fetching options (see above)
      "-publish",//the name of a publish_spec
      "-pubmain",//the name of a publish_spec which indicates the Main of the package
      "-dirprefix",
      "-proxy",
      null };

    /**
     * Short form and full option name in pairs; null ends the list.
     */
    private final static String[] substList={
      "-h", "-help",
      "-r", "-resolve",
      "-a", "-andresolve",
      "-f", "-force",
      "-s", "-synonym",
      "-g", "-grant",
      "-e", "-encoding",
      "-R", "-resolver",
      "-d", "-definer",
      null };

  /**
   * Triples of negating option, option it affects, and the value it sets; null clears an earlier
   * value and FALSE turns off an earlier flag.
   */
  private final static  Object[] expandList= { 
    "-nodefiner","-definer",Boolean.FALSE, //override earlier
    "-noschema","-schema",null, //omit earlier
    "-nogrant","-grant",null, //omit earlier
    "-nocleargrants","-cleargrants",Boolean.FALSE,
    "-nosynonym","-synonym",Boolean.FALSE,
    "-action","-noaction",Boolean.FALSE,
    "-nocasesensitivepub","-casesensitivepub",Boolean.FALSE,
    "-norecursivejars","-recursivejars",Boolean.FALSE,
    //add things here if arg that looks like another arg
    null };

    static String usageMessage( )
    {
	return  "Usage: " + "loadjava"+ " [-definer] [-encoding encoding] [-force] [-genmissing] [-genmissingjar jar] [-grant grants] [-help] [-nousage] [-noverify] [-oci8] [-order] [-resolve] [-nativecompile] [-resolver resolver] [-schema schema] [-synonym] [-thin] [-tableschema schema] [-user user/password@database] [-verbose] [-edition edition] classes..jars..resources..properties...  ";
    }

    static String helpMessage( )
    { 
      // The key selects a translated help text; the literal is used when no translation is found.
      return mkMsg.k("loadjava.help", "load classes, jars, resources or properties files into Oracle.\nUsage: loadjava [options] classes..jars..resources..properties...\nOptions:\n  -d, -definer             gives the methods of the class definer's rights\n  -encoding <encoding>     the encoding to be used to read .java files \n  -f, -force               force loading of all classes.  Normally classes\n                           identical to classes already loaded are not\n                           reloaded.\n  -g, -grant <grants>      grant execute permission on all loaded classes\n                           and resources to the users and roles\n                           listed in the comma separated list <grants>.\n  -genmissing              if the classes and jars refer to classes that\n                           are not present, generate dummy versions of \n                           the missing classes.\n  -genmissingjar <jar>     In addition to the actions of -genmissing \n                           create a jar containing the generated classes.\n  -h, -help                print out this message.\n  -nousage                 do print a usage message if there are no file\n                           arguments\n  -noverify                do not verify bytecodes. \n  -o, -oci8                use JDBC OCI8.  The database must be an entry\n                           from TNSNAMES.ORA file or a Net8 Name-Value list.\n  -order                   resolve classes in \"bottom up\" order \n  -r, -resolve             resolve all the classes after loading them.  \n  -nativecompile           natively compile methods in classes after loading \n                           and resolving them.  This option forces loaded \n                           classes to be resolved. \n  -resolver <resolver>     use <resolver> as the resolver for the loaded\n                           classes.  As resolvers contain special characters\n                           they should be quoted on the command line.\n  -schema <schema>         loads into <schema> rather than schema of user\n                           schema being loaded into.\n  -s, -synonym             create public synonyms for the loaded classes.\n                           You must have CREATE PUBLIC SYNONYM privilege.\n  -tableschema <schema>    Use <schema> to hold all tables used by loadjava\n                           instead of putting the tables in the schema \n                           where classes are being loaded.\n  -t, -thin                use JDBC THIN.  The database must be of the form\n                           <host>:<port>:<sid> or a Net8 Name-Value list.\n  -user user/password@database   account and database where to load the\n                            classes and resources.\n  -v, -verbose             print some information as it loads the files.\n                           recommended to find missing classes early.\n  -proxy host:port         Host is the proxy host name or internet address.\n                           Port is the proxy port number.\n  -edition <edition name>  The application edition into which to load objects\n"
	);

    }
}
