/*
 * Forwards every CompilerInterface call unchanged to a wrapped interface, so a subclass can
 * override single methods and leave the rest to it.
 */
package oracle.aurora.compiler;

import java.io.FileNotFoundException;
import java.io.Writer;
import java.util.Vector;

public class FwdInterface implements CompilerInterface {
    
    protected CompilerInterface farInterface;

    public FwdInterface( CompilerInterface farInterface )
    {
        this.farInterface = farInterface;
    }

    /**
     * Returns the wrapped interface itself, letting callers reach past this forwarding layer.
     */
    public CompilerInterface getFar( )
    {
	return this.farInterface;
    }

    public Writer getLog()
    {
        return farInterface.getLog();
    }


    public FinderFactory getFinderFactory() {
	return farInterface.getFinderFactory();
    }

    public ErrorReporter getReporter() {
	return farInterface.getReporter();
    }


    public Destination getDestination(ExternalEntity source, QName name, int kind)
	throws FileNotFoundException
    {
	return farInterface.getDestination( source, name, kind );
    }

    public int interpretArg(String argv[], int argc, Vector sources)
    {
	return farInterface.interpretArg(argv, argc, sources);
    }

    public void close()
    {
	farInterface.close();
    }


}
