package oracle.aurora.util;

/**
 * A categorization is intended make it easy to categorize objects
 * with Integer categories.
 **/
public class Categorization {

  /**
   * The table stores Entry objects but is searched by the raw key. The find variants therefore
   * hash and compare the key directly.
   */
  private static final Identifier id = new Identifier() {
    public int hash (Object obj) {
      return ((Entry)obj).key.hashCode();
    }
    public int findHash (Object obj) {
      return obj.hashCode();
    }
    public boolean identify (Object obj1, Object obj2) {
      return ((Entry)obj1).key.equals(((Entry)obj2).key);
    }
    public boolean findIdentify (Object obj1, Object key) {
      return ((Entry)obj1).key.equals(key);
    }
  };

  private DynaHash table = new DynaHash(id);

  static class Entry {
    public Object key;
    public int categories;

    public Entry (Object key, int categories) {
      this.key = key;
      this.categories = categories;
    }
  }

  /**
   * Set the specified categories on key
   **/
  public int set (Object key, int categories) {
    int old = 0;
    // Zero categories means the key carries no information, so it is removed rather than stored.
    if (categories == 0) {
      old = reset(key);
    } else {
      Entry e = (Entry)table.replace(new Entry(key, categories));
      if (e != null) {
	old = e.categories;
      }
    }
    return old;
  }

  /**
   * Or the specified categories with the categories that have already been
   * defined on key.
   **/
  public int or (Object key, int categories) {
    int old = 0;
    Entry e = (Entry)table.find(key);
    if (e != null) {
      old = e.categories;
    }
    // Writes only when a bit would be added, and returns the categories that were there before.
    if ((old & categories) != categories) {
      set(key, old | categories);
    }
    return old;
  }

  /**
   * Return the categories that have been defined on key.
   **/
  public int get (Object key) {
    Entry e = (Entry)table.find(key);
    int result = 0;
    if (e != null) {
      result = e.categories;
    }
    return result;
  }

  /**
   * Reset all categories on key.
   **/
  public int reset (Object key) {
    Entry old = (Entry)table.remove(key);
    int result = 0;
    if (old != null) {
      result = old.categories;
    }
    return result;
  }

  /**
   * Return true if one or more of the specified categories have been defined
   * on key.
   **/
  public boolean test (Object key, int categories) {
    return (get(key) & categories) != 0;
  }

  /**
   * All keys which have (at least) one of the specified categories
   * will be enumerated.
   **/
  public Cursor enumerate (final int categories) {
    return new MapCursor(table.enumerate()) {
      public boolean select (Object obj) {
	return (((Entry)obj).categories & categories) != 0;
      }
      public Object transform (Object obj) {
	return ((Entry)obj).key;
      };
    };
  }

  /**
   * Enumerate all keys which have been categorized.
   **/
  public Cursor enumerate() {
    // -1 has all bits set, so every stored entry matches. Entries with zero categories are never
    // stored.
    return enumerate(-1);
  }
}
