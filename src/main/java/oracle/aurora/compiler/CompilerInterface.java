package oracle.aurora.compiler;

import java.io.FileNotFoundException;
import java.io.Writer;
import java.util.Vector;

/** Interface between the compiler and its caller: the compiler reaches its
  * environment (log, finders, error reporting, output) only through it.
  * @see CompilerInterfaceBase
  */
public interface CompilerInterface {
    /** The writer to the log. */
    Writer getLog();

    /** A factory for the finders that resolve names. */
    FinderFactory getFinderFactory();

    /** The reporter that receives the diagnostics. */
    ErrorReporter getReporter();

    /** The destination for a compilation result.
      * @param source The ExternalEntity from which the name was derived.
      * @param name The QName resolved for the destination.
      * @param kind The kind of output (0 source, 1 class, 2 properties).
      */
    Destination getDestination(ExternalEntity source, QName name, int kind)
	throws FileNotFoundException;

    /** Interpret the argument at argc, adding the sources it names.
      * @return The next index of arguments, argc if nothing was used, -1 on error.
      */
    int interpretArg(String[] argv, int argc, Vector sources);

    /** Close the interface. */
    void close();
}
