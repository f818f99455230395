/*
 * Walks the bucket list from first and stops on each slot holding a live entry, skipping null and
 * deleted slots; next must return true before get.
 */
package oracle.aurora.util;

import java.util.NoSuchElementException;

public class DynaHashCursor implements Cursor {
  protected DynaHash dh;
  protected HashBucket dhb;
  protected int bIdx;
  protected int idx;

  public DynaHashCursor(DynaHash dh) {
    reset(dh);
  }

  public void reset() {
    reset(dh);
  }

  public void reset(DynaHash dh) {
    this.dh = dh;
    dhb = dh.first;
    idx = -1;
    bIdx = -1;
  }

  public boolean next() {
    if (dhb == null)
      return false;
    // idx becomes the zero-based position of the entry that getIndex reports.
    idx++;
    for (;;) {
      while (++bIdx < dhb.tab.length)
        if ((dhb.tab[bIdx] != null) && (dhb.tab[bIdx] != HashBucket.deleted))
          return true;
      dhb = dhb.next;
      bIdx = -1;
      if (dhb == null)
        return false;
    }
  }

  public Object get() {
    if ((idx < 0) || (dhb == null))
      throw new NoSuchElementException("Cursor is not at an element");
    return dhb.tab[bIdx];
  }

  public int getIndex() {
    return idx;
  }
}
