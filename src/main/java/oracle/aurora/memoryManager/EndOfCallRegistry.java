package oracle.aurora.memoryManager;

import java.util.EmptyStackException;
import java.util.Stack;

/**
  * Routines registered in this registry will be run at the end of the call.
  */

public class EndOfCallRegistry
{
  /**
   * Upper bound on passes in runCallbacks, so callbacks that keep registering new callbacks cannot
   * loop forever.
   */
  private static final int enoughLoops = 5;

  ///////////// NATIVE AND PRIVATE ROUTINES /////////////////
  /**
    * Add a routine to the registry
    */
  static native void addThunk(Callback thunk, Object value);
  /**
    * Clear a routine from the registry
    */
  static native void removeThunk(Callback thunk, int index);
  /**
    * Return the index of the next entry in the inuse list
    */
  static native int nextIndex(int index);
  /**
    * Return the thunk associated with this index
    */
  static native Object getThunk(int index);


  //////////////////// METHODS /////////////////////////////
  /**
    * Registers a Callback to be run at the end of a call. The thunk
    * is removed from the registry before it runs, so it must be
    * re-registered to be run a second time.
    */
  public static void registerCallback(Callback thunk)
  {
    // The callback itself is passed as the value, so act() receives its own Callback when no
    // separate value is given.
    addThunk(thunk, thunk);
  }

  /**
    * Registers an Object, and a Callback to be run at the end of a call.
    * The thunk is removed from the registry before it runs, so it must be
    * re-registered to be run a second time.
    */
  public static void registerCallback(Callback thunk, Object value)
  {
    addThunk(thunk, value);
  }


  /**
    * Called at the end of a call. Runs all Callbacks in registry.
    */
  public static void runCallbacks()
    {
      boolean foundSome = false;
      int count = 0;

    // Each pass takes a fresh snapshot of the registry, so callbacks registered while earlier ones
    // ran are picked up on the next pass, up to enoughLoops passes.
    do {
      foundSome = false;
      ThunkEnumeration thunksEnum = new ThunkEnumeration();
      Stack thunks = new Stack();
      Stack values = new Stack();
      Stack indexes = new Stack();
      // Entries are read as pairs, thunk then value, and the index recorded is the thunk's slot,
      // not the value's.
      while( thunksEnum.hasMoreElements() ) {
        Object thunk = thunksEnum.nextElement();
        int    index = thunksEnum.getCurrentIndex();
        Object value = thunksEnum.nextElement();

        // Null slots are skipped; a pass that finds no thunk ends the loop.
        if ( thunk != null ) {
          foundSome = true;
          thunks.push(thunk);
          values.push(value);
          indexes.push(Integer.valueOf(index));
        }
      }
      try {
        // Popping runs the collected callbacks in reverse of the enumeration order.
        while ( ! thunks.empty() ) {
          Callback thunk = null;
          Object obj = thunks.pop();
          Object value = values.pop();
          int    index = ((Integer)indexes.pop()).intValue();
    
          try {
            thunk = (Callback) obj;
          } catch ( Throwable e ) {
            System.err.println("lost casting an object into a Callback");
            e.printStackTrace();
          }
    
          try {
            if ( thunk != null ) {
              // The entry is removed before act() runs, so a callback that re-registers itself
              // during act() is kept for the next pass rather than removed.
              removeThunk(thunk, index);
              thunk.act( value );
            }
          } catch ( Throwable e ) {
            // A failing callback is only printed; the remaining callbacks in this pass still run.
            e.printStackTrace();
          }
        }
        count++;
      } catch ( EmptyStackException e ) { }
    } while (foundSome && count < enoughLoops);
  }
}
