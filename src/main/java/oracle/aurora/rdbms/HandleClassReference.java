/*
 * A class reference backed either by a loaded VMClass or by a database ClassHandle, which fills in
 * the missing side on first use and caches it. Handle-backed references come from localReferences.
 * It walks a class handle's referenced handles, reuses any reference the top-level table already
 * holds and registers new ones. Each new reference keeps its referrer, and lookupIndex later finds
 * the class's slot in that referrer's cross-reference table. copyOf rebuilds a reference against
 * the referrer as the current top table holds it.
 */
package oracle.aurora.rdbms;

import oracle.aurora.vm.IUClassLoader;
import oracle.aurora.vm.IUHandle;
import oracle.aurora.vm.VMClassHandle;
import oracle.aurora.zephyr.util.Debug;
import oracle.aurora.zephyr.vm.VMClass;
import oracle.aurora.zephyr.vm.VMClassReference;
import oracle.aurora.zephyr.vm.VMType;

public class HandleClassReference extends VMClassReference.VMClassClassReference {
  /**
   * Set only when the constructor receives a ClassHandle, or later by handle(); until then it
   * stays null.
   */
  private ClassHandle _handle;
  private VMClassReference _referrer;
  private int _lookupIndex;

  public HandleClassReference(VMClass vmClass) {
    super(vmClass);
    _vmClass = vmClass;
  }

  /**
   * Used by localReferences; the index -1 marks it unknown so lookupIndex() computes it on demand.
   */
  private HandleClassReference(VMClassHandle handle, VMClassReference referrer) {
    this(handle, null, -1, referrer);
  }

  private HandleClassReference(VMClassHandle handle, VMClass vmClass, int lookupIndex, VMClassReference referrer) {
    super(handle);
    if (handle instanceof ClassHandle) _handle = (ClassHandle)handle;
    _lookupIndex = lookupIndex;
    _referrer = referrer;
  }

  public VMClass vmClass() {
    // If loading through the handle fails, vmClass(handle) returns null, the field stays null and
    // the next call tries again.
    if (_vmClass == null) _vmClass = vmClass(_handle);
    return _vmClass;
  }

  public VMType vmType() {
    return vmClass();
  }

  public VMClassReference referrer() { return _referrer; }

  /**
   * Finds the handle through the class's IU loader when it has one, otherwise by name in the
   * schema fixed by the class's owner number. Shared private classes are rejected with
   * InternalError, and a non-ClassHandle from the IU loader gives null.
   */
  private static ClassHandle handleFor(VMClass vmClass) {
    if (vmClass.isSharedPrivate()) throw new InternalError("shared private handleFor " + vmClass);
    ClassLoader loader = vmClass.classLoader();
    Schema sch = Schema.lookupFixed(vmClass.ownerNumber());
    String name = vmClass.toString();
    if (loader != null && loader instanceof IUClassLoader) {
      IUHandle iuhand = ((IUClassLoader)loader).findClassHandle(name);
      return iuhand instanceof ClassHandle ? (ClassHandle)iuhand : null;
    }
    else return Handle.lookupClass(name, sch);
  }


  public ClassHandle handle() {
    if (_handle == null) _handle = handleFor(_vmClass);
    return _handle;
  }

  private static ClassHandle handleFor(VMClassReference classRef) {
    VMClass vmClass = classRef.vmClass();
    return handleFor(vmClass);
  }

  /**
   * Any exception while loading or mapping the class is printed, and null is returned instead of
   * thrown.
   */
  public static VMClass vmClass(ClassHandle handle) {
    VMClass vmClass = null;
    try {
      Class cl = handle.loadClass();
      vmClass = VMClass.getVMClass(cl);
    }
    catch (Exception e) {
      System.out.println("Lost looking up vmClass for " + handle + ", " + e);
    }
    return vmClass;
  }

  /**
   * Computed once from the referrer's cross-reference table, so a referrer is required while the
   * index is -1. The cast narrows to short: an index of 40000 would come back as -25536.
   */
  public short lookupIndex() {
    if (_lookupIndex == -1) {
      _lookupIndex = _referrer.vmClass().xrefIndexOf(vmClass());
      Debug.assert_(_lookupIndex != -1, "Could not find xref index of " + vmClass() + " from " + _referrer.vmClass());
    }
    return (short)_lookupIndex;
  }

  public int lookupType() { return 4; }

  /**
   * Built once from handle(); if localReferences fails it returns null, so the next call builds
   * again.
   */
  public VMClassReference[] myClassReferences() {
    if (_myReferences == null) {
      _myReferences = localReferences(this, handle());
    }
    return _myReferences;
  }

  /**
   * Keeps the array in the order of referencedClassHandles, registering each newly made reference
   * in the top table so later walks reuse it. Any exception is printed and null is returned,
   * discarding a partly filled array.
   */
  private static VMClassReference[] localReferences(VMClassReference referrer, ClassHandle handle) {
    VMClassReference.TopLevelClassReference top = VMClassReference.top();
    try {
      ClassHandle[] handles = handle.referencedClassHandles();
      VMClassReference[] refs = new VMClassReference[handles.length];
      for (int i = 0; i < handles.length; i++) {
        VMClassReference ref = top.getClassReference(handles[i], false);
        if (ref == null) {
          ref = new HandleClassReference(handles[i], referrer);
          top.setClassRef(handles[i], ref);
        }
        refs[i] = ref;
      }
      return refs;
    }
    catch (Exception e) {
      System.out.println("Lost looking up handle refs from " + handle + ", " + e);
      return null;
    }
  }

  /**
   * Handle-backed references use their cached handle; any other reference derives one from its
   * loaded class.
   */
  public static VMClassReference[] localReferences(VMClassReference classRef) {
    ClassHandle handle = classRef instanceof HandleClassReference ? ((HandleClassReference)classRef).handle() :
    handleFor(classRef);
    return localReferences(classRef, handle);
  }

  /**
   * The referrer is looked up afresh in the current top table by its class handle, while the
   * class, handle and index, even -1, are copied as they stand.
   */
  public VMClassReference copyOf() {
    VMClassReference referrer = _referrer == null ? null : VMClassReference.top().getClassReference(_referrer.vmClassHandle(), true);
    return new HandleClassReference(_classHand, _vmClass, _lookupIndex, referrer);
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (_referrer != null) sb.append(_referrer);
    else sb.append("(TOP HANDLE)");
    sb.append("@H");
    if (_lookupIndex != -1) sb.append(_lookupIndex);
    sb.append(" -> ");
    if (_vmClass != null) sb.append(_vmClass);
    else sb.append(_handle);
    return sb.toString();
  }


  private static String dotName(String nm) {
    return nm.replace('/', '.');
  }
  private static String slashName(String nm) {
    return nm.replace('.', '/');
  }
}
