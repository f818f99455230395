/*
 * Writes a class stored in the database to a local file through ObjectDumper, and reports failure
 * as a returned message string rather than an exception. Each overload opens the file, builds a
 * dumper with type 29 and calls dump. The two-argument form passes a null schema, so ObjectDumper
 * falls back to the current schema. A null return means the file was opened, the class was found
 * and the copy raised no IOException.
 */
package oracle.aurora.server.tools.dumpclass;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import oracle.aurora.server.tools.loadjava.DatabaseOptions;

public class ServerDump
{
    public DatabaseOptions database = new DatabaseOptions();

    String[] dumppath           = null;
    String[] classFileNames     = null;
    String[] resourceFileNames  = null;
    String[] sourceFileNames    = null;
    String[] sharedObjectNames  = null;
    
    public static String dumpClassToFile(String class_name,
					 String schema_name,
					 String output_file_name)
    {
	FileOutputStream obout;

	try 
	{
	    // The file is created or truncated before the class is looked up, so it exists even when
	    // the lookup later fails.
	    obout = new FileOutputStream(output_file_name);
	} 
	catch(FileNotFoundException fnfe)
	{
	    return (output_file_name + ": " + fnfe.getMessage());
	}
	catch(SecurityException se)
	{
	    return (output_file_name + " Security Exception: " 
		    + se.getMessage());
	}

	ObjectDumper ob;
	
	try 
	{
	    // A missing class and a stream error while opening are reported the same way, as the class
	    // name followed by the exception message.
	    ob = new ObjectDumper(class_name,
				  schema_name, 
				  obout, 
				  29);
	} 
	catch(IOException ioe)
	{
	    return (class_name + ": " + ioe.getMessage());
	}
	catch(ClassNotFoundException cnfe)
	{
	    return (class_name + ": " + cnfe.getMessage());
	}
	
	// The count that dump returns is discarded, so only an IOException here produces a message.
	try 
	{ ob.dump(); } 
	catch(IOException ioe)
	{
	    return "ObjectDumper IOException: " + ioe.getMessage();
	}  
	
	return null;
}
    
    public static String dumpClassToFile(String class_name,
					 String output_file_name)
    {
	FileOutputStream obout;

	try 
	{
	    obout = new FileOutputStream(output_file_name);
	} 
	catch(FileNotFoundException fnfe)
	{
	    return (output_file_name + ": " + fnfe.getMessage());
	}
	catch(SecurityException se)
	{
	    return (output_file_name + " Security Exception: " 
		    + se.getMessage());
	}

	ObjectDumper ob;
	
	try 
	{
	    // The null schema makes ObjectDumper use Schema.currentSchema().
	    ob = new ObjectDumper(class_name, null, obout, 29);
	} 
	catch(IOException ioe)
	{
	    return (class_name + ": " + ioe.getMessage());
	}
	catch(ClassNotFoundException cnfe)
	{
	    return (class_name + ": " + cnfe.getMessage());
	}

	try 
	{ ob.dump(); } 
	catch(IOException ioe)
	{
	    return "ObjectDumper IOException: " + ioe.getMessage();
	}  
	
	return null;
    }

    public void main(String[] args)
    {
    }


    void parseArgs(String[] args)
    {
    }
}
