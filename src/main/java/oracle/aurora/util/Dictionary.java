/*
 * Maps keys to values by storing Entry pairs in a DynaHash whose Identifier hashes and matches
 * entries by their key's hashCode and equals, so lookups pass a bare key while put passes a whole
 * Entry. keys and elements wrap the table's cursor in a MapCursor whose transform picks out the
 * key or the value, while enumerate hands out the raw Entry objects.
 */
package oracle.aurora.util;

public class Dictionary {

// Dictionary 		- a key/value association structure



public static class Entry {

  public Object key;
  public Object value;

  public Entry(Object key, Object value)
    { this.key = key; this.value = value; }
};


static class Elements extends MapCursor {

  Elements(DynaHash table) { super(table.enumerate()); }

  public Object transform(Object obj)
    { return((Entry) obj).value; }

};

public Cursor elements() 
  { return(new Elements(table)); }


public boolean isEmpty()
  { return table.size() == 0; }


static class Keys extends MapCursor {

  Keys(DynaHash table) { super(table.enumerate()); }

  public Object transform(Object obj)
    { return((Entry) obj).key; }

};

public Cursor keys() 
  { return(new Keys(table)); }

/**
 * hash and identify work on stored entries, findHash and findIdentify on a bare key, so both pairs
 * agree only because each uses key.hashCode and key.equals.
 */
private final static Identifier id =

  new Identifier() {

    public int hash(Object obj)
      { return(((Entry) obj).key.hashCode()); }

    public int findHash(Object key)
      { return(key.hashCode()); }

    public boolean identify(Object obj1, Object obj2)
      { 
        Entry e1 = (Entry) obj1;
        Entry e2 = (Entry) obj2;
        return e1.key.equals(e2.key);
      }

    public boolean findIdentify(Object obj1, Object obj2)
      { return(((Entry) obj1).key.equals(obj2)); }

  };

private DynaHash table = new DynaHash(id);

public Dictionary() { }


/**
 * Returns null both for a missing key and for a key stored with a null value.
 */
public Object get(Object key)
  { 
    Object value = null;

    Entry e = (Entry) table.find(key);

    if (e != null)
      value = e.value;

    return(value);
  }

public Object put(Object key, Object value)
  { 
    Entry old = (Entry) table.replace(new Entry(key, value));

    Object result = null;

    if (old != null)
      result = old.value;

    return (result);
  }

public Object remove(Object key)
  { 
    // remove looks up by key form, like get.
    Entry old = (Entry) table.remove(key);

    Object result = null;

    if (old != null)
      result = old.value;

    return (result);
  }


public Cursor enumerate()

  { return(table.enumerate()); }

};
