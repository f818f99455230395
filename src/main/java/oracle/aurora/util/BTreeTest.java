/*
 * Inserts NITERS randomly picked test objects into a BTree with order-5 nodes, checking each
 * result against a Hashtable of objects already added, then removes each distinct object in random
 * order. Integrity is checked after every change, and an iterator confirms the elements come out
 * in ascending order.
 */
package oracle.aurora.util;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Random;

/**
 * Inserts and removes a fixed number of test objects in a BTree and
 * cross-checks the results against a hash table.
 **/
class BTreeTest {

  static final short INODE_ORDER = 5;
  static final short LNODE_ORDER = 5;
  static final int NITERS = 101;

  public static void main (String[] args) {
    TestObj[] tobjs = new TestObj [NITERS];
    for (int i = 0; i < NITERS; i++) tobjs[i] = new TestObj();

    Hashtable htab = new Hashtable(NITERS);
    Random rnd = new Random(0L);

    final Comparator comp = new Comparator () {
      public int compare (Object obj1, Object obj2) {
	return obj1.hashCode() - obj2.hashCode();
      }
    };

    BTree.oassert.setSuppressionLevel(2);

    BTree bogus = null;

    BTree tree = new BTree(comp, BTree.DEF_PRINTER, INODE_ORDER, LNODE_ORDER);

    PrintWriter out = new PrintWriter(System.out);

    for (int i = 0; i < NITERS; i++) {
      int idx = Math.abs(rnd.nextInt()%NITERS);
      System.out.print(" " + i + "[" + tobjs[idx].hashCode() + "]");
      TestObj result = (TestObj)tree.insert(tobjs[idx]);
      tree.checkIntegrity();
      // Insert yields null exactly when the object was not yet present, so duplicates picked by
      // repeated indices must return non-null.
      Assertion.oassert((htab.get(tobjs[idx]) == null) == (result == null));
      htab.put(tobjs[idx], tobjs[idx]);
    }

    System.out.println();
    tree.printOn(out);
    Assertion.oassert(htab.size() == tree.size());

    final int[] count = new int [1];
    final Object[] last = new Object [1];

    // Checks that the elements are visited in strictly ascending order
    final Iterator itr = new Iterator () {
      public void eval (Object obj) {
	if (count [0] > 0) Assertion.oassert(tree.comparator.compare(last[0], obj) < 0);
	count[0]++;
	last[0] = obj;
      }
    };
    tree.iterate(itr);
    Assertion.oassert(count[0] == htab.size());

    // i is incremented in the condition, so the body runs with i from 1 to htab.size(); htab never
    // shrinks, so after the first removal the tree should hold htab.size()-1.
    for (int i = 0; i++ < htab.size();) {
      int idx;
      // Nulled entries were already removed and objects never drawn were never inserted, so both
      // are skipped.
      do {
	idx = Math.abs(rnd.nextInt()%NITERS);
      } while (tobjs[idx] == null || htab.get(tobjs[idx]) == null);
      TestObj tobj = tobjs[idx];
      tobjs[idx] = null;
      System.out.print(" " + (i-1) + "[" + tobj.hashCode() + "]");
      Assertion.oassert(tree.contains(tobj));
      Assertion.oassert(tree.find(tobj) == tobj);
      Assertion.oassert(tree.replace(tobj) == tobj);
      Assertion.oassert(tree.remove(tobj) == tobj);
      Assertion.oassert(!tree.contains(tobj));
      Assertion.oassert(tree.size() == htab.size()-i);
      tree.checkIntegrity();
      // The iterator's counter and last element are reset so that each pass checks order from
      // scratch.
      count[0] = 0;
      last[0] = null;
      tree.iterate(itr);
    }
    Assertion.oassert(tree.size() == 0);
  }
}
