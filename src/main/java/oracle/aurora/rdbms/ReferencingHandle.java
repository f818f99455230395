/*
 * Handle base class for objects that reference classes. One native query returns either the
 * referenced class names or handle holders. The public methods wrap it, replace a null result with
 * an empty array, and add context to KGEException messages.
 */
package oracle.aurora.rdbms;

public abstract class ReferencingHandle extends Handle 
{
  ReferencingHandle(String name, Schema schema, long index, byte[] timestamp)
  {
    super(name, schema, index, timestamp);
  }

  private native Object[] referencedClasses(boolean namesOnly,
					    String parent)
       throws ObjectTypeChangedException;
/**
*
* @returns the full names of classes directly referenced by this handle
*/

  public String[] referencedClassNames() throws ObjectTypeChangedException
  {
    String[] x = null;
    try {
      x = (String[])referencedClasses(true, null);
    } catch (KGEException e) {
      e.amendMessageAndRethrow(this+".referencedClassNames");
    }
    // A null from the native call means no references, so an empty array is returned instead.
    if (x == null) x = new String[0];
    return x;
  }

/**
* Returns holders for the directly referenced classes, with their
* handles interned.
*/
  public HandleHolder[] referencedClassHandleHolders()
       throws ObjectTypeChangedException
  {
    HandleHolder[] holders = null;
    try {
      holders = (HandleHolder[])referencedClasses(false, null);
    } catch (KGEException e) {
      e.amendMessageAndRethrow(this+".referencedClassHandles");
    }
    if (holders == null) holders = new HandleHolder[0];
    // Each holder's handle is replaced by the interned ClassHandle, so referencedClassHandles can
    // cast it directly.
    for (int i = 0, length = holders.length; i < length; i++)
      holders[i].handle = ClassHandle.intern(holders[i]);
    return holders;
  }

  public ClassHandle[] referencedClassHandles()
       throws ObjectTypeChangedException
  {
    HandleHolder[] holders = referencedClassHandleHolders();
    if (holders == null) return null;
    ClassHandle[] handles = new ClassHandle[holders.length];
    for (int i = 0, length = handles.length; i < length; i++)
      handles[i] = (ClassHandle)holders[i].handle;
    return handles;
  }
}
