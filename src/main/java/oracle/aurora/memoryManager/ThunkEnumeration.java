/*
 * Walks the native end-of-call registry in index order, one entry per nextElement call;
 * runCallbacks reads a thunk, takes its index from getCurrentIndex, then reads the value.
 */
package oracle.aurora.memoryManager;

import java.util.Enumeration;

class ThunkEnumeration implements Enumeration {

  private int    currentIndex;
  private int    nextIndex;


  ThunkEnumeration()
  {
    nextIndex = EndOfCallRegistry.nextIndex(-1);
    if ( nextIndex < -1 ) nextIndex = -1;
    currentIndex = nextIndex;
  }

  public boolean hasMoreElements()
  {
    if ( nextIndex == -1 )
      return false;
    return true;
  }

  public Object nextElement()
  {
    int nextNext = EndOfCallRegistry.nextIndex(nextIndex);
    Object elt = EndOfCallRegistry.getThunk(nextIndex);
    currentIndex = nextIndex;
    // Ends the walk unless the index grows: after 7, a returned 3 or -1 stops it.
    if ( nextNext > nextIndex ) {
      nextIndex = nextNext;
    }
    else {
      nextIndex = -1;
    }
    return elt;
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }
}
