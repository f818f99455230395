package oracle.aurora.util.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import oracle.aurora.util.IOCopy;

/**
   <P>
   An OptionFile is an object for finding config file options.

   an_option_file := { an_option_file_line }
   an_option_file_line := one_or_more_tokens NEWLINE
   one_or_more_tokens := #match# { an_option_file_token }
   an_option_file_token := #tokenizable stuff#

   Implementation: this class implements a parser for an_option_file.  The lines
   are parsed into objects of type Line.  The array of line objects are sorted
   such that
   <OL>
   <LI>Lines with stars come before lines without stars (so lines without
   stars are applied last and take preference whenever there is a match)
   <LI>Among lines of the same kind, ones with shorter match strings come
   before ones with longer match strings
   </OL>

   To find a match in the option file, the line array is scanned from 0
   to n-1 and all lines that match are applied.
 */
public class OptionFile {
    /**
       Template set of options
     */
    private Options template;               // template set of options

    /**
       Log to use for errors
     */
    private ToolLog log;                    // log

    /**
       I/O utility
     */
    private IOCopy ioCopy = new IOCopy();   // io utility

    /**
       File tokenizer
     */
    private StreamTokenizer tokenizer;      // tokenizes file contents

    /**
       Array of match lines
     */
    private Line[] lines;                   // array of lines


    /**
       Construct an empty OptionFile with a given template

       @param template defaults, boolean truth and property name values
       @param log log to send errors to
     */
    public OptionFile(Options template, ToolLog log) {
        // The template is cloned without a parent and then emptied, so each parsed line starts
        // from the template's option lists but carries none of its property values.
        this.template = template.clone((Options)null);
        this.template.clear();
        this.log = log;
        this.lines = new Line[0];
    }

    /**
       Construct an OptionFile from a stream and context

       @param template defaults, boolean truth and property name values
       @param log log to send errors to
       @param in input stream to parse option definitions from
     */
    public OptionFile(Options template, ToolLog log, InputStream in) throws IOException {
        // The stream is wrapped as a reader here so the same parsing path serves both sources.
        this(template, log, new IOCopy().toReader(in));
    }

    /**
       Construct an OptionFile from a reader and context

       @param template defaults, boolean truth and property name values
       @param log log to send errors to
       @param in reader to parse option definitions from
     */
    public OptionFile(Options template, ToolLog log, Reader in) throws IOException {
        this(template, log);

        if (in != null) {
            read(in);
        }
    }

    /**
       Construct an OptionFile from a result set and context

       @param template defaults, boolean truth and property name values
       @param log log to send errors to
       @param in result set to parse option definitions from
     */
    public OptionFile(Options template, ToolLog log, ResultSet in) throws SQLException {
        this(template, log);

        if (in != null) {
            read(in);
        }
    }

    /**
       Get options for a given class name

       @param className interested in options for this class
       @param opts options to modify (the result will be a clone
       of these options followed by any matching lines)
       @return the options
     */
    public Options getOptionsFor(String className, Options opts) {
        // Lines are sorted star-first and then by pattern length, so later matches are applied
        // over earlier ones: for "a.b.C", "a*" is applied before "a.b*", and both before an exact
        // "a.b.C".
        for (int x=0; x<lines.length; x++) {
            Line line = lines[x];

            if (line.match(className)) {
                // Each match wraps the result so far as the parent of the line's options, so the
                // most recently applied line is consulted first on lookup.
                opts = line.modify(className, opts);
            }
        }
        return opts;
    }

    /**
       Creates a tokenizer for an option file

       @param in input source

       @return StreamTokenizer for an Options file
     */
    StreamTokenizer mkTokenizer(Reader in) {
        StreamTokenizer tokenizer = new StreamTokenizer(in);
        // resetSyntax clears the default rules, so every character is a plain word character until
        // the calls below mark whitespace, quote and comment characters.
        tokenizer.resetSyntax();
        // Making every character a word character keeps options such as "-foo" and "a.b.*" whole,
        // with no number parsing.
        tokenizer.wordChars(0, Integer.MAX_VALUE);
        // Line ends must come back as tokens because each line is one pattern followed by its
        // options.
        tokenizer.eolIsSignificant(true);
        tokenizer.slashSlashComments(true);
        tokenizer.quoteChar('\"');
        // Whitespace is set after wordChars so these characters are taken back out of the word
        // class; '\n' still yields TT_EOL because eolIsSignificant is on.
        tokenizer.whitespaceChars(' ',  ' ');
        tokenizer.whitespaceChars('\r', '\r');
        tokenizer.whitespaceChars('\n', '\n');
        tokenizer.whitespaceChars('\t', '\t');
        tokenizer.lowerCaseMode(false);
        // '#' starts a comment that runs to the end of the line.
        tokenizer.commentChar('#');
        return tokenizer;
    }

    /**
       Read an option file from a given reader

       @param in source of lines
     */
    void read(Reader in) throws IOException {
        StreamTokenizer t = mkTokenizer(in);
        int count = 0;
        Vector vLines = new Vector();
        // The loop test reads ttype from the previous pass, so it stops only after a token read
        // hit end of file.
        while (t.ttype != t.TT_EOF) {
            // The counter counts passes, not physical lines: a blank line or comment-only line
            // counts one, and the line break that ends an option line counts as a further pass.
            count++;

            int first = t.nextToken();
            // Only a word can start a line. A line that begins with a quoted string consumes just
            // that one token, and the rest of the line is then read as a new line.
            if (first == t.TT_WORD && t.sval.startsWith("//")) {
                while (t.ttype != t.TT_EOL && t.ttype != t.TT_EOF) {
                    t.nextToken();
                }
            } else if (first == t.TT_WORD) {
                String pattern = t.sval;

                Vector vLine = new Vector();
                // Options are read until the first token that is not a word, normally the end of
                // the line. A quoted string is taken as one option token.
                for (int w = t.nextToken(); w == t.TT_WORD || w == '\"'; w=t.nextToken()) {
                    vLine.addElement(t.sval);
                }

                // Each line gets a fresh parentless copy of the emptied template, so a line holds
                // only what it sets itself.
                Options lineOpts = template.clone((Options)null);

                String[] args = new String[vLine.size()];
                vLine.copyInto(args);
                String[] unparsed = lineOpts.parseArgs(args); // make changes to lineOpts
                if (unparsed.length > 0) {
                    for (int x=0; x<unparsed.length; x++) {
                        err("unrecognized option(" + unparsed[x] + ") on line " + count + " of " + in);
                    }
                }
                // A line with a pattern and no options still becomes a Line and matches without
                // changing anything.
                vLines.addElement(new Line(pattern, lineOpts));
            }
        }
        lines = new Line[vLines.size()];
        for (int x=0; x<lines.length; x++) {
            lines[x] = (Line)vLines.elementAt(x);
        }
        sort(lines);
    }

    /**
     * Each row holds a pattern, an option name and an optional value; a null value means the
     * option takes no argument.
     */
    void read(ResultSet in) throws SQLException {
        JDK2.Map /*String pattern --> Options*/ optionMap = new JDK2.Map();
        while (in.next()) {
            String pattern = in.getString(1);
            String option = in.getString(2);
            String value = in.getString(3);
            // Rows that share a pattern build up one Options object, so a table row does the work
            // of one option on a file line.
            Options pOpts = (Options)optionMap.get(pattern);
            if (pOpts == null) {
                // A plain Options has empty option lists, so parseArgs recognizes nothing here
                // unless a subclass hook does.
                pOpts = new Options();
                optionMap.put(pattern, pOpts);
            }
            String[] unrec;
            if (value == null) {
                unrec = pOpts.parseArgs(new String[] { option });
            } else {
                unrec = pOpts.parseArgs(new String[] { option, value });
            }
            if (unrec != null) {
                if (unrec.length > 0) {
                    err("unrecognize option " + option + " in table");
                }
            }
        }
        JDK2.Iterator keys = optionMap.keySet().iterator();
        // The array is sized from the map before iterating, so every slot is filled once by the
        // key iterator.
        lines = new Line[optionMap.size()];
        for (int x=0; keys.hasNext(); x++) {
            String pattern = (String)keys.next();
            lines[x] = new Line(pattern, (Options)optionMap.get(pattern));
        }
        sort(lines);
    }

    /**
       Sort lines
     */
    void sort(Line[] lines) {
        JDK2.Comparator c = new JDK2.Comparator() {
                public int compare(Object o1, Object o2) {
                    Line line1 = (Line)o1;
                    Line line2 = (Line)o2;
                    // A star line sorts before a non-star line, so exact matches are applied last
                    // and take precedence.
                    if (line1.star && !line2.star) {
                        return -1;
                    } else if (line2.star && !line1.star) {
                        return 1;
                    } else {
                        // Among lines of the same kind, shorter patterns come first, so more
                        // specific prefixes are applied later. Patterns of equal length compare
                        // equal, and their order is left to the sorter.
                        if (line1.pattern.length() < line2.pattern.length()) {
                            return -1;
                        } else if (line1.pattern.length() > line2.pattern.length()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            };
        JDK2.Sorter sorter = new JDK2.Sorter(c);
        sorter.sort(lines);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int x=0; x<lines.length; x++) {
            buf.append(lines[x]).append(' ');
        }
        return buf.toString();
    }

    static class Line {
        String pattern;
        Options lineOpts;
        boolean star;
        Line(String pattern, Options lineOpts) {
            this.pattern = pattern;
            this.lineOpts = lineOpts;
            // A trailing '*' marks a prefix pattern. It is removed from the stored pattern, so
            // "a.*" matches any name starting with "a.", and a lone "*" becomes the empty prefix
            // and matches every name.
            this.star = pattern.endsWith("*");
            if (star) {
                this.pattern = pattern.substring(0, pattern.length() - 1);
            }
        }

        boolean match(String name) {
            boolean b;
            if (star) {
                b = name.startsWith(pattern);
            } else {
                b = name.equals(pattern);
            }
            return b;
        }

        /**
         * When there are no options yet, the shared lineOpts itself is returned; otherwise a clone
         * of lineOpts takes opts as its parent.
         */
        Options modify(String name, Options opts) {
            Options result = opts;
            if (match(name)) {
                if (opts == null) {
                    result = lineOpts;
                } else {
                    result = (Options)lineOpts.clone(result);
                }
            }
            return result;
        }

        public String toString() {
            // The star is added back so the printed form matches the pattern as written.
            return pattern + (star ? "*" : "") + " -> " + lineOpts;
        }
    }

    void err(String msg) {
        throw new RuntimeException("NYI");
    }


    // test program for tokenizer and reading of option file
    static void test_main(String[] argv) throws IOException {
        // Expects a file name and a class name; it prints the sorted lines and the options looked
        // up for that class.
        String fileName = argv[0];
        String className = argv[1];
        FileInputStream in = new FileInputStream(fileName);
        Options ljOpts = new Options();
        // Boolean.FALSE is stored, which getBoolean reports as false. A null value would unset the
        // property instead.
        ljOpts.set("-synonym", Boolean.FALSE);
        ToolLog log = new ToolLog();
        OptionFile o = new OptionFile(ljOpts, log, in);
        in.close();
        System.out.println("sorted lines of OptionFile");
        for (int x=0; x<o.lines.length; x++) {
            System.out.println("    " + o.lines[x]);
        }
        System.out.println("lookup for " + className + ": " + o.getOptionsFor(className, ljOpts));

    }
}
