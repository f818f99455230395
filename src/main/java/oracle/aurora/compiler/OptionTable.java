package oracle.aurora.compiler;

import java.util.Enumeration;

/**
 * An option table holds option values.
 * Each option (such as "classpath") is indexed by a level, which 
 * is a package or class where it applies (such as "mypackage.myTestClass").
 * Empty string indicates a global option rather than a class-specific one.
 **/

public abstract class OptionTable {

    public String get(QName level, Option opt)
    {
	// Values are joined with the option separator; the default is used only when no level yields
	// any value.
	Enumeration values = getMultiValued(level, opt); 
	StringBuffer value = new StringBuffer();
	if (values.hasMoreElements()) {
	    value.append((String)values.nextElement());
	} 
	else {
	    value.append(opt.defaultValue);
	}
	while (values.hasMoreElements()) {
	    value.append(opt.separator);
	    value.append((String)values.nextElement());
	}	    
	return value.toString();
    }

    // The values for an option at a level.
    // Note that we do not include the default value, which is handled
    // by get() but not by getMultiValued and its callers.
    public Enumeration getMultiValued(QName level, Option opt)
    {
	LookupState state = new LookupState(level.getFullName(), opt);
	return state;
    }

    public void reset(QName name, Option opt) 
    {
	// The level string comes from getFullName, so "p.A$B" becomes "p.A.B" and nested classes share
	// the dotted form with packages.
	resetValues(name.getFullName() , opt.id);
    }

    public void set(QName name, Option opt, String value)
    {
	// A unique option keeps only its newest value at this level.
	if (opt.unique) {
	    resetValues(name.getFullName(), opt.id);
	}
	addValue(name.getFullName(), opt.id, value);
    }

    // The low-level operations needed to implement options.
    // They provide values without any level processing.

    // Get all the values for a level and option.
    protected abstract Enumeration getValues(String level, String option);

    // Reset the values for a level and option.
    protected abstract void resetValues(String level, String option);

    // Add a value for a level and option.
    protected abstract void addValue(String level, String option, String value);

    // Enumerates an option's values, moving up to enclosing levels for inherited options.
    private class LookupState implements Enumeration {
	String level;
	Enumeration values;
	boolean done;
	Option opt;

	LookupState (String level, Option opt) {
	    this.level = level;
	    this.opt = opt;
	    done = false;
	    // Values start at the exact level; advanceLevel climbs outward only when the option is
	    // inherited.
	    values = getValues(level, opt.id);
	}

	void advanceLevel() {
	    // Avoid calling getValues when nobody cares.
	    if (!opt.inherited) {
		done = true;
	    }
	    else {
		// Move up to the enclosing level; a name without dots goes to the global level.
		int x = level.lastIndexOf('.');
		// A dotless non-empty level such as "A" truncates to "", the global level, which is the
		// last level searched.
		if (x < 0 && !level.equals("")) {
		    x = 0;
		}
		if (x >= 0) {
		    level = level.substring(0, x);
		    values = getValues(level, opt.id);
		}
		else {
		    done = true;
		}
	    }
	}

	void makeReady() {
	    while (!done && !values.hasMoreElements()) {
		advanceLevel();
	    }
	}

	public boolean hasMoreElements() {
	    makeReady();
	    return !done;
	}

	public Object nextElement() {
	    makeReady();
	    Object result = null;
	    if (!done) {
		result = values.nextElement();
	    }
	    // Stop at the first value for a unique option.
	    if (opt.unique) {
		done = true;
	    }

	    return result;
	}
    }
}
