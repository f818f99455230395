package oracle.aurora.memoryManager.weak;

import java.util.Enumeration;

/**
  * This class implements the Enumeration. This is rather
  * fragile, because the iteration index is used as the
  * switch to determine if the Enumeration is at an end.
  * If the behaviour of the Enumeration is weird in any way
  * investigate nextIndex() and the end-of-table test.
  *
  * @see       java.util.Hashtable
  */

class WeakHashtableEnumeration implements Enumeration {
    private int       nextIndex;
    private final boolean enumerateKeys;

    private final WeakHashtable table;

    WeakHashtableEnumeration(WeakHashtable tbl, boolean key) {
	enumerateKeys = key;
      table = tbl;
      // Starts from -1 to ask the table for its first used slot; results below -1 are taken as an
      // empty table.
      nextIndex = table.nextIndex(-1);
      if ( nextIndex < -1 ) nextIndex = -1;
    }

    public boolean hasMoreElements() 
    {
      if ( nextIndex == -1 )
	return false;
      return true;
    }

    public Object nextElement() 
    {
      Object  elt;

      int nextNext = table.nextIndex(nextIndex);

      // One enumeration yields either keys or values, fixed at construction.
      if ( enumerateKeys ) 
	elt = table.indexKey(nextIndex);
      else
	elt = table.indexValue(nextIndex);

      // Only a strictly increasing index continues the walk; -1 or any wrap-around ends it, so
      // each slot is visited at most once.
      if ( nextNext > nextIndex )
	nextIndex = nextNext;
      else
	nextIndex = -1;

      return elt;
    }
}
