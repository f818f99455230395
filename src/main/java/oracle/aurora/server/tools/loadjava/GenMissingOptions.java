package oracle.aurora.server.tools.loadjava;

/**
 * Options of the generation of missing classes: -genmissing, and
 * -genmissingjar jar, the jar the generated classes are written to.
 * LoadJavaOptions holds them too; this parser takes them from the same
 * arguments for GenMissing.
 */
public class GenMissingOptions extends Options
{
  /**
   * -genmissing stands alone and -genmissingjar takes the jar after it, as the class comment
   * describes; getJar reads that value.
   */
  private final static String[] oneList = { "-genmissing" };
  private final static String[] twoList = { "-genmissingjar" };

  public GenMissingOptions( Options defaultOpt )
  {
    super( oneList, twoList, null, null, defaultOpt );
  }
  public GenMissingOptions() { this( null ); }

  /** the jar to write the generated classes to, or null */
  String getJar( )
  {
    return getString( "-genmissingjar" );
  }
}
