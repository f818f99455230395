package oracle.aurora.util;

import java.io.PrintWriter;

/**
 * Base of BTree leaves and inner nodes. It holds the shared size, parent and slots, and runs the
 * full/low rebalancing through the parent.
 */
abstract class BTreeNode {

  /**
   * There is a trade-off in exchanging linear search for the comparatively more
   * expense way of binary search. As a rule of thumb, if the size is small,
   * binary search is more expensive. The value of BSEARCH_CUTOFF can be
   * experimentally adjusted.
   **/
  static final int BSEARCH_CUTOFF = 9;

  protected BTree tree;
  protected BTreeINode parent;
  protected Object[] slots;
  /**
   * size is a short, so a node order must stay within the short range.
   */
  protected short size;

  /**
   * Create a new, empty node.
   **/
  BTreeNode (BTree tree, BTreeINode parent) {
    this.tree = tree;
    this.parent = parent;
  }

  static final int INDENT_SIZE = 2;

  void printOn (PrintWriter out) { printOn(out, false, 0); }
  void printOn (PrintWriter out, boolean recurse) { printOn(out, recurse, 0); }

  void printOn (PrintWriter out, boolean recurse, int level) {
    out.print("tree: " + tree.hashCode() +
	      ", parent: ");
    if (parent != null) {
      out.print(parent.hashCode());
    } else {
      out.print("<none>");
    }
    out.println(", size: " + size);
  }

  static void printOn (PrintWriter out, BTreeNode node, boolean recurse, int level) {
    if (recurse) {
      if (node != null) {
	node.printOn(out, recurse, level);
      } else {
	indentOn(out, level);
	out.println("<Null Node>");
      }
    } else {
      if (node != null) {
	out.println("node: " + node.hashCode());
      } else {
	indentOn(out, level);
	out.println("<Null Node>");
      }
    }
  }

  void printElementOn (PrintWriter out, int idx, int level) {
    out.println();
    indentOn(out, level+1);
    out.print("Element[" + idx + "]: ");

    Object elm = getElement(idx);
    if (elm != null) {
      tree.printer.printOn(out, getElement(idx));
    } else {
      out.print("<Null Element>");
    }
    out.println();
  }

  static void indentOn (PrintWriter out, int level) {
    for (int i = 0; i < level*INDENT_SIZE; i++) out.print(" ");
  }

  int inodeOrder () { return tree.inodeOrder; }
  int lnodeOrder () { return tree.lnodeOrder; }

  abstract int order ();
  abstract int totalSize ();
  abstract int totalCapacity ();

  /**
   * Check that the parent link is right and that the elements of this node
   * are in order.
   **/
  void checkIntegrity (BTreeINode par) {
    Assertion.oassert(par == parent);
    for (int i = 1; i < size; i++) {
      // Equal neighbours are allowed, since duplicates are stored adjacently.
      int comparison = tree.comparator.compare(getElement(i-1), getElement(i));
      Assertion.oassert(comparison <= 0);
    }
  }

  abstract Object getElement (int idx);

  abstract void setElement (int idx, Object obj);

  /**
   * Search the node for the specified object. Return true if the object is
   * found and return the object index in the node or the object count. If the
   * object is not found, return the index of the subtree that might contain
   * the object.
   **/
  abstract boolean probe (Object obj, BTProbe probe);

  abstract Object insert (Object obj, BTProbe probe);
  abstract void removeElement (int index);
  abstract boolean findNext (BTProbe probe);
  abstract boolean findPrev (BTProbe probe);
  abstract BTreeLNode firstLeaf ();
  abstract BTreeLNode lastLeaf ();

  boolean isINode () { return false; }
  boolean isLNode () { return !isINode(); }

  abstract void pushLeft (int toMove, BTreeNode l, int index);
  abstract void pushRight (int toMove, BTreeNode r, int index);
  abstract void split ();
  abstract void splitWithRight (BTreeNode r, int index);
  abstract void mergeWithRight (BTreeNode r, int index);

  /**
   * Move elements between this node and its right sibling so that both
   * end up with about the same size.
   **/
  void balanceWithRight (BTreeNode rsib, int index) {

    if (BTree.oassert.on())
      Assertion.oassert(isINode() == rsib.isINode() &&
	      parent.getLeftSubTree(index) == this &&
	      parent.getRightSubTree(index) == rsib);

    int sz = size;
    int rsSz = rsib.size;

    if (sz == rsSz) return;

    int newSz;

    if (sz < rsSz) {
      // The rounding keeps any odd element on the side that already had more. For example, sizes 2
      // and 5 give newSz 3, and sizes 5 and 2 give newSz 4.
      newSz = (sz + rsSz) / 2;
    } else {
      newSz = (sz + rsSz + 1) / 2;
    }

    if (newSz == sz) return;

    if (newSz < sz) {
      pushRight(sz - newSz, rsib, index);
    } else {
      rsib.pushLeft(newSz - sz, this, index);
    }
  }

  void setParent (BTreeINode p) { parent = p; }

  boolean isFull() { return size == order(); }
  /**
   * Low means fewer than (order-1)/2 elements. With order 5 that threshold is 2, so a node holding
   * 0 or 1 element is low.
   */
  boolean isLow() { return size < (order()-1) / 2;  }

  void checkIfFull () { if (isFull()) nodeFull(); }

  void checkIfLow () { if (isLow()) nodeLow(); }

  void nodeFull () {
    if (parent != null) {
      parent.subTreeFull(this);
    } else {
      rootFull();
    }
  }

  /**
   * The root is full. Create a new root with this node as its only subtree
   * and split this node.
   **/
  void rootFull () {
    if (BTree.oassert.on()) Assertion.oassert(tree.root == this);
    BTreeINode newRoot = new BTreeINode(tree, null, this);
    tree.setRoot(newRoot);
    parent = newRoot;
    // The parent must be set before split(), because split writes the separator and the new
    // sibling into it.
    split();
  }

  void nodeLow () {
    if (parent != null) {
      parent.subTreeLow(this);
    } else {
      rootLow();
    }
  }

  /**
   * The root has no sibling to borrow from, so being low at the root needs no action.
   */
  void rootLow () {
  }
}
