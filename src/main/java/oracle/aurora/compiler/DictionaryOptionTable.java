package oracle.aurora.compiler;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/** Option table whose levels are held in a table.
  * Useful for internal use.
  */
public class DictionaryOptionTable extends OptionTable {

  Dictionary levels;

  /** Constructor.
    * @param levels The level-dependent table to use. May be null when
    * an internal Hashtable will be created for levels.
    */
  DictionaryOptionTable(Dictionary levels) {
      // A null table is replaced with a new Hashtable.
      if (levels == null) levels = new Hashtable();
      this.levels = levels;
  }

  /** Return an enumeration of values for an option.
    * This only returns actual values present in the option table.
    * @param level The level to match exactly.
    * @param id The option id to match exactly.
    * @return An enumeration of all the values the option has
    * for the given level and id.
    */
  protected Enumeration getValues(String level, String id) {
      return new LookupState(level, id);
  }

  /** Reset all values at a level for an option. */
  protected void resetValues(String level, String id) {
      // Each key is read before advancing, because nextElement moves on to the following numbered
      // key.
      LookupState values = new LookupState(level, id);
      while (values.hasMoreElements()) {
	  // Removing a value does not affect the lookup of the following key, which has already been
	  // computed by number.
	  levels.remove(values.getKey());
	  values.nextElement();
      }
  }

    /** Add a value at a level for an option. */
    protected void addValue(String level, String id, String value) {
	// Set at the first free one.
	LookupState values = new LookupState(level, id);
	// Go until one is free.
	while (values.hasMoreElements()) {
	    values.nextElement();
	}
	// After the loop, getKey names the first free slot. For example, with "L/x" and "L/x/1"
	// present, the new value goes to "L/x/2".
	levels.put(values.getKey(), value);
    }

    /** Enumeration of the values stored for a level and option id,
      * under the keys "level/id", "level/id/1", "level/id/2", ...
      */
    class LookupState implements Enumeration {
	LookupState(String level, String id) {
	    this.level = level;
	    this.id = id;
	    n = 0;
	    lookup();
	}
	String getKey() {
	    String key = level + "/" + id;
	    // The first value has no numeric suffix. Later values use suffixes 1, 2, and so on.
	    if (n > 0) {
		key += "/" + n;
	    }
	    return key;
	}
	void lookup() {
	    value = (String) levels.get(getKey());
	}
	public boolean hasMoreElements() {
	    return value != null;
	}
	public Object nextElement() {
	    String result = value;
	    if (result != null) {
		++n;
		lookup();
	    }
	    return result;
	}
	String level;
	String id;
	int n = 0;
	String value;
    }
};
