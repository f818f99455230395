package oracle.aurora.server.tools.loadjava;

/**
 * Options of the generation of missing classes (-genmissing, -genmissingjar,
 * which LoadJavaOptions also holds). Only what LoadJavaState calls so far;
 * the generation itself comes with the -genmissing work.
 */
public class GenMissingOptions extends Options
{
  public GenMissingOptions( Options defaultOpt )
  {
    super( null, null, null, null, defaultOpt );
  }
  public GenMissingOptions() { this( null ); }
}
