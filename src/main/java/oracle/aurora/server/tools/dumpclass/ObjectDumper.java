/*
 * Copies the stored bytes of a database object to an output stream. The constructor picks the
 * named schema, or the current schema when none is given. It then looks up the object's handle and
 * opens its input stream. dump afterwards copies that stream to the output.
 */
package oracle.aurora.server.tools.dumpclass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.util.StreamUtils;

public class ObjectDumper 
{
    Handle hndl;
    String name;
    OutputStream output;
    InputStream input;
    Schema schema = null;

    ObjectDumper(String oname, String sname, OutputStream outs, int type)
	throws IOException, ClassNotFoundException
    {
	name = oname;
	output = outs;
	
	if(sname != null)
	    schema = Schema.lookup(sname);
	else
	    schema =  Schema.currentSchema();

	// A lookup that returns null becomes a ClassNotFoundException naming the object, the schema
	// and the type. The schema must already be set, because it is used in both the lookup and the
	// message.
	if((hndl = Handle.lookup(oname, schema, type, true)) == null)
	    throw new ClassNotFoundException("Dumping " + oname    +
					     " from schema " + schema.toString() +
					     " with type "  + type);
	
	// type 29 is a class; dump it without the server-side transformation
	if(type == 29)
	    input = ((ClassHandle)hndl).untransformedInputStream();
	else
	    input = hndl.inputStream();
    }

    public int dump() throws IOException
    {
	int trans=0;
	int size = input.available();
	trans = StreamUtils.copyStream(input, output, true);
	// The result is the count input.available() gave before the copy, minus the count copyStream
	// returned.
	return (size - trans);
    }
    
}
