package oracle.aurora.memoryManager;

/**
 * Something to run later, e.g. at the end of a call; see {@link EndOfCallRegistry}.
 */
public interface Callback
{
  /**
   * Runs the deferred work, given the value it is called with.
   */
  public void act(Object value);
}
