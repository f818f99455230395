package oracle.aurora.compiler;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Vector;

/** Interface between the compiler and its caller.
  * It encapsulates all the intelligence specific to the environment in which
  * the compiler will be used. It may be used to obtain services such as the
  * finding of classes.
  *
  * This implementation provides simple defaults for the facilities
  * the compiler requires of an interface.
  */
public class CompilerInterfaceBase implements CompilerInterface {
    PrintWriter log;
    
    /** Default constructor. */
    public CompilerInterfaceBase() {
	// default is to put log to System.out.
	this(System.out);
    }
    /** Constructor. Creates an interface using the given stream. 
      * @param stream The stream to use for log output.
      * It does NOT close the stream upon closure of the interface.
      */
    public CompilerInterfaceBase(OutputStream stream) {
	// A null stream falls back to System.out. The writer does not autoflush, so output stays
	// buffered until flushed.
	log = new PrintWriter(new OutputStreamWriter(stream != null ? stream : System.out));
    }
    /** Return the writer to the log. Must be kept open
      * for the life of the CompilerInterfaceBase instance. 
      * Default is to use System.out.
      * @return Useful interface to the log
      */
    public Writer getLog() {
	return log;
    }

    /** Return a factory for producing finders. 
      * Default is a finder which finds nothing.
      * @return A factory for ClassFinders.
      */
    public FinderFactory getFinderFactory() {
	// A factory that just creates class finders which never find anything.
	return new FinderFactory() {
		public ClassFinder finder(ExternalEntity source) {
			// A finder that just doesn't find anything.
			return new ClassFinderBase() {
				public ExternalEntity find(QName name) {
					return null;
				}
				public ExternalEntity find(QName name, int kind) {
					return null;
				}
			};
		}
		public void close() 
		{}
	};
    }

    ErrorReporter errorReporter;
    /** Return an error reporter.
     */
    public ErrorReporter getReporter() {
	// Created lazily on first use and then reused, so every call returns the same reporter and any
	// counts it keeps.
	if (errorReporter == null)
	    errorReporter = new SimpleErrorReporter(getLog());
	return errorReporter;
    }
    /** Return an output stream for recording compilation results.
      * The destination is identified by a QName and an output kind.
      * Default is not implemented.
      * @param source The ExternalEntity from which the name was derived.
      * @param name The QName resolved for the destination.
      * @param kind The kind of output destination.
      * @return A Destination to which data about the compilation result
      * will be written.
      */
     public Destination getDestination(ExternalEntity source, QName name, int kind)
     	throws FileNotFoundException
     {
	// Throws by default, so a subclass that produces output must override this.
	throw new FileNotFoundException("DbmsCompilerInterface.getDestination not implemented");
     }
    
    /** Interpret an argument. Default interprets nothing.
     *
     * @param argv argument arrays.
     * @param argc index of arguments.
     * @param sources List of names be populated with arguments that specify sources.
     *
     * @return The next index of arguments.
     */
    public int interpretArg(String[] argv, int argc, java.util.Vector sources) {
	// Returning argc unchanged tells the caller that no argument was consumed.
	return argc;
    }

    /** Close the interface. Default does nothing.
      */
    public void close() {
    }
};
