/*
 * Command-line tool that parses each message file named in the arguments, merges their
 * key-to-message maps, and passes the merged map to a generator. The generator writes to standard
 * output or to the file given by -outfile. main calls parseArgs before run, because run reads the
 * file list and options that parseArgs fills in. Files that cannot be opened or parsed are
 * reported on standard error and skipped, and the other files still contribute.
 */
package oracle.aurora.genmsg;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import oracle.aurora.util.tools.Options;

public class GenMsg {
    Vector files;
	/**
	 * Kept sorted by key; a key defined in several files keeps the message from the last file
	 * processed, because putAll overwrites.
	 */
	TreeMap allKeys = new TreeMap(); // key,msg
	GenMsgOptions opts;
	
	GenMsg() {
	}
	
	void run() {
		Iterator itFile = files.iterator();
		while (itFile.hasNext()) {
			String fileName = (String) itFile.next();
            try { 
    			GenMsgParser parser = GenMsgParser.
    				run(fileName,new FileReader(fileName));
    			addKeys(parser.ctx.getMap());
            }
            catch (FileNotFoundException ex) { 
            	System.err.println("Could not open file " + fileName);
            }
            catch (ParseException ex) { 
            	System.err.println("Parsing " + fileName + " failed ");
            	System.err.println("     " + ex.toString());
            }
		}		
		
		Generate g = new Generate(opts);
		OutputStream out = System.out;
		// If the output file cannot be opened, the error is reported and output stays on standard
		// output.
		if (opts.getString("-outfile")!=null)
			try { 
				out = new FileOutputStream(opts.getString("-outfile"));
			}
            catch (FileNotFoundException ex) { 
            	System.err.println("Could not open " + opts.getString("-outfile")
					+ " for output");
            	System.err.println("    " + ex);
            }
		
		try { 
			g.generate(allKeys, out);
		}
		catch (IOException ioex) {
			System.err.println("Exception while generating Messages.java");
			System.err.println("    " + ioex);
		}
	}

	void addKeys(Map newKeys) {
		allKeys.putAll(newKeys);
	}
	
	void parseArgs(String[] argv) {
    	Options.Args args = new Options.Args(argv);
		opts = new GenMsgOptions();
		opts.parseArgs(args);
		
        files = new Vector();
        // Every argument not consumed as an option is taken as an input file name, in command-line
        // order.
        for (int xArg=0; xArg<args.length(); xArg++)
        	if (!args.isUsed(xArg))
        		files.add(args.get(xArg));
	}
	
	void generate(Map keys, OutputStream out) {
		PrintStream pOut = new PrintStream(out);
		pOut.println("allKeys: " + keys);
	}

    public static void main(String[] argv) {
            GenMsg g = new GenMsg();
            g.parseArgs(argv);
            g.run();
    }
}
