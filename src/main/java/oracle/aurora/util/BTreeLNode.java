package oracle.aurora.util;

import java.io.PrintWriter;

/**
 * Leaf of a BTree: holds only elements in slots[0..size-1], with no subtrees; slots beyond size
 * are kept null.
 */
class BTreeLNode extends BTreeNode {

  /**
   * Create a new, empty leaf node.
   **/
  BTreeLNode (BTree t, BTreeINode p) {
    super(t, p);
    // The array has exactly lnodeOrder() slots, so a leaf is full when size reaches lnodeOrder()
    // and must split before another insert.
    slots = new Object [lnodeOrder()];
  }

  /**
   * Return the textual description/details of this node along
   * with the objects that it contains.
   **/
  void printOn (PrintWriter out, boolean recurse, int level) {
    out.println();
    indentOn(out, level);
    out.print("Leaf: " + hashCode() +
	      ", order: " + lnodeOrder() + " ");
    super.printOn(out, recurse, level);
    for (int i = 0; i < size; i++) {
      printElementOn(out, i, level);
    }
    out.flush();
  }

  int order () { return lnodeOrder(); }
  int totalSize () { return size; }
  int totalCapacity () { return lnodeOrder(); }

  Object getElement (int idx) { return slots[idx]; }

  void setElement (int idx, Object obj) { slots[idx] = obj; }

  /**
   * Search the node for the specified object. Return true if the object is
   * found and return the object index in the node or the object count. If the
   * object is not found, return the index of the subtree that might contain
   * the object.
   **/
  boolean probe (Object obj, BTProbe probe) {
    probe.node = this;

    // An empty leaf reports index 0 with comparison -1, so a later insert puts the object at slot
    // 0.
    if (size == 0) {
      probe.index = 0;
      probe.comparison = -1;
      return false;
    }

    // Linear scan for small leaves; it stops at the first element not below obj, so a duplicate is
    // found at its first occurrence.
    if (size < BSEARCH_CUTOFF) {
      for (probe.index = 0; probe.index < size; probe.index++) {
	probe.comparison = tree.comparator.compare(obj, getElement(probe.index));
	if (probe.comparison < 0) return false;
	if (probe.comparison == 0) return true;
      }
      // When obj is greater than every element, index is left on the last slot with a positive
      // comparison; insert then adds one to append.
      probe.index = size-1;
      return false;
    }
    
    probe.index = 0;
    probe.comparison = tree.comparator.compare(obj, getElement(probe.index));
    // Binary search runs only when obj lies strictly between the first and last elements;
    // otherwise the boundary comparison already decides the result.
    if (probe.comparison > 0) {
      int lwb = 0;
      probe.index = size-1;
      probe.comparison = tree.comparator.compare(obj, getElement(probe.index));
      if (probe.comparison < 0) {
	int upb = size-1;
	for (;;) {
	  // With lwb below obj and upb above it, adjacent bounds mean obj belongs at upb. For example,
	  // lwb 3 and upb 4 yield index 4 with comparison -1.
	  if (upb - lwb <= 1) {
	    probe.index = upb;
	    probe.comparison = -1;
	    break;
	  }
	  probe.index = lwb + (upb-lwb)/2;
	  probe.comparison = tree.comparator.compare(obj, getElement(probe.index));
	  if (probe.comparison > 0) { lwb = probe.index; }
	  else if (probe.comparison == 0) { break; }
	  else { upb = probe.index; }
	}
      }
    }

    // Binary search can land on any of several equal elements, so the scan steps back to the first
    // one.
    if (probe.comparison == 0) {
      // Make sure that the first out of multiple identical elements
      // is returned
      while (probe.index > 0 &&
	     tree.comparator.compare(obj, getElement(probe.index-1)) == 0) {
	--probe.index;
      }
      return true;
    }

    return false;
  }

  /**
   * Advance the probe to the next element.
   **/
  boolean findNext (BTProbe probe) {
    if (BTree.oassert.on()) Assertion.oassert(probe.index < size);
    // Within the leaf the next element is simply the next slot.
    if (probe.index < size-1) {
      probe.node = this;
      ++probe.index;
      return true;
    }
    probe.node = this;
    // At the end of the leaf, the walk climbs until an ancestor has a separator element to the
    // right of the child just left. That separator is the in-order successor.
    for (BTreeINode p = parent; p != null; p = p.parent) {
      probe.index = p.indexOf(probe.node);
      probe.node = p;
      if (probe.index < p.size) return true;
    }
    // A null node marks that the walk ran past the last element of the tree.
    probe.node = null;
    return false;
  }

  /**
   * Move the probe back to the previous element.
   **/
  boolean findPrev (BTProbe probe) {
    if (BTree.oassert.on()) Assertion.oassert(probe.index < size);
    probe.node = this;
    // A separator at index k lies between subtrees k and k+1, so coming up from child k the
    // predecessor is element k-1.
    if (probe.index > 0) { --probe.index; return true; }
    for (BTreeINode p = parent; p != null; p = p.parent) {
      probe.index = p.indexOf(probe.node);
      probe.node = p;
      if (probe.index > 0) { --probe.index; return true; }
    }
    probe.node = null;
    return false;
  }

  BTreeLNode firstLeaf () { return this; }
  BTreeLNode lastLeaf () { return this; }

  Object insert (Object obj, BTProbe probe) {
    if (BTree.oassert.on())
      Assertion.oassert( probe.index <= size &&
	    (probe.comparison != 0 ||
	     probe.comparison == tree.comparator.compare(obj, getElement(probe.index))) );
    // A positive comparison means the probe stopped on the last element that is smaller, so the
    // object goes one slot later.
    if (probe.comparison > 0) ++probe.index;
    insert(obj, probe.index);
    // The leaf may now hold lnodeOrder() elements. checkIfFull splits or redistributes it at once
    // so no later insert overflows slots.
    checkIfFull();
    return obj;
  }

  void removeElement (int index) {
    if (BTree.oassert.on()) Assertion.oassert(index < size);
    remove(index, 1);
  }

  void remove (int idx) { remove(idx, 1); }
  void remove (int idx, int count) {
    _remove(idx, count);
    checkIfLow();
  }

  /**
   * Remove count objects starting at the specified index from the node,
   * shift the following objects down and null out the freed slots.
   **/
  void _remove (int idx) { _remove(idx, 1); }
  void _remove (int idx, int count) {
    if (BTree.oassert.on()) Assertion.oassert(idx >= 0 && idx < size);

    for (int i = idx + count; i < size; i++) slots[i-count] = slots[i];
    // Clears the vacated tail slots so removed objects are not kept reachable.
    for (int i = size - count;  i < size; i++) slots[i] = null;
    size -= count;
  }

  /**
   * Create space for count objects at the specified index in the node.
   * Create a hole in the slot array of the node.
   **/
  void _insert (int idx, int count) {
    // Shifts from the top down so that overlapping moves do not overwrite elements not yet copied.
    // The caller must leave at least count free slots.
    for (int i = size-1; i >= idx; --i) { slots[i+count] = slots[i]; }
    for (int i = idx; i < idx + count; i++) slots[i] = null;
    size += count;
  }

  void insert (Object obj, int idx) {
    _insert(idx,1);
    setElement(idx, obj);
  }

  /**
   * Move some objects from this leaf node to the specified (left) sibling,
   * rotating them through the parent element at index.
   **/
  void pushLeft (int toMove, BTreeNode l, int index) {

    if (BTree.oassert.on())
      Assertion.oassert(l.isLNode() &&
	      parent.getRightSubTree(index) == this &&
	      parent.getLeftSubTree(index) == l &&
	      toMove > 0 && toMove <= size && toMove + l.size < lnodeOrder());

    BTreeLNode lsib = (BTreeLNode)l;

    // Move elements from this node to left sibling node
    int lss = lsib.size;
    // Growing size first makes the setElement calls below fall inside the logical range of the
    // sibling.
    lsib.size += toMove;

    // Take element idx from parent and append it to left sibling
    lsib.setElement(lss, parent.getElement(index));

    // Shift toMove-1 elements onto the left sibling and update parent key
    for (int i = 0; i < toMove-1; i++) {
      lsib.setElement(lss+i+1, getElement(i));
    }
    parent.setElement(index, getElement(toMove-1));

    // Remove the first toMove elements from this node
    _remove(0, toMove);
  }

  /**
   * Move some objects from this leaf node to the specified (right) sibling,
   * rotating them through the parent element at index.
   **/
  void pushRight (int toMove, BTreeNode r, int index) {

    if (BTree.oassert.on())
      Assertion.oassert(r.isLNode() &&
	      parent.getLeftSubTree(index) == this &&
	      parent.getRightSubTree(index) == r &&
	      toMove > 0 && toMove <= size && toMove + r.size < lnodeOrder());

    BTreeLNode rsib = (BTreeLNode)r;

    // Move elements to right sibling node
    rsib._insert(0, toMove);

    // The parent element goes to the last of the toMove new slots.
    rsib.setElement(toMove-1, parent.getElement(index));

    // Shift toMove-1 elements onto the right sibling and update parent key
    for (int i = 0; i < toMove-1; i++) {
      rsib.setElement(i, getElement(size - toMove + i + 1));
    }
    // The element just left of the moved run becomes the new separator, so every element in rsib
    // stays larger than it.
    parent.setElement(index, getElement(size - toMove));

    // Remove the last toMove elements from this node.
    _remove(size - toMove, toMove);
  }

  /**
   * Split this node and its right sibling into three leaves by inserting a
   * new leaf between them and distributing the elements evenly.
   **/
  void splitWithRight (BTreeNode r, int index) {

    if (BTree.oassert.on())
      Assertion.oassert(r.isLNode() &&
	      parent.getLeftSubTree(index) == this &&
	      parent.getRightSubTree(index) == r);

    BTreeLNode rsib = (BTreeLNode)r;

    // nSize is the target for each of the three leaves, rounded up. For example, sizes 5 and 5
    // give (5+5+2)/3 = 4.
    int nSize = (size + rsib.size + 2) / 3;
    // Number of objects to move to the new node from each side,
    // roughly balancing all three nodes.
    int moveThis = Math.max(size - nSize, 1);
    // At least one element must come from each side: the first element of rsib becomes the new
    // separator, and pushRight always needs toMove >= 1.
    int moveSib = Math.max(rsib.size - nSize, 1);

    // Create new node between this node and the right sibling
    BTreeLNode newNode = new BTreeLNode(tree, parent);
    parent._insert(index + 1, 1, true);
    parent.moveSubTree(newNode, index + 1);
    // The first element of rsib becomes the separator between the new leaf and rsib. That is why
    // one fewer element is pushed from rsib below.
    parent.setElement(index + 1, rsib.getElement(0));
    rsib._remove(0);

    // Move elements from the right sibling to the new node (if required)
    if (moveSib > 1) rsib.pushLeft(moveSib - 1, newNode, index + 1);

    // Move elements from this node to the new node
    pushRight(moveThis, newNode, index);

    // The parent gained one separator and one subtree, so it may now be full itself.
    parent.checkIfFull();
  }

  /**
   * Split this full leaf under a new, empty root. A new right sibling is
   * created, the last element moves up to the parent and the two leaves
   * are balanced.
   **/
  void split () {
    if (BTree.oassert.on())
      Assertion.oassert(isFull() && parent.size == 0 && parent.indexOf(this) == 0);

    BTreeLNode newNode = new BTreeLNode(tree, parent);

    parent.size++;
    // The last element moves up as the only separator. The new right leaf starts empty and is then
    // filled by balanceWithRight.
    parent.setElement(0, getElement(size-1));
    parent.moveSubTree(newNode, 1);
    _remove(size-1);

    balanceWithRight(newNode, 0);
  }

  /**
   * Merge this leaf node with the specified right sibling r, pulling down
   * the parent element at index.
   **/
  void mergeWithRight (BTreeNode r, int index) {

    if (BTree.oassert.on())
      Assertion.oassert(r.isLNode() &&
	      parent.getLeftSubTree(index) == this &&
	      parent.getRightSubTree(index) == r &&
	      size + r.size + 1 < lnodeOrder());

    BTreeLNode rsib = (BTreeLNode)r;

    // Elements move from the smaller leaf into the larger one, so fewer elements are copied. The
    // pulled-down separator goes between the two runs.
    if (size >= rsib.size) {
      if (rsib.size > 0) rsib.pushLeft(rsib.size, this, index);
      insert(parent.getElement(index), size);
      // The flag picks which subtree is dropped along with the separator: the right one when the
      // survivor is this node, the left one when it is rsib.
      parent._remove(index, 1, false);
      parent.checkIfLow();
    } else {
      if (size > 0) pushRight(size, rsib, index);
      rsib.insert(parent.getElement(index), 0);
      parent._remove(index, 1, true);
      parent.checkIfLow();
    }
  }
}
