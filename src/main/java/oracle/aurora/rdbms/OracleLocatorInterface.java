/*
 * Compiler locator interface that routes compiler messages and errors through an
 * OracleCompilerErrorOutput and ties compiled outputs to their sources. The constructor wires an
 * OracleClassLocator whose output goes to a UTF-8 writer over the error output. getDestination
 * interns each Oracle destination location and records its source. close finishes the error output
 * with the flag last set by setOk.
 */
package oracle.aurora.rdbms;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import oracle.aurora.compiler.Destination;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

import sun.tools.java.ClassLocation;
import sun.tools.java.ClassLocationDestination;
import sun.tools.java.ExternalLocation;
import sun.tools.java.LocatorInterface;
import sun.tools.java.OracleClassLocation;
import sun.tools.java.OracleClassLocator;
import sun.tools.java.Output;
import sun.tools.javac.OracleCompilerErrorOutput;

class OracleLocatorInterface extends LocatorInterface
{
  OracleLocatorInterface()
  {
    errorOutput = new OracleCompilerErrorOutput();
    Writer w;
    try {
      // An encoding failure, which is an IOException, falls back to the platform default charset.
      w = new OutputStreamWriter(errorOutput, "UTF8");
    } catch (IOException ex) {
      w = new OutputStreamWriter(errorOutput);
    }
    // Auto-flush on println keeps messages from waiting in the buffer.
    writer = new PrintWriter(w, true);
    Output output = new Output() {
	public void output(String msg) {
	  OracleLocatorInterface.this.writer.println(msg);
	}
      };
    locator = new OracleClassLocator(output);
    setLocator(locator);
    setOut(writer);
  }

  public void setOk(boolean ok) {
    this.ok = ok;
  }

  boolean closed = false;
  public void close()
  {
    // Repeated close calls do nothing, so terminate runs at most once.
    if (!closed) {
      super.close();
      errorOutput.terminate(ok);
    }
    closed = true;
  }

  private OracleClassLocation toOracleLocation(ExternalEntity e) {
    ClassLocation location = LocatorInterface.toLocation(e);
    if ((Object)location instanceof OracleClassLocation) {
      return (OracleClassLocation)(Object)location;
    }
    return null;
  }

  public Destination getDestination(ExternalEntity source, QName what, int kind)
    throws FileNotFoundException
  {
    OracleClassLocation sourceLocation = toOracleLocation(source);
    Destination d = super.getDestination(source, what, kind);
    if (d instanceof ClassLocationDestination) {
      ClassLocation destLocation =
	((ClassLocationDestination)d).getLocation();
      if ((Object)destLocation instanceof OracleClassLocation) {
	OracleClassLocation oracleDestLocation = (OracleClassLocation)(Object)destLocation;
	// Intern the destination location.
	oracleDestLocation.intern();		
	// The source is set even when it is null; the exception then tells the caller that the source
	// was not an OracleClassLocation.
	oracleDestLocation.setSource(sourceLocation);
	if (sourceLocation==null)
	  throw new FileNotFoundException(source + "is not an OracleClassLocation");
      }
    }
    return d;
  }

  public ExternalEntity getTopLevelSource(String name) {
    ClassLocation location = locator.makeSourceClassLocation(name);
    ExternalEntity entity =
      new ExternalLocation(location, 0, new QName(name));
    return entity;
  }

  /**
   * Stays true unless setOk(false) is called; close passes it to terminate.
   */
  boolean ok = true;
  OracleCompilerErrorOutput errorOutput;
  PrintWriter writer;
  OracleClassLocator locator;
}
