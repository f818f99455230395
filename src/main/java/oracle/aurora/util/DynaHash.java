/*
 * Keeps a set of objects in an extendible hash: a directory indexed by the low dPower bits of each
 * hash points to HashBucket tables, and several directory slots can share one bucket. Each
 * operation takes the hash from the Identifier, or from hashCode when it is null, masks it with
 * dMask to pick a bucket, and lets HashBucket.probe find the slot; removal leaves a deleted
 * marker. After an insert, checkIfFull splits a fixed-size bucket, first doubling the directory
 * with grow if needed, or enlarges an already resized one. After a remove, checkIfLow may merge a
 * bucket into its sibling. Every distinct bucket is also chained from first, and size, the cursor
 * and getStats walk that chain.
 */
package oracle.aurora.util;

public class DynaHash {

  /**
   * Supplies hash and equality for stored objects. insert, replace, contains and getStats call
   * hash, while find and remove call findHash; when null, hashCode is used instead.
   */
  protected Identifier ident;
  /**
   * Each fixed bucket has 1<<bPower slots, 256 with DEF_BPOWER. In this class bMask is only
   * compared against that count in checkIntegrity.
   */
  protected int bPower;
  protected int bMask;
  /**
   * Number of low hash bits used to index the directory. Slots 0 to (1<<dPower)-1 are live, and
   * dMask selects them. It starts at 0, so every hash first goes to buckets[0].
   */
  protected int dPower;
  protected int dMask;

  protected float fillFactor;
  /**
   * fillLimit is the entry count a fixed bucket may exceed before it is split (0.7 * 256 = 179 by
   * default). lowLimit is the tombstone count past which a sparse bucket is merged (0.4 * 256 =
   * 102).
   */
  protected int fillLimit;
  protected int lowLimit;

  /**
   * Directory array. Its length can exceed the 1<<dPower slots in use, since the constructor sizes
   * it to 1<<initDPower and grow reallocates only when the array runs short.
   */
  protected HashBucket[] buckets;

  /**
   * Head of a singly linked list through HashBucket.next that holds each distinct bucket once,
   * however many directory slots point to it.
   */
  protected HashBucket first;

  public DynaHash() {
    this(DEF_IDENT,DEF_BPOWER,DEF_INIT_DPOWER,DEF_FILL,DEF_LOW);
  }

  public DynaHash(Identifier ident) {
    this(ident,DEF_BPOWER,DEF_INIT_DPOWER,DEF_FILL,DEF_LOW);
  }

  public DynaHash(Identifier ident,int bPower) {
    this(ident,bPower,DEF_INIT_DPOWER,DEF_FILL,DEF_LOW);
  }

  public DynaHash(Identifier ident,int bPower,int initDPower) {
    this(ident,bPower,initDPower,DEF_FILL,DEF_LOW);
  }

  public DynaHash(Identifier ident,int bPower,int initDPower,float fill) {
    this(ident,bPower,initDPower,fill,DEF_LOW);
  }

  /**
   * initDPower only presizes the directory array (8 slots by default). dPower stays 0, so a single
   * bucket with a select of 0 serves all hashes until the first split. fill and low are scaled by
   * the fixed bucket size into fillLimit and lowLimit.
   */
  public DynaHash(Identifier ident,int bPower,int initDPower,
				      float fill,float low) {
    this.ident = ident;
    this.bPower = bPower;
    bMask = (1<<bPower) - 1;
    dPower = 0;
    dMask = 0;
    buckets = new HashBucket[1<<initDPower];
    buckets[0] = first = new HashBucket(null,bPower,0);
    fillFactor = fill;
    fillLimit = (int) (fillFactor * (1<<bPower));
    lowLimit = (int) (low * (1<<bPower));
  }

  /**
   * Starting from a fixed seed, XORs each byte into h and then multiplies by 17, since (q<<4)+q is
   * 17q. An empty array returns the seed, and a null array throws NullPointerException. The char
   * and short versions multiply by 257, and the int and float versions by 65537.
   */
  public static int getValueHash(byte[] vect) {
    int h = 0x17b91;
    int q = 0;
    for (int i=0; i<vect.length; i++) {
      q = vect[i];
      q ^= h;
      h = (q<<4) + q;
    }
    return h;
  }

  public static int getValueHash(char[] vect) {
    int h = 0x17b91;
    int q = 0;
    for (int i=0; i<vect.length; i++) {
      q = vect[i];
      q ^= h;
      h = (q<<8) + q;
    }
    return h;
  }

  public static int getValueHash(short[] vect) {
    int h = 0x17b91;
    int q = 0;
    for (int i=0; i<vect.length; i++) {
      q = vect[i];
      q ^= h;
      h = (q<<8) + q;
    }
    return h;
  }

  public static int getValueHash(int[] vect) {
    int h = 0x17b91;
    int q = 0;
    for (int i=0; i<vect.length; i++) {
      q = vect[i];
      q ^= h;
      h = (q<<16) + q;
    }
    return h;
  }

  /**
   * Mixes two ints per element: first the low 32 bits, then (int)(v >> 16), which is bits 16 to
   * 47, so bits 48 to 63 take no part.
   */
  public static int getValueHash(long[] vect) {
    int h = 0x17b91;
    int q = 0;
    for (int i=0; i<vect.length; i++) {
      q = (int) vect[i];
      q ^= h;
      h = (q<<16) + q;
      q = (int) (vect[i] >> 16);
      q ^=h;
      h = (q<<16) + q;
    }
    return h;
  }

  /**
   * Hashes the raw bit pattern from floatToIntBits, which maps every NaN to one canonical pattern.
   */
  public static int getValueHash(float[] vect) {
    int h = 0x17b91;
    int q = 0;
    for (int i=0; i<vect.length; i++) {
      q = Float.floatToIntBits(vect[i]);
      q ^= h;
      h = (q<<16) + q;
    }
    return h;
  }

  /**
   * Applies the same two-step mixing as the long version to the result of doubleToLongBits.
   */
  public static int getValueHash(double[] vect) {
    int h = 0x17b91;
    int q = 0;
    for (int i=0; i<vect.length; i++) {
      long bits = Double.doubleToLongBits(vect[i]);
      q = (int) bits;
      q ^= h;
      h = (q<<16) + q;
      q = (int) (bits >> 16);
      q ^=h;
      h = (q<<16) + q;
    }
    return h;
  }

  /**
   * XORs the hashCode of each non-null element, so element order does not matter and an empty or
   * all-null array yields 0.
   */
  public static int getValueHash(Object[] vect) {
    int result = 0;
    for (int i=0; i<vect.length; i++) {
      if (vect[i] != null)
        result = result ^ vect[i].hashCode();
    }
    return result;
  }

  /**
   * Compares element by element after a fast length check; both arrays must be non-null. The same
   * scheme repeats for each element type below.
   */
  public static boolean getValueEquality(byte[] vect1,byte[] vect2) {
    if (vect1.length != vect2.length)
      return false;
    for (int i=0; i<vect1.length; i++) {
      if (vect1[i] != vect2[i])
        return false;
    }
    return true;
  }

  public static boolean getValueEquality(char[] vect1,char[] vect2) {
    if (vect1.length != vect2.length)
      return false;
    for (int i=0; i<vect1.length; i++) {
      if (vect1[i] != vect2[i])
        return false;
    }
    return true;
  }

  public static boolean getValueEquality(short[] vect1,short[] vect2) {
    if (vect1.length != vect2.length)
      return false;
    for (int i=0; i<vect1.length; i++) {
      if (vect1[i] != vect2[i])
        return false;
    }
    return true;
  }

  public static boolean getValueEquality(int[] vect1,int[] vect2) {
    if (vect1.length != vect2.length)
      return false;
    for (int i=0; i<vect1.length; i++) {
      if (vect1[i] != vect2[i])
        return false;
    }
    return true;
  }

  public static boolean getValueEquality(long[] vect1,long[] vect2) {
    if (vect1.length != vect2.length)
      return false;
    for (int i=0; i<vect1.length; i++) {
      if (vect1[i] != vect2[i])
        return false;
    }
    return true;
  }

  /**
   * Uses numeric != here and in the double version, so a NaN element never matches and 0.0 matches
   * -0.0.
   */
  public static boolean getValueEquality(float[] vect1,float[] vect2) {
    if (vect1.length != vect2.length)
      return false;
    for (int i=0; i<vect1.length; i++) {
      if (vect1[i] != vect2[i])
        return false;
    }
    return true;
  }

  public static boolean getValueEquality(double[] vect1,double[] vect2) {
    if (vect1.length != vect2.length)
      return false;
    for (int i=0; i<vect1.length; i++) {
      if (vect1[i] != vect2[i])
        return false;
    }
    return true;
  }

  /**
   * Calls equals on vect1's elements, so each of them must be non-null.
   */
  public static boolean getValueEquality(Object[] vect1,Object[] vect2) {
    if (vect1.length != vect2.length)
      return false;
    for (int i=0; i<vect1.length; i++) {
      if (!vect1[i].equals(vect2[i]))
        return false;
    }
    return true;
  }

  public Identifier getIdentifier() {
    return ident;
  }

  /**
   * Probes with the flag false; in that mode probe returns -1 when no stored object matches.
   */
  public boolean contains(Object obj) {
    int hash = (ident == null) ? obj.hashCode() : ident.hash(obj);
    HashBucket hb = buckets[hash&dMask];
    return hb.probe(this,obj,hash,false) != -1;
  }

  /**
   * Hashes with findHash instead of hash, and returns the object stored in the matching slot
   * rather than obj.
   */
  public Object find(Object obj) {
    int hash = (ident == null) ? obj.hashCode() : ident.findHash(obj);
    HashBucket hb = buckets[hash&dMask];
    int idx = hb.probe(this,obj,hash,false);
    return (idx == -1) ? null : hb.tab[idx];
  }

  /**
   * Adds obj only if no match exists. A match is returned unchanged and nothing is modified, while
   * null means obj was stored. With the flag true, probe yields a slot that holds either a live
   * match, null or the deleted marker.
   */
  public Object insert(Object obj) {
    int hash = (ident == null) ? obj.hashCode() : ident.hash(obj);
    HashBucket hb = buckets[hash&dMask];
    int idx = hb.probe(this,obj,hash,true);
    if ((hb.tab[idx] != null) && (hb.tab[idx] != HashBucket.deleted))
      return hb.tab[idx];
    // Reusing a tombstone lowers removed, which keeps the tombstone count that checkIfLow relies
    // on accurate.
    if (hb.tab[idx] == HashBucket.deleted) {
      hb.removed--;
    }
    hb.tab[idx] = obj;
	  hb.size++;
    // Must follow size++ because the test compares the new size. A split rehashes this bucket's
    // entries, so hb and idx are not reused afterwards.
    checkIfFull(hb);
    return null;
  }

  /**
   * Stores obj wherever probe points, with no match check, no tombstone accounting and no
   * checkIfFull, so it never triggers a split or grow. The target bucket is whatever the directory
   * currently holds for the hash.
   */
  protected void reinsert(Object obj) {
    int hash = (ident == null) ? obj.hashCode() : ident.hash(obj);
    HashBucket hb = buckets[hash & dMask];
    hb.tab[hb.probe(this,obj,hash,true)] = obj;
    hb.size++;
  }

  /**
   * Works like insert, except that a live match is overwritten by obj and the previous object is
   * returned.
   */
  public Object replace(Object obj) {
    int hash = (ident == null) ? obj.hashCode() : ident.hash(obj);
    HashBucket hb = buckets[hash&dMask];
    int idx = hb.probe(this,obj,hash,true);
    if ((hb.tab[idx] != null) && (hb.tab[idx] != HashBucket.deleted)) {
      Object old = hb.tab[idx];
      hb.tab[idx] = obj;
      return old;
    }
    if (hb.tab[idx] == HashBucket.deleted) {
      hb.removed--;
    }
    hb.tab[idx] = obj;
    hb.size++;
    checkIfFull(hb);
    return null;
  }

  /**
   * Leaves HashBucket.deleted in the slot and moves one count from size to removed, then lets
   * checkIfLow decide on a merge. Returns the stored object, or null when nothing matched.
   */
  public Object remove(Object obj) {
    int hash = (ident == null) ? obj.hashCode() : ident.findHash(obj);
    HashBucket hb = buckets[hash&dMask];
    int idx = hb.probe(this,obj,hash,false);
    if (idx == -1)
      return null;
    Object old = hb.tab[idx];
    hb.tab[idx] = HashBucket.deleted;
    hb.size--;
    hb.removed++;
    checkIfLow(hb);
    return old;
  }

  public Cursor enumerate() {
    return new DynaHashCursor(this);
  }

  /**
   * Calls itr.eval once per live entry, in bucket-list order.
   */
  public void iterate(Iterator itr) {
    DynaHashCursor curs = new DynaHashCursor(this);
    while (curs.next()) {
      itr.eval(curs.get());
    }
  }

  /**
   * Length of the directory array, which may exceed the 1<<dPower slots in use; with the defaults
   * it starts at 8 while only one slot is live.
   */
  public int dirSize() {
    return buckets.length;
  }

  /**
   * Counts distinct buckets by walking the list from first, in linear time.
   */
  public int buckets() {
    int result = 0;
    for (HashBucket hb = first; hb!=null; hb=hb.next)
      result++;
    return result;
  }

  public int bucketSize() {
    return (1<<bPower);
  }

  public int bucketCapacity() {
    return fillLimit;
  }

  public int size() {
    int result = 0;
    for (HashBucket hb = first; hb!=null; hb=hb.next)
      result += hb.size;
    return result;
  }

  /**
   * Charges each bucket at fillLimit, including resized buckets whose own limit is larger.
   */
  public int capacity() {
    return buckets() * fillLimit;
  }

  /**
   * True while hb still has the standard slot count; a bucket whose table checkIfFull has resized
   * returns false.
   */
  public boolean isFixed(HashBucket hb) {
    return hb.tab.length == (1 << bPower);
  }

  /**
   * Walks every bucket once. Utilization is size over table length times fillFactor, deleted is
   * removed over table length, and buckets are sampled as fixed or overflow by their table length.
   * For each live entry it samples the successful probe length for that entry and the failing
   * probe length for its hash, so probe figures are weighted by entry count.
   */
  public DynaHashStats getStats() {
    DynaHashStats st = new DynaHashStats();
    st.dirSize = dirSize();
    st.fixedBucketSize = (1 << bPower);
    Statistics overflowBucketSize = new Statistics();
    st.fixedBucketCapacity = bucketCapacity();
    Statistics overflowBucketCapacity = new Statistics();
    Statistics totalSize = new Statistics();
    Statistics fixedSize = new Statistics();
    Statistics overflowSize = new Statistics();
    Statistics utilization = new Statistics();
    Statistics fixedUtilization = new Statistics();
    Statistics overflowUtilization = new Statistics();
    Statistics deleted = new Statistics();
    Statistics succ = new Statistics();
    Statistics fail = new Statistics();
    for (HashBucket hb = first; hb!=null; hb=hb.next) {
      totalSize.sample(hb.size);
      float util = (float) (hb.size/(hb.tab.length * fillFactor));
      utilization.sample(util);
      if (hb.tab.length == (1<<bPower)) {
        fixedSize.sample(hb.size);
        fixedUtilization.sample(util);
      } else {
        overflowBucketSize.sample(hb.tab.length);
        overflowBucketCapacity.sample(hb.tab.length * fillFactor);
        overflowSize.sample(hb.size);
        overflowUtilization.sample(util);
      }
      deleted.sample((float) hb.removed/(float)hb.tab.length);
      for (int i=0; i<hb.tab.length; i++) {
        if ((hb.tab[i] != null) && (hb.tab[i] != HashBucket.deleted)) {
          int hash = (ident == null) ? hb.tab[i].hashCode() : ident.hash(hb.tab[i]);
          succ.sample(hb.succProbeLength(this,hb.tab[i],hash));
          fail.sample(hb.failProbeLength(this,hash));
        }
      }
    }
    st.buckets = (int) totalSize.nSamples();
    st.fixedBuckets = (int) fixedSize.nSamples();
    st.overflowBuckets = (int) overflowSize.nSamples();
    st.meanOverflowBucketSize = (float) overflowBucketSize.mean();
    st.sigmaOverflowBucketSize = (float)overflowBucketSize.stdDev();
    st.meanOverflowBucketCapacity = (float) overflowBucketCapacity.mean();
    st.sigmaOverflowBucketCapacity = (float)overflowBucketCapacity.stdDev();
    st.totalSize = (int) totalSize.total();
    st.fixedSize = (int) fixedSize.total();
    st.overflowSize = (int) overflowSize.total();
    // fixedCapacity is exact, while overflowCapacity sums float capacities and truncates only
    // once.
    st.fixedCapacity = st.fixedBuckets * st.fixedBucketCapacity;
    st.overflowCapacity = (int) overflowBucketCapacity.total();
    st.capacity = st.fixedCapacity + st.overflowCapacity;
    // Buckets per directory array slot; dirSize is the array length, not just the live slots.
    st.dirUtilization = (float) st.buckets / (float)st.dirSize;
    st.meanUtilization = (float) utilization.mean();
    st.meanFixedUtilization = (float) fixedUtilization.mean();
    st.meanOverflowUtilization = (float) overflowUtilization.mean();
    st.sigmaUtilization = (float)utilization.stdDev();
    st.sigmaFixedUtilization = (float)fixedUtilization.stdDev();
    st.sigmaOverflowUtilization = (float)overflowUtilization.stdDev();
    st.meanDeleted = (float)deleted.mean();
    st.sigmaDeleted = (float)deleted.stdDev();
    st.meanSuccProbeLength = (float)succ.mean();
    st.sigmaSuccProbeLength = (float)succ.stdDev();
    st.meanFailProbeLength = (float)fail.mean();
    st.sigmaFailProbeLength = (float)fail.stdDev();
    return st;
  }

  /**
   * A fixed bucket splits once it holds more than fillLimit entries (180 of 256 by default). A
   * bucket that is already larger grows again past fillFactor times its own length, e.g. at 359
   * entries in a 512-slot table.
   */
  protected final void checkIfFull(HashBucket hb) {
    if (hb.tab.length == (1<<bPower)) {
      if (hb.size > fillLimit)
	split(hb);
    } else {
      if (hb.size > (int)(fillFactor * hb.tab.length))
	hb.grow(this);
    }
  }

  /**
   * Scans the bucket list linearly. Returns null for the head and fails the assertion if hb is not
   * linked.
   */
  protected HashBucket prev(HashBucket hb) {
    if (first == hb)
      return null;
    for (HashBucket prev = first; (prev != null); prev = prev.next)
      if (prev.next == hb)
        return prev;
    oassert.oassert(false);
    return null;
  }

  /**
   * Detaches hb from the list and clears its next link; hb must be in the list, or prev fails its
   * assertion.
   */
  protected void unlink(HashBucket hb) {
    if (first == hb) {
      first = hb.next;
      hb.next = null;
      return;
    }
    HashBucket prev = prev(hb);
    prev.next = hb.next;
    hb.next = null;
  }

  /**
   * Splits on the lowest directory bit that hb does not yet distinguish. select holds the bits
   * hb's slots already differ on, so wild is the free ones, and if none remain the directory is
   * doubled first. Example for the first split: dMask 0 gives wild 0, grow sets dMask 1, wild
   * becomes 1 and pMask 1, so slot 0 goes to hb0 and slot 1 to hb1.
   */
  protected void split(HashBucket hb) {
    int wild = ~hb.select & dMask;
    if (wild == 0) {
      grow();
      wild = ~hb.select & dMask;
    }
    int pMask;
    // pMask ends as the lowest set bit of wild, which is nonzero at this point.
    for (pMask=1; (wild & pMask) == 0; pMask <<= 1)
      ;
    unlink(hb);
    // Both halves get the same select and are told apart only by the directory slots pointing at
    // them. Those slots must be set before hb's entries are reinserted.
    HashBucket hb0 = first = new HashBucket(first,bPower,hb.select | pMask);
    HashBucket hb1 = first = new HashBucket(first,bPower,hb.select | pMask);
    for (int i=0; i<(1<<dPower); i++) {
      if (buckets[i] == hb) {
        buckets[i] = ((i & pMask) == 0) ? hb0 : hb1;
      }
    }
    // hb's entries go back through the updated directory, which fills hb0 and hb1.
    hb.reinsert(this,false);
    // fraction is the smaller half's share of the entries. For example, 10 and 170 entries give
    // 10/180 ≈ 0.056, which is below MIN_SPLIT_FRACTION.
    float fraction = (hb0.size <= hb1.size) ?
                     (float)hb0.size / (float)(hb0.size + hb1.size) :
                     (float)hb1.size / (float)(hb0.size + hb1.size);
    // Too lopsided a split: undo it and grow the bucket instead
    if (fraction < MIN_SPLIT_FRACTION) {
      unlink(hb1);
      unlink(hb0);
      // hb returns to the head of the list and reclaims every directory slot given to either half
      // before its table is enlarged.
      hb.next = first;
      first = hb;
      for (int i=0; i<(1<<dPower); i++) {
        if ((buckets[i] == hb0) || (buckets[i] == hb1))
          buckets[i] = hb;
      }
      hb.grow(this);
    }
    return;
  }

  /**
   * Doubles the live directory. The array is reallocated to twice the live size only when it is
   * too short; then each new upper slot i+2^d copies slot i, so every hash still reaches the same
   * bucket once dMask gains a bit. With an 8-slot array, the first three doublings need no new
   * array.
   */
  protected void grow() {
    if (buckets.length < (1<<(dPower+1))) {
      HashBucket[] oldBuckets = buckets;
      buckets = new HashBucket[1<<(dPower+1)];
      for (int i=0; i<oldBuckets.length; i++)
        buckets[i] = oldBuckets[i];
    }
    for (int i=0; i<(1<<dPower); i++)
      buckets[i+(1<<dPower)] = buckets[i];
    dPower++;
    dMask = (1 << dPower) - 1;
  }

  /**
   * Merges when hb is empty, or when it holds more than lowLimit tombstones and fewer than half of
   * fillLimit entries (over 102 and under 89 with the defaults).
   */
  protected final void checkIfLow(HashBucket hb) {
    if ((hb.size == 0) ||
        ((hb.removed > lowLimit) &&
         (hb.size < fillLimit/2)))
      merge(hb);
  }

  /**
   * Reverses a split. pMask is the highest bit of select below 1<<dPower, and each slot of hb is
   * pointed at the slot that differs only in that bit, whose bucket then drops pMask from its
   * select. A select of 0 means hb's slots differ on no bit, so it has no sibling.
   */
  protected void merge(HashBucket hb) {
    if (hb.select == 0)
      return;
    int pMask;
    for (pMask = 1<<(dPower-1); (hb.select & pMask) == 0; pMask >>= 1)
      ;
    for (int i=0; i<(1<<dPower); i++) {
      if (buckets[i] == hb) {
        int alt = ((i & pMask) == 0) ? (i | pMask) : (i & ~pMask);
        buckets[alt].select &= ~pMask;
        buckets[i] = buckets[alt];
      }
    }
    // Must follow the directory update so that hb's entries rehash into the sibling.
    unlink(hb);
    hb.reinsert(this,true);
    return;
  }

  /**
   * Asserts that bMask agrees with bPower and that each live directory slot is set, then has that
   * slot's bucket check itself against its index.
   */
  protected void checkIntegrity() {
    oassert.oassert(bMask == (1<<bPower) - 1);
    for (int i=0; i<(1<<dPower); i++) {
      oassert.oassert(buckets[i] != null);
      buckets[i].checkIntegrity(this,i);
    }
  }

  protected static Assertion oassert = new Assertion();

  /**
   * Defaults: 256-slot buckets, an 8-slot initial directory array, splitting past 70% fill and
   * merging past 40% tombstones.
   */
  public static final int DEF_BPOWER = 8;
  public static final int DEF_INIT_DPOWER = 3;
  public static final float DEF_FILL = 0.7f;
  public static final float DEF_LOW = 0.4f;

  /**
   * A split whose smaller half holds under 10% of the entries is undone.
   */
  protected static final float MIN_SPLIT_FRACTION = 0.1f;

  /**
   * Matches stored objects by identity, using identityHashCode and == for both the insert and the
   * find paths.
   */
  public static final Identifier DEF_IDENT = new Identifier() {
    public int hash(Object obj) {
      return System.identityHashCode(obj);
    }
    public int findHash(Object obj) {
      return System.identityHashCode(obj);
    }
    public boolean identify(Object obj1,Object obj2) {
      return obj1 == obj2;
    }
    public boolean findIdentify(Object obj1,Object obj2) {
      return obj1 == obj2;
    }
  };
}
