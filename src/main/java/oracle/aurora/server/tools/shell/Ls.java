/*
 * Implements a shell listing command for naming contexts. parseArgs turns the leading dash flags
 * into the detailed, dirOnly and recurse switches and parses the remaining words into names
 * resolved against wd. invoke then looks up each name without following links and either prints it
 * as one entry or lists the context's contents. A listing gathers a context's bindings, drops "."
 * and "..", sorts them by name, and prints them either packed into columns or one per line with
 * read, write and execute rights, owner, creation time and type. When recursing, child contexts
 * collected during printing are listed depth-first after their parent.
 */
package oracle.aurora.server.tools.shell;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.aurora.jndi.ojds.BindingDigest;
import oracle.aurora.jndi.ojds.OjdsBasedContext;
import oracle.aurora.jndi.ojds.OjdsBasedReference;
import oracle.aurora.jndi.ojds.ProtectedObject;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.util.tools.ToolException;

/**
 * The ls command.  The ls command lists the bindings of naming contexts,
 * optionally with access rights, owner, creation time and type.
 *
 * @see     ToolImpl
 */

public class Ls extends ToolImpl {
    /**
     * Filled by parseArgs, which always leaves at least one name; invoke reads it without a null
     * check, so parseArgs must run first.
     */
    public Name names[] = null;
    public boolean detailed = false;
    /**
     * Makes invoke print a context as a single entry instead of listing its contents; parseArgs
     * clears recurse when this is set.
     */
    public boolean dirOnly = false;
    public boolean recurse = false;

/*
 * A naming convention heuristic is used to determine the "type" of the object
 * without actually loading the object.
 *
 * .----------------------------------------------------------.
 * |classname         | type |   return value                 |
 * |------------------+------+--------------------------------|
 * |l.s.o.c.DqlFactory| DQL  |   DQL                          |
 * |l.s.o.c.Foo       | Table|   Unknown (it is not a Factory)|
 * |l.s.o.c.Factory   | Table|   Unknown (no prefix)          |
 * `-----------------------------------+----------------------'
 */
    private static final String FACTORY_SUFFIX = "Factory";

    /**
     * Index into offset of the Name column, so offset[nameIdx] is 72, the column where names start
     * in the long form.
     */
    private static int nameIdx = 6; /* name is the last column in the header*/

    /*                            ---+---1---2---3---4---5---6---+---7---+---8
                                 |             |               |Date and time|
                                 |             |               |             |
           read   write  execute | owner       |   type        |     name    |
          --------------------------------------+--------------------------------- */

    private int offset[] = { 0, 10, 20, 30, 40, 55, 72};
    /**
     * Matched to offset by index, so both arrays must keep the same length of seven; the default
     * start column of label k is offset[k].
     */
    private String headerLabels[] = {"Read", "Write", "Exec", "Owner",
        "Date Time", "Type", "Name"};


/*
 * This function makes sure that if a token is too long, it will not spill over
 * to the next token, making output look unsightly.
 */
    private void adjustOffset(int orig_offset[], int new_offset[],
	    int idx, int length) {
        // The width of column idx-1 is the gap between the default starts; if its longest entry
        // fills that gap, column idx moves to one past the entry. Example: max_r of 12 against the
        // default width of 10 gives new_offset[1] = 0 + 12 + 1 = 13. Calls must run in increasing
        // idx because each start builds on new_offset[idx-1].
        if (length >= (orig_offset[idx] - orig_offset[idx-1])) {
            new_offset[idx] = new_offset[idx-1] + length + 1;
        }
        else {
            new_offset[idx] = new_offset[idx-1] + (orig_offset[idx] -
                    orig_offset[idx-1]);
        }
    }

    /**
     * Sorts in place into ascending String.compareTo order, which is case sensitive, so uppercase
     * names sort before lowercase ones.
     */
    private void bubbleSort(String s[]) {
        int i, j;
	int length = s.length;
	String tmpStr;
	for (i = 0; i < length; i++) {
	    for (j = i + 1; j < length; j++) {
		if ((s[i].compareTo(s[j])) > 0) {
		    tmpStr = s[i];
		    s[i] = s[j];
		    s[j] = tmpStr;
		}
	    }
	}
    }

    /**
     * Derives a type label from the factory class name without loading it. "l.s.o.c.DqlFactory"
     * loses its suffix and package to give "Dql". A name without the suffix, or plain
     * "l.s.o.c.Factory", which leaves an empty string, gives "Unknown".
     */
    private String find_type(OjdsBasedReference ogr) {
	String fac;
	fac = ogr.getFactoryClassName();
	if (fac.endsWith(FACTORY_SUFFIX)) {
	    fac = fac.substring(0, fac.length()-FACTORY_SUFFIX.length());
	    fac = fac.substring(fac.lastIndexOf('.')+1);
	    if (fac.length() > 0)
		return fac;
	}
        return "Unknown";
    }

    public void invoke() throws NamingException {
        if (detailed)
	    printLongHeader();

        // parse error prevent the code getting to this point if
        // names are not initialized correctly.

        for (int i=0; i < names.length; i++) {

            try {
                // lookupLink reports a link binding itself rather than the object it points to.
                Object o = wd.lookupLink(names[i]);

                    try {
                        // Non-contexts, and contexts too when -dir is given, print as a single
                        // entry; other contexts list their contents with first set, so no blank
                        // line precedes the first header.
                        if (!(o instanceof Context) || dirOnly) {
                            print(names[i], o);
                        }
                        else
                            list(names[i].toString(), (Context)o, true);
                    }
                    catch (Exception e) {
                            // A failure while printing shows only its message, and the loop
                            // continues with the next name.
                            System.out.println(e.getMessage());
                    }

            }
            catch (NoPermissionException e) {
                // Naming failures are reported through fail1 with a message key and the offending
                // name, and the loop still continues.
                fail1("NO_PERMISSION", names[i].toString());
            }
            catch (NameNotFoundException e) {
                fail1("NOT_FOUND", names[i].toString());
            }
            catch (InvalidNameException e) {
                fail1("INVALID_NAME", names[i].toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Depth-first listing. The context's own entries are printed first, then each child context
     * collected into v is listed under the path nm + "/" + child; first suppresses the blank line
     * before the first section header.
     */
    void list(String nm, Context ctx, boolean first)
                                              throws NamingException
    {
        NamingEnumeration list = ctx.list("");

        Vector pairs = new Vector();

        while (list.hasMore()) {
            pairs.addElement(list.next());
        }

        NameClassPair nameClassPairs[]
                = toNameClassPairArray(pairs);

        // Section headers of the form "path:" appear only in recursive mode, separated by a blank
        // line after the first section.
        if (recurse)
        {
            // Header
            if (!first) System.out.println();
            System.out.println(nm + ":");
        }

        Vector v = new Vector();
        if (detailed)
            list_detailed(nameClassPairs, ctx, v);
        else
            list_brief(nameClassPairs, ctx, v);

        // v holds Bindings whose objects are Contexts, added by the listing methods only when
        // recurse is set, so the cast below holds and non-recursive calls skip this loop.
        for(int i=0; i<v.size(); i++) {
            Binding b = (Binding) v.elementAt(i);
            String s = b.getName();
            Context ctx2 = (Context) b.getObject();
            list(nm + "/" + s, ctx2, false);
        }
    }

    // Find the best way to pack the names
    void list_brief(NameClassPair nameClassPairs[],
                           Context ctx,
                           Vector v)
                                 throws NamingException {
        // Find the maximum name length first and then append 4 more spaces
        int max = 0;
        for (int i=0; i < nameClassPairs.length; i++) {
            max = Math.max(max, nameClassPairs[i].getName().length());

            if (recurse)
            {
                try {
                    Object o;
                    // A failed lookup just leaves the child out of the recursion; its name is
                    // still printed below.
                    o = ctx.lookupLink(nameClassPairs[i].getName());

                    if (o instanceof Context) {
                        Binding b = new Binding(nameClassPairs[i].getName(), o);
                        v.add(b);
                    }
                } catch(Exception e) {
                }
            }
        }

        // Adds four spaces of padding so packed names never touch each other.
        max += 4;

        // at least one column, even when a name is wider than the line
        int columns = Math.max(1, (int)Math.floor(80.0f / (float)max));
        // Entries fill column-major at index rows*j + i. With 10 names of longest length 6, the
        // width is 10, giving 8 columns and 10/8+1 = 2 rows. Row 0 shows entries 0,2,4,6,8 and row
        // 1 shows 1,3,5,7,9. An empty context still gets one empty row.
        int rows = nameClassPairs.length / columns + 1;
        for (int i=0; i < rows; i++) {
            for (int j=0; // Some rows may not have as many as others
                 j < columns && (rows*j + i) < nameClassPairs.length;
                 j++) {
                print(ctx, nameClassPairs[rows*j + i], max);
            }
            System.out.println();
        }
    }

    // Print them out one per line.
    void list_detailed(NameClassPair nameClassPairs[],
                              Context   ctx,
                              Vector v)
                                    throws NamingException {
        // An empty context prints nothing here, whereas the brief form prints one blank line.
        if (nameClassPairs.length == 0) return;

        OjdsBasedContext sctx = null;
        // check if ctx is an OjdsBasedContext.  If it is not, fall back
        // to the brief form

        try {
            // The long form needs an OjdsBasedContext. Any other context falls back to the brief
            // form, which also collects the children for recursion into v.
            sctx = (OjdsBasedContext) ctx;
        }
        catch (ClassCastException e) {
                System.out.println("Long form not supported on " +
                                            ctx.getClass().getName());
            // Try brief instead
            list_brief(nameClassPairs, ctx, v);
            return;
        }

        for (int i=0; i < nameClassPairs.length; i++) {
            Object o = null;
            String nm = nameClassPairs[i].getName();
            try {
                o = sctx.lookupLink(nm);

                if (recurse && o instanceof Context) {
                    Binding b = new Binding(nm, o);
                    v.add(b);
                }

                try {
                    // Bound objects that are not ProtectedObjects have no rights to show, so only
                    // their name is printed.
                    print_a_po(nm, (ProtectedObject)o);
                }
                catch (ClassCastException e) {
                    System.out.println(nm);
                }
            }
            catch (NoPermissionException e) {
                // When the entry cannot be read, its name is indented to the Name column and the
                // rights, owner, time and type columns stay blank.
                for (int j =0; j < offset[nameIdx]; j++)
                    System.out.print(" ");
                System.out.println(nm);
            }
            catch (ToolException e) {
                // A ToolException raised while printing an entry prints only its message, and the
                // listing goes on with the next entry.
                System.out.println(e.getMessage());
            }
            catch (Exception e) {
                e.printStackTrace(System.out);
                o = null;
            }
        }
    }


    /**
     * Returns 0 for an empty array, which leaves the default column width unchanged in
     * adjustOffset.
     */
    private int maxStringLength(String s[])
    {
        int i, max;

        max = 0;

        for (i=0; i<s.length; i++)
        {
            if (max < s[i].length())
                max = s[i].length();
        }
        return max;
    }


    protected void parseArgs(String argv[]) throws NamingException {
        int i;


        // Options are recognised only while words start with "-"; the first other word ends them.
        // Only the combined forms listed here are accepted, and any other dash word goes to
        // error(help()).
        for (i=0; i < argv.length && argv[i].startsWith("-"); i++) {
            if (argv[i].equals("-dir")) {
                dirOnly = true;
            }
            else if (argv[i].equals("-l")) {
                detailed = true;
            }
            else if (argv[i].equals("-ld") || argv[i].equals("-dl")){
                dirOnly = true;
                detailed = true;
            }
            else if (argv[i].equals("-R")) {
                recurse = true;
            }
            else if (argv[i].equals("-lR") || argv[i].equals("-Rl")){
                detailed = true;
                recurse = true;
            }
            else error(help());
        }

        try {
            // With no name arguments, the current context "." is listed.
            if (argv.length == i)
            {
                names = new Name[1];
                names[0] = wd.parse(".");
                return;
            }
            else
            {
                // Each remaining word becomes one name in order; a parse failure is rethrown
                // wrapped in a ToolException.
                names = new Name[argv.length - i];
                int obj_cnt = 0;
                int index = 0;
                while (i < argv.length) {
                    names[index] = wd.parse(argv[i]);
                    i++;index++;
                }
            }
        }
        catch (NamingException ne) {
            throw new ToolException(ne);
        }

        if (dirOnly) recurse = false;
    }


    /**
     * Pads with spaces up to width; a name already at or beyond width gets no padding.
     */
    void print(String name, int width) {
        System.out.print(name);
        for (int i=0; i < width-name.length(); i++) {
            System.out.print(" ");
        }
    }

    /**
     * An entry gets a trailing slash if its class name is exactly "javax.naming.Context", or if it
     * is a BindingDigest marked as a link. For other entries, a lookup decides whether the bound
     * object is a Context.
     */
    void print(Context ctx, NameClassPair pair, int width)
                                                  throws NamingException {
        if (pair.getClassName().equals("javax.naming.Context")) {
            printDir(pair.getName(), width);
        }
        else {
            try{
                if (((BindingDigest) pair).isLink()) {
                    printDir(pair.getName(), width);
                    return;
                }
            } catch (ClassCastException e) {
                // Unlike lookupLink, lookup resolves the bound object, so this costs a lookup for
                // each non-digest entry.
                if (ctx.lookup(pair.getName()) instanceof Context) {
                    printDir(pair.getName(), width);
                    return;
                }
            }
            print(pair.getName(), width);
        }
    }

    /**
     * In the long form a ProtectedObject is printed with rights and owner; everything else, and
     * every entry in the brief form, prints as just its name.
     */
    void print(Name name,Object o) throws NamingException {
        if (detailed) {
            try {
                print_a_po(name.toString(), (ProtectedObject)o);
                return;
            } catch (ClassCastException e) {
            }
        }

        System.out.println(name.toString());
    }

    /**
     * The first output line carries the first name of each sorted rights list with the owner,
     * time, type and name. Further lines continue only the longer rights lists, so the row count
     * equals the longest of the three lists.
     */
    private void print_a_detailed_entry(Schema owner, Schema r[],
                                            Schema w[], Schema x[],
                                            String tm, String type, String nm) {
        // Sort the access lists and widen the columns to fit the longest entry.
        String owner_s = userToRight(owner);
        String r_s[] = usersToRights(r);
        String w_s[] = usersToRights(w);
        String x_s[] = usersToRights(x);

        bubbleSort(r_s);
        bubbleSort(w_s);
        bubbleSort(x_s);

        int max_row, max_r, max_w, max_x, cursor;

        max_row = r_s.length;
        if (max_row < w_s.length)
            max_row = w_s.length;
        if (max_row < x_s.length)
            max_row = x_s.length;

        max_r = maxStringLength(r_s);
        max_w = maxStringLength(w_s);
        max_x = maxStringLength(x_s);

        int local_offset[];
        // A per-entry copy keeps the shared offset array at its defaults for the next entry and
        // for the header.
        local_offset = new int[offset.length];

        local_offset[0] = offset[0];
        adjustOffset(offset, local_offset, 1, max_r);
        adjustOffset(offset, local_offset, 2, max_w);
        adjustOffset(offset, local_offset, 3, max_x);

        // The start of column idx is widened by the text of column idx-1, so the owner length sets
        // where the time column starts, and so on.
        adjustOffset(offset, local_offset, 4, owner_s.length());
        adjustOffset(offset, local_offset, 5, tm.length());
        adjustOffset(offset, local_offset, 6, type.length());

        // cursor counts the characters printed on the current line so that print_with_offset knows
        // how much padding to add.
        cursor = 0;
        if (r_s.length > 0)
            cursor = print_with_offset(local_offset,0,r_s[0],cursor);
        if (w_s.length > 0)
            cursor = print_with_offset(local_offset,1,w_s[0],cursor);
        if (x_s.length > 0)
            cursor = print_with_offset(local_offset,2,x_s[0],cursor);
        cursor = print_with_offset(local_offset,3,owner_s,cursor);
        cursor = print_with_offset(local_offset,4,tm,cursor);
        cursor = print_with_offset(local_offset,5,type,cursor);
        cursor = print_with_offset(local_offset,6,nm,cursor);

	System.out.println("");

        for (int j = 1; j < max_row; j++) {
            cursor = 0;
            if (j < r_s.length)
                cursor = print_with_offset(local_offset,0,r_s[j],cursor);
            if (j < w_s.length)
                cursor = print_with_offset(local_offset,1,w_s[j],cursor);
            if (j < x_s.length)
                cursor = print_with_offset(local_offset,2,x_s[j],cursor);
            System.out.println("");
        }
    }


    private void print_a_po(String nm, ProtectedObject po) throws ToolException {
        Schema owner, reads[], write[], executes[];
        String time, type;

        try {
	    owner = po.getOwner();
	    reads = po.getReadRights();
	    write = po.getWriteRights();
	    executes = po.getExecuteRights();
	    // Timestamp.valueOf accepts only the JDBC form yyyy-mm-dd hh:mm:ss[.f]; any other text
	    // throws, and the generic catch below prints its stack trace instead of the entry.
	    time = printTime(Timestamp.valueOf(
			po.getCreationTS().toString()));

	    try {
		// A ProtectedObject that is not an OjdsBasedReference is labelled a Context.
		type = find_type((OjdsBasedReference)po);
	    }
	    catch (ClassCastException e) {
                // even though static type of po is a ProtectedObject,
                // look if it is a naming context
                type = "Context";
	    }
	    catch (Exception e) {
                type = "Unknown";
	    }

	    print_a_detailed_entry(owner, reads, write, executes,
				time, type, nm);
        }
        catch (NoPermissionException e) {
            fail1("NO_PERMISSION", nm);
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Pads from cursor to the column start and returns the new cursor. If cursor is already past
     * the start, the text follows immediately with no space; a null string prints nothing and
     * leaves cursor unchanged.
     */
    private int print_with_offset(int off[], int idx, String s, int cursor)
        {
            if (s == null)
                return cursor;

            while (cursor < off[idx])
            {
                System.out.print(" ");
                cursor++;
            }
            System.out.print(s);
            return (cursor + s.length());
        }



    void printDir(String name, int width) {
        System.out.print(name);
        System.out.print('/');
        for (int i=0; i < width-(name.length()+1); i++) {
            System.out.print(" ");
        }
    }

    /**
     * Uses the fixed default offsets, not the per-entry widened ones computed for each row.
     */
    void printLongHeader() {
        int cursor = 0;
        for (int i=0; i< offset.length; i++)
        {
            while (cursor < offset[i])
            {
                System.out.print(" ");
                cursor++;
            }
            System.out.print(headerLabels[i]);
            cursor += headerLabels[i].length();
        }
        System.out.println();
    }

    /**
     * Maps a two-digit month field to a three-letter abbreviation with a trailing space; any other
     * input yields the fallback text.
     */
    private String printMonth(String s)
    {
        if ( s.equals("01") )
            return "Jan ";
        else if ( s.equals("02") )
            return "Feb ";
        else if ( s.equals("03") )
            return "Mar ";
        else if ( s.equals("04") )
            return "Apr ";
        else if ( s.equals("05") )
            return "May ";
        else if ( s.equals("06") )
            return "Jun ";
        else if ( s.equals("07") )
            return "Jul ";
        else if ( s.equals("08") )
            return "Aug ";
        else if ( s.equals("09") )
            return "Sep ";
        else if ( s.equals("10") )
            return "Oct ";
        else if ( s.equals("11") )
            return "Nov ";
        else if ( s.equals("12") )
            return "Dec ";
        else
            return "NOT possible ";

    }


    /**
     * Builds the time column from the fixed positions of Timestamp.toString. Characters 5-7 give
     * the month and 8-10 the day, followed by hh:mm when the year matches the current year, or
     * otherwise by the year itself. The current year is taken from the tail of Date.toString.
     */
    private String printTime(Timestamp ts) {
        StringBuffer sb = new StringBuffer();
        sb.append(printMonth(ts.toString().substring(5,7)));
        sb.append(ts.toString().substring(8,10) + " ");
        Date curUtilDate = new Date();
        String curYear = curUtilDate.toString().substring(24);
        if (curYear.equals(ts.toString().substring(0,4)))
            sb.append(ts.toString().substring(11,16));
        else
            sb.append(" " + ts.toString().substring(0,4));

        return sb.toString();
    }

    //transform a vector of NameClassPair into an array of NameClassPair
    // with "." and ".." filtered out and in the alphabetical order (sorted).
    NameClassPair[] toNameClassPairArray(Vector pairs) {
        // Filters out the "." and ".." self and parent entries so they are neither printed nor
        // recursed into.
        Vector filteredPairs = new Vector();
        for (int i=0; i < pairs.size(); i++) {
            NameClassPair p = (NameClassPair) pairs.elementAt(i);
            if (!p.getName().equals(".") && !p.getName().equals("..")) {
                filteredPairs.addElement(p);
            }
        }
        NameClassPair ncpArray[]
            = new NameClassPair[filteredPairs.size()];
        filteredPairs.copyInto(ncpArray);

        int length = ncpArray.length;
        NameClassPair tmpNC;

        // The same in-place exchange sort as bubbleSort, keyed on the case-sensitive entry name.
        for (int i = 0; i < length; i++) {
            for (int j = i + 1; j < length; j++) {
                if ((ncpArray[i].getName().compareTo(
			ncpArray[j].getName())) > 0) {
                    tmpNC = ncpArray[i];
                    ncpArray[i] = ncpArray[j];
                    ncpArray[j] = tmpNC;
                }
            }
        }

        return ncpArray;
    }

    //private method to transform Schema arrays to string
    //arrays
    private String [] usersToRights(Schema [] users) {
	// Keeps the order of the Schema array; each schema is replaced by its name for sorting and
	// column sizing.
	String [] rights = new String[users.length];
	for(int i=0; i< rights.length; i++) {
	    rights[i] = users[i].getName();
	}
	return rights;
    }

    private String userToRight(Schema user) {
        return user.getName();
    }
}
