package oracle.aurora.genmsg;

import oracle.aurora.util.tools.Options;

/**
 * Options of GenMsg: "-package p" names the package of the generated
 * Messages class, "-outfile f" the file it is written to.
 */
public class GenMsgOptions extends Options {
	public GenMsgOptions() {
		// Only the second option list is given; -package and -outfile each take a value.
		super(null, twoList, null, null);
	}

	private static final String[] twoList = { "-package", "-outfile", null };

	String getPackage() {
		return getString("-package");
	}
}
