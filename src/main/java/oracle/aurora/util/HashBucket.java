package oracle.aurora.util;

/**
 * One bucket of a DynaHash: an open-addressing table with linear
 * probing. Removed entries leave the 'deleted' marker so that later
 * probes go on past them. select holds the directory bits that the
 * bucket's entries agree on.
 */
public class HashBucket {
  /**
   * Compared by identity only, so no stored element can be mistaken for it.
   */
  static final Object deleted = new Object();

  Object[] tab;
  int size;
  int removed;
  HashBucket next;
  int select;

  public HashBucket(HashBucket next,int bPower,int select) {
    this.next = next;
    this.select = select;
    // The length is always a power of two; the mask in probe and the shift in start rely on that.
    tab = new Object[1<<bPower];
  }

  /**
   * The start slot takes the high bits of a multiplicative hash, so it
   * does not depend on the low bits that choose the directory slot.
   */
  protected int start(int hash) {
    // The shift keeps log2(length) bits. With 16 slots, the top 4 bits of the product pick the
    // start slot.
    return (hash * 0x9E3779B9) >>> (32 - Integer.numberOfTrailingZeros(tab.length));
  }

  protected static int hashOf(DynaHash dh,Object obj) {
    // With no ident, the element's own hashCode and equals apply.
    return (dh.ident == null) ? obj.hashCode() : dh.ident.hash(obj);
  }

  protected static boolean same(DynaHash dh,Object stored,Object obj,boolean forInsert) {
    if (dh.ident == null)
      return stored.equals(obj);
    // Insert and lookup may match by different rules, so the flag chooses identify or
    // findIdentify.
    return forInsert ? dh.ident.identify(stored,obj) : dh.ident.findIdentify(stored,obj);
  }

  /**
   * For a lookup, returns the slot of the element matching obj (a key),
   * or -1. For an insert, returns the slot of an equal element if there
   * is one, else the first free or deleted slot on the probe path.
   */
  public int probe(DynaHash dh,Object obj,int hash,boolean forInsert) {
    int mask = tab.length - 1;
    int free = -1;
    int i = start(hash);
    // At most one pass over the table, so a table with no free slot still ends the search.
    for (int n = 0; n < tab.length; n++, i = (i + 1) & mask) {
      Object o = tab[i];
      if (o == null) {
        if (!forInsert)
          return -1;
        // The first deleted slot on the path is reused. Reaching null has already shown there is
        // no equal element beyond it.
        return (free == -1) ? i : free;
      }
      if (o == deleted) {
        // A deleted slot does not end the search, since an element may sit beyond it.
        if (free == -1)
          free = i;
      } else if (same(dh,o,obj,forInsert)) {
        return i;
      }
    }
    // A full table with no deleted slot gives -1 for an insert too.
    return forInsert ? free : -1;
  }

  /**
   * Number of slots looked at to find the stored element obj.
   */
  public int succProbeLength(DynaHash dh,Object obj,int hash) {
    int mask = tab.length - 1;
    int i = start(hash);
    for (int n = 1; n <= tab.length; n++, i = (i + 1) & mask) {
      // Identity, not equality: obj must be the stored element itself. If it is absent, the full
      // length is returned.
      if (tab[i] == obj)
        return n;
    }
    return tab.length;
  }

  /**
   * Number of slots looked at before a lookup of an absent element with
   * this hash stops at a free slot.
   */
  public int failProbeLength(DynaHash dh,int hash) {
    int mask = tab.length - 1;
    int i = start(hash);
    for (int n = 1; n <= tab.length; n++, i = (i + 1) & mask) {
      if (tab[i] == null)
        return n;
    }
    return tab.length;
  }

  /**
   * Doubles the table in place, dropping the deleted markers.
   */
  public void grow(DynaHash dh) {
    rehash(dh,tab.length * 2);
  }

  protected void rehash(DynaHash dh,int length) {
    Object[] old = tab;
    tab = new Object[length];
    // Live entries never outnumber the new slots, so probe always finds a free one here.
    size = 0;
    removed = 0;
    for (int i = 0; i < old.length; i++) {
      if ((old[i] != null) && (old[i] != deleted)) {
        tab[probe(dh,old[i],hashOf(dh,old[i]),true)] = old[i];
        size++;
      }
    }
  }

  /**
   * Hands every live entry back to the DynaHash, which places it through
   * its directory. On a merge the receiving bucket first drops its
   * deleted markers (DynaHash.reinsert fills a slot without counting
   * them), and grows when it would pass its fill limit.
   */
  public void reinsert(DynaHash dh,boolean merge) {
    for (int i = 0; i < tab.length; i++) {
      Object o = tab[i];
      if ((o == null) || (o == deleted))
        continue;
      if (merge) {
        // The target bucket is found the same way DynaHash's directory places o.
        HashBucket hb = dh.buckets[hashOf(dh,o) & dh.dMask];
        // Example: with a fill factor of 0.75 and 8 slots the limit is 6, so a bucket already
        // holding 6 first grows to 16.
        if (hb.size + 1 > (int)(dh.fillFactor * hb.tab.length))
          hb.grow(dh);
        else if (hb.removed > 0)
          hb.rehash(dh,hb.tab.length);
      }
      dh.reinsert(o);
    }
  }

  /**
   * Checks the counts, that every entry belongs to this bucket's
   * directory slots and that a probe finds it.
   */
  public void checkIntegrity(DynaHash dh,int dirSlot) {
    int live = 0;
    int dead = 0;
    for (int i = 0; i < tab.length; i++) {
      Object o = tab[i];
      if (o == null)
        continue;
      if (o == deleted) {
        dead++;
        continue;
      }
      live++;
      int hash = hashOf(dh,o);
      // The entry's hash must map to this bucket in the directory.
      DynaHash.oassert.oassert(dh.buckets[hash & dh.dMask] == this);
      // The insert probe must land on the entry's own slot, with no equal element earlier on its
      // path and no null gap before it.
      DynaHash.oassert.oassert(probe(dh,o,hash,true) == i);
    }
    DynaHash.oassert.oassert(live == size);
    DynaHash.oassert.oassert(dead == removed);
    DynaHash.oassert.oassert(dh.buckets[dirSlot] == this);
  }
}
