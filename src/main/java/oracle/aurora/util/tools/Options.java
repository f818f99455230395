package oracle.aurora.util.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
   Base class for options for an Oracle tool.
*/
public class Options implements Cloneable {
    /**
       Maps property names (Strings) --> property values (Objects).
       This can be null if no property settings are made through
       this object
    */
    private Hashtable hashtable;            // property name --> property value

    /**
       Default set of options
    */
    private Options defaultOpts;            // default opts

    /**
       Properties to treat as options with no arguments: -foo
    */
    private String[] oneList;               // no arg options: -foo

    /**
       Properties to treat as options with one argument: -foo bar
    */
    private String[] twoList;               // one arg options: -foo bar

    /**
       Pairs of option names and their substitutes: {a, b} means that
       setting option "a" sets property "b" instead
    */
    private String[] substList;             // name, substitute pairs

    /**
       Properties to treat as arguments that are expanded to other properties:
       {-foo, bar, b} means the user can set "-foo", which will cause
       bar to be set to b.
    */
    private Object[] expandList;            // option, property, value triples

    /**
       Options for a special file
    */
    private OptionFile optionFile;          // option file

    /**
       If a property is not set, then we look for it in a
       default Options object.  Also, setting a property to
       this value means that it should not be read from a
       default Options object.
    */
    private Object unsetValue =
        new Object() {
            // Values are checked against this sentinel by identity, so an explicit unset hides any
            // value in the default chain. The toString makes it readable in debug output.
            public String toString() {
                return "***UNSET***";
            }
        };


    /**
     * Lookups fall back through the chain of default (parent) Options, and the most recent layer
     * wins.
     */
    interface OptionOverride {
        Options getOptionsFor(String className, Options opts);
    }

    interface Mapper {
        Options map(Options opts);
    }

    /**
       Construct an Options object with given defaults.  A null can
       be used for each list that is empty.

       @param oneList property names for -foo type options
       @param twoList names for options of -foo x type
       @param nvList pairs of option names and their substitutes
       @param expandList names for options that expand to other options
       @param defaultOpts set of default options
    */
    public Options(String[] oneList, String[] twoList, String[] nvList, Object[] expandList, Options defaultOpts) {
        this.defaultOpts = defaultOpts;
        this.hashtable = null;
        // Null lists become empty arrays, so the lookup loops never need a null check.
        this.oneList = oneList == null ? new String[0] : oneList;
        this.twoList = twoList == null ? new String[0] : twoList;
        this.substList = nvList == null ? new String[0] : nvList;
        this.expandList = expandList == null ? new Object[0] : expandList;
    }

    /**
       Construct an Options object with no defaults

       @param oneList property names for -foo type options
       @param twoList names for options of -foo x type
       @param nvList pairs of option names and their substitutes
       @param expandList names for options that expand to other options
    */
    public Options(String[] oneList, String[] twoList, String[] nvList, Object[] expandList) {
        this(oneList, twoList, nvList, expandList, (Options)null);
    }

    /**
       Construct an Options object with no option lists

       @param defaultOpts set of default options
    */
    public Options(Options defaultOpts) {
        this(null, null, null, null, defaultOpts);
    }

    /**
       Construct an Options object with no options
    */
    public Options() {
        this((Options)null);
    }

    /**
       Makes a copy of an options object.  The new object is allowed to
       change property settings without affecting the copies state.

       @return copy of this options object
    */
    public Object clone() {
        try {
            // The copy is shallow. Only the hashtable is cloned; the option lists, defaults and
            // option file stay shared with the original.
            Options o = (Options)super.clone();
            if (hashtable != null) {
                o.hashtable = (Hashtable)hashtable.clone();
            }
            return o;
        } catch (CloneNotSupportedException ex) {
            throw new ToolError(ex.toString());
        }
    }

    /**
       Clone this Options object and install a new parent ("default") Options object.

       @param defaultOpts new parent object
       @return clone (child) Options object
    */
    public Options clone(Options defaultOpts) {
        Options result = (Options)clone();
        // Only the parent link changes, so the clone keeps its own settings while lookups fall
        // through to the new defaults.
        result.defaultOpts = defaultOpts;
        return result;
    }

    /**
       Set the option file used to specialize options for a class

       @param optionFile option file to use
    */
    public void setOptionFile(OptionFile optionFile) {
        this.optionFile = optionFile;
    }


    /**
       Get options for a class

       @param className interested in a class of this name
       @return set of options for this class
    */
    public Options getOptionsFor(String className) {
        // Defaults are specialized first, from the root of the chain downward, and this object is
        // re-parented only if some ancestor's result changed; otherwise this same instance is
        // returned.
        Options newDefault = defaultOpts;
        if (newDefault != null) {
            newDefault = newDefault.getOptionsFor(className);
        }
        Options copy = this;
        if (newDefault != defaultOpts) {
            copy = (Options)copy.clone(newDefault);
        }
        Options o2 = copy;
        if (optionFile != null) {
            // Option file lines are layered on top of this object, so their settings hide both
            // this object's values and its defaults.
            o2 = (Options)(optionFile.getOptionsFor(className, copy));
        }
        return o2;
    }

    /**
       Get a property and its value from this Options object

       @param key property to get
       @return requested property, perhaps <I>key</I> if key is not set.
       null is returned if no property value is found anywhere (including default
       options generations).
    */
    public Object get(String key) {
        Object result;
        if (key == null) {
            result = null;
        } else if (hashtable == null ? false : hashtable.containsKey(key)) {
            result = hashtable.get(key);
        } else if (defaultOpts != null) {
            result = defaultOpts.get(key);
        } else {
            result = null;
        }
        if (result == unsetValue) {
            result = null;
        }
        return result;
    }

    /**
       Get a property value as a string

       @param prop property to get
       @return value of property <I>prop</I> or null if the value is not set
    */
    public String getString(String prop) {
        Object obj = get(prop);
        String result;
        if (obj == null) {
            result = null;
        } else {
            result = obj.toString();
        }
        return result;
    }

    /**
       Get a property value as a boolean.  A property that is set
       to an object that is not a Boolean is considered to be true.

       @param prop property to get
       @return truth value of property <I>prop</I>, or false if
       <I>prop</I> is not set.
    */
    public boolean getBoolean(String prop) {
        Object obj = get(prop);
        boolean result;
        if (obj == null) {
            result = false;
        } else if (obj instanceof Boolean) {
            // Any non-Boolean value, such as a string argument, counts as true.
            result = ((Boolean)obj).booleanValue();
        } else {
            result = true;
        }
        return result;
    }

    /**
       Get a property value as an object.  The property is returned only
       if it is an instance of the requested class.  If the property value
       is not an instance of the class, then null is returned.

       @param prop property to get
       @param cl class to check

       @return value of property <I>prop</I> or null if the property is not an
       instance of class <I>cl</I>.
    */
    public Object getObject(String prop, Class cl) {
        Object obj = get(prop);
        if (cl != null) {
            // A null value is never an instance of a class, so an unset property gives null
            // whenever a class is given.
            if (!cl.isInstance(obj)) {
                obj = null;
            }
        }
        return obj;
    }

    /**
       Check for membership in a string array. This is used
       to check if a property name is in a the various
       lists of properties that are set with one-arg and
       two-arg options.

       @return true is <I>s </I> is an element of string array <I>optionList</I>
    */
    private boolean inOptionList(String s, String[] optionList) {
        if (s == null) {
            return false;
        } else {
            for (int xOpt=0; xOpt<optionList.length; xOpt++) {
                if (s.equals(optionList[xOpt])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
       Check for a substitution mapping

       @param option option to check for a possible substitute

       @return substitute of option if there is one, option otherwise
    */
    private String checkSubst(String option) {
        String replacement = option;
        // The list is read in pairs, and a trailing unpaired entry is ignored. When a name appears
        // twice, the last pair wins, and a substitute is not substituted again.
        for (int xAbbrv = 0; xAbbrv+1<substList.length; xAbbrv+=2) {
            if (substList[xAbbrv].equals(option)) {
                replacement = substList[xAbbrv+1];
            }
        }
        return replacement;
    }

    /**
       Check for an expansion of an option

       @param option option to check for expansion
       @return index into expandList of option or -1 if there is no expansion
    */
    private int checkExpand(String option) {
        int found = -1;
        // The list is read in triples, and the first match wins. The bound xOpt+2 < length skips
        // an incomplete trailing triple.
        for (int xOpt=0; (xOpt+2<expandList.length) && (found==-1); xOpt+=3) {
            if (expandList[xOpt].equals(option)) {
                found = xOpt;
            }
        }
        return found;
    }


    /* hook for subclasses to parse special options; returns the
       number of arguments consumed, or 0 if none
    */
    protected int parseArg(String[] argv, int xArgv) {
        return 0;
    }

    /**
       Clear out all property settings (throws away hash table)
    */
    void clear() {
        this.hashtable = new Hashtable();
    }

    /**
       Set a property name to a true value

       @param option property to set
    */
    public void set(String option) {
        option = checkSubst(option);
        int xExpand = checkExpand(option);
        if (xExpand >= 0) {
            // An expansion stores the configured value under the target property instead of
            // storing TRUE under the option.
            this.set((String)expandList[xExpand+1], expandList[xExpand+2]); // EXPAND
        } else {
            set(option, Boolean.TRUE);
        }
    }

    /**
       Set a property name to a particular value

       @param option property to set
       @param value property value to set
    */
    public void set(String option, Object value) {
        if (hashtable == null) {
            hashtable = new Hashtable();
        }
        option = checkSubst(option);
        // The non-short-circuit & is harmless here because both operands are plain null checks. A
        // null value turns into an unset, which hides the defaults.
        if (option != null & value != null) {
            hashtable.put(option, value);
        } else if (option != null) {
            unset(option);
        }
    }

    /**
       Unset a property name (read value from default options)

       @param option property to unset
    */
    void unset(String option) {
        set(option, unsetValue);
    }

    /**
       Parse a string array of options

       @param argv options to parse
       @return unparsed arguments as a string array
    */
    public String[] parseArgs(String[] argv) {
        // Args copies argv, so marking arguments as used never changes the caller's array.
        Args args = new Args(argv);
        parseArgs(args);
        return args.unused();
    }

    /**
       Parse the arguments from a string array.
       Invokes parseArg() to
       allowing subclasses to override parsing of specific options.

       @param args string array to parse
    */
    public int parseOne(String[] args) {
        return parseOne(args, 0);
    }

    /**
       Parse the arguments from a string array.
       Invokes parseArg() to
       allowing subclasses to override parsing of specific options.

    */
    public int parseOne(String[] argv, int xArg) {
        int incr = 0;
        // List membership is tested on the substituted name, but set() is passed the raw argument,
        // and set substitutes again.
        String option = checkSubst(argv[xArg]);
        // The subclass hook runs first, so it can claim any option before the built-in lists are
        // checked.
        incr = parseArg(argv, xArg);
        if (incr == 0 && inOptionList(option, oneList)) {
            set(argv[xArg]);
            incr = 1;
        }
        if (incr == 0 && inOptionList(option, twoList)) {
            // An option that takes an argument but appears last is left unconsumed, so the caller
            // reports it as unrecognized.
            if (xArg+1 < argv.length) {
                set(argv[xArg], argv[xArg+1]);
                incr = 2;
            } else {
                // e.g., -x was last item in the array
                incr = 0;
            }
        }
        if (incr == 0) {
            int xExpand = checkExpand(option);
            if (xExpand >= 0) {
                this.set((String)expandList[xExpand+1], expandList[xExpand+2]); // EXPAND
                incr = 1;
            }
        }
        return incr;
    }

    /**
       Parse the arguments from an Args object.  This calls parseOne().

       @param args object contain a string array to parse
    */
    public void parseArgs(Args args) {
        Vector vUnrecognized = new Vector();
        String[] argv = args.argv();
        for (int xArg=0; xArg<argv.length; ) {
            int incr = parseOne(argv, xArg);
            // With incr 0 the range is empty, so an unrecognized argument stays unused and is
            // reported by unused().
            args.markUsed(xArg, xArg+incr);
            if (incr == 0) {
                vUnrecognized.addElement(argv[xArg]);
                // An unrecognized argument is stepped over one token at a time, so a value that
                // follows it is tried as an option.
                incr = 1;
            }
            xArg += incr;
        }
    }

    /**
       Convert options to a string for debugging
     */
    public String toString() {
        String result;
        if (hashtable == null) {
            result = "{ }";
        } else {
            result = hashtable.toString();
        }
        if (defaultOpts != null) {
            result += "->" + defaultOpts.toString();
        }
        return result;
    }

    /**
       Check if parseArg will parse a given option

       @param option to check
       @return true if parseArg would parse the option given
     */
    public boolean isParseArg(String option) {
        option = checkSubst(option);
        boolean is = (inOptionList(option, oneList) ||
                      inOptionList(option, twoList) ||
                      (checkExpand(option) >= 0) ||
                      false);
        return is;
    }

    /**
       Check if an option property is set by this options by looking
       at parse argument lists (ignores defaults)

       @param option option to check
       @return true if the option is a property name that will be set by parseArg
    */
    public boolean isProperty(String option) {
        boolean is = inOptionList(option, oneList) || inOptionList(option, twoList);
        if (!is) {
            // Only the target property of each expansion triple is checked, not the option that
            // triggers it.
            for (int xOpt=0; (xOpt+2 < expandList.length) && !is; xOpt+=3) {
                is = expandList[xOpt+1].equals(option);
            }
        }
        return is;
    }


    // maintenance routine for debugging
    public static void printArgs(String what, String[] argv) {
        System.out.print(what + ": ");
        for (int x=0; x<argv.length; x++) {
            System.out.print(argv[x] + " ");
        }
        System.out.println();
    }

    // Enumerates the property names set directly on this object
    Enumeration allSetProperties() {
        if (this.hashtable == null) {
            // Creating the table here means the enumeration is never null, even before any
            // property has been set.
            this.hashtable = new Hashtable();
        }
        return this.hashtable.keys();
    }

    /**
       <P>
       Structure for holding the arguments from a subroutine.  We
       need to keep track of the arguments that are used by
       the Options hierarchy.
     */
    public static class Args {
        /**
           Copy of the arguments
         */
        String[] argv_;

        /**
           If true, the argument is recognized.  If false, then the argument has not
           been recognized (or used.)
         */
        boolean used[];

        /**
           Construct an object to store arguments
         */
        public Args(String[] argv) {
            if (argv == null) {
                argv = new String[0];
            }
            this.argv_ = new String[argv.length];
            System.arraycopy(argv, 0, argv_, 0, argv.length);
            this.used = new boolean[argv.length];
        }

        /**
           Access an individual argument

           @param x index to access
           @return individual argument
         */
        public String get(int x) {
            return argv_[x];
        }

        /**
           Access the string array of arguments
           @return string array
         */
        public String[] argv() {
            return argv_;
        }

        /**
           Get the length of the argument list
           @return length
         */
        public int length() {
            return argv_.length;
        }

        /**
           Check if an argument has been used

           @param x index to check
           @return true if the argument has been used
         */
        public boolean isUsed(int x) {
            return used[x];
        }


        /**
           Mark a range as used

           @param beg beginning of range to mark
           @param end end of range to mark
         */
        public void markUsed(int beg, int end) {
            // Indexes outside the array are ignored, so callers may pass a range past the end.
            for (int x=beg; x<end; x++) {
                if ((x >= 0) && (x < used.length)) {
                    used[x] = true;
                }
            }
        }

        /**
           Mark one index as used

           @param x index to mark
         */
        public void markUsed(int x) {
            markUsed(x, x+1);
        }

        /**
           Fetch unused arguments

           @return array of unused arguments
         */
        public String[] unused() {
            Vector vStrings = new Vector();
            for (int xArg = 0; xArg < length(); xArg++) {
                if (!isUsed(xArg)) {
                    vStrings.addElement(get(xArg));
                }
            }
            String[] strings = new String[vStrings.size()];
            vStrings.copyInto(strings);
            return strings;
        }

        /**
           @ return string representation of the object (for debugging)
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("<");
            for (int xArg = 0; xArg < length(); xArg++) {
                buf.append("'").append(get(xArg)).append("'");
                if (isUsed(xArg)) {
                    buf.append('*');
                }
                if (xArg+1 < length()) {
                    buf.append(',');
                }
            }
            buf.append(">");
            return buf.toString();
        }

    }

    Options map(Mapper mapper) {
        Options d = defaultOpts;
        if (d != null) {
            d = d.map(mapper);
        }
        Options result = this;
        // A mapped parent chain is attached to a clone, so this object is left unchanged; the
        // mapper always sees the final layer.
        if (d != defaultOpts) {
            result = clone(d);
        }
        return mapper.map(result);
    }


};
