package oracle.aurora.util;

import java.io.PrintWriter;

//
// BTree internal tree node.
//
class BTreeINode extends BTreeNode
{
    static final int BTOP_BALANCE_LEFT = 0;     // left sibling balancing
    static final int BTOP_BALANCE_RIGHT = 1;    // right sibling balancing
    static final int BTOP_SPLIT_LEFT = 2;       // left sibling splitting
    static final int BTOP_SPLIT_RIGHT = 3;      // right sibling splitting
    static final int BTOP_MERGE_LEFT = 4;       // destroy left sibling
    static final int BTOP_MERGE_RIGHT = 5;      // destroy right sibling

    public BTreeINode(BTree tree, BTreeINode parent, BTreeNode child)
    {
        super(tree, parent);
        // The array is sized for a full node. The given child becomes sub-tree 0 and is
        // re-parented to this node.
        slots = new Object[nSlots()];
        slots[0] = child;
        child.setParent(this);
    }

    //
    // Print the node followed, recursively, by its elements and sub-trees.
    //
    @Override
    void printOn(PrintWriter out, boolean recurse, int level)
    {
        out.println();
        indentOn(out, level);
        out.print("INode: " + hashCode() + ", order: " + inodeOrder() + " ");
        super.printOn(out, recurse, level);
        printOn(out, getLeftSubTree(0), true, level+1);
        for (int i = 0; i < size; ++i)
        {
            printElementOn(out, i, level);
            printOn(out, getRightSubTree(i), true, level+1);
        }
        out.flush();
    }

    //
    // Predicate defined by BTreeNode to distinguish leaves from internal
    // nodes.
    //
    @Override
    boolean isINode()
    {
        return true;
    }

    //
    // BTreeNode: maximal number of elements
    //
    @Override
    int order()
    {
        return inodeOrder();
    }

    protected int nSlots()
    {
        // Slots interleave sub-trees and elements: sub-tree k sits at slot 2k and element k at
        // slot 2k+1, so order 4 needs 4 elements plus 5 sub-trees, which is 9 slots.
        return inodeOrder() * 2 + 1;
    }

    //
    // BTreeNode: Find insertion position for given element.
    //
    @Override
    boolean probe(Object obj, BTProbe probe)
    {
        probe.node = this;
        // Small nodes use a linear scan. With size 0 the loop is skipped and getRightSubTree(-1)
        // reads slot 0, the only sub-tree.
        if (size < BSEARCH_CUTOFF)
        {
            for (probe.index = 0; probe.index < size; ++probe.index)
            {
                probe.comparison = tree.comparator.compare(obj, getElement(probe.index));
                if (probe.comparison < 0)
                    return getLeftSubTree(probe.index).probe(obj, probe);
                else if (probe.comparison == 0)
                    return true;
            }
            // Reached only when obj is greater than every element, so probe.index equals size and
            // the comparison is positive.
            return getRightSubTree(size - 1).probe(obj, probe);
        }
        else
        {
            // Binary search: [lower, upper]
            int lower = 0;
            probe.index = 0;
            probe.comparison = tree.comparator.compare(obj, getElement(0));
            if (probe.comparison > 0)
            {
                // Check at the upper limit.
                int upper = probe.index = size - 1;
                probe.comparison = tree.comparator.compare(obj, getElement(probe.index));
                if (probe.comparison >= 0)
                    return probe.comparison == 0 ? true :
                        getRightSubTree(probe.index).probe(obj, probe);
                // Loop invariant: element[lower] < obj < element[upper]. The gap narrows until the
                // two indexes are adjacent.
                while (upper - lower > 1)
                {
                    probe.index = lower + (upper - lower) / 2;
                    probe.comparison = tree.comparator.compare(obj, getElement(probe.index));
                    if (probe.comparison > 0)
                    {
                        lower = probe.index;
                    }
                    else if (probe.comparison == 0)
                    {
                        return true;
                    }
                    else
                    {
                        upper = probe.index;
                    }
                }
                probe.index = upper;
            }
            else
            {
                return probe.comparison < 0 ?
                    getLeftSubTree(0).probe(obj, probe) :
                    true;
            }
            // Here element[upper-1] < obj < element[upper]. Forcing -1 descends into the left
            // sub-tree of upper, which is also the right sub-tree of upper-1.
            probe.comparison = -1;
            return probe.comparison < 0 ?
                getLeftSubTree(probe.index).probe(obj, probe) :
                getRightSubTree(probe.index).probe(obj, probe);
        }
    }

    BTreeNode getSubTree(int idx)
    {
        return (BTreeNode)slots[idx * 2];
    }

    void setSubTree(int idx, BTreeNode node)
    {
        slots[idx * 2] = node;
    }

    BTreeNode getLeftSubTree(int idx)
    {
        return (BTreeNode)slots[idx * 2];
    }

    void setLeftSubTree(int idx, BTreeNode node)
    {
        slots[idx * 2] = node;
    }

    BTreeNode getRightSubTree(int idx)
    {
        return (BTreeNode)slots[(idx + 1) * 2];
    }

    void setRightSubTree(int idx, BTreeNode node)
    {
        slots[(idx + 1) * 2] = node;
    }

    @Override
    Object getElement(int idx)
    {
        return slots[idx * 2 + 1];
    }

    @Override
    void setElement(int idx, Object obj)
    {
        slots[idx * 2 + 1] = obj;
    }

    //
    // Move a sub-tree across.
    //

    void moveSubTree(BTreeNode src, int idx)
    {
        if (BTree.oassert.on())
            Assertion.oassert(idx <= size);
        setSubTree(idx, src);
        src.setParent(this);
    }

    //
    // Open a "hole" of "count" element/sub-tree pairs at "idx". If "left"
    // is true the emptied slots start at sub-tree "idx", otherwise at
    // element "idx". Caller has to fill in the sub-trees and elements
    // before accessing the tree.
    //
    void _insert(int idx, int count, boolean left)
    {
        if (BTree.oassert.on())
            Assertion.oassert(size + count <= inodeOrder() && idx >=  0 && idx <= size && count > 0);
        // The hole begins at sub-tree idx when left is true, otherwise at element idx. For
        // example, with size 2, idx 1 and count 1, left empties slots 2-3 (sub-tree 1, element 1)
        // and !left empties slots 3-4.
        int first = left ? idx * 2 : idx * 2 + 1;
        // Copy from the top down so the overlapping shift never overwrites slots not yet moved.
        for (int i = size * 2; i >= first; --i)
            slots[i + 2 * count] = slots[i];
        size += count;
        // The opened slots are nulled. Callers must fill every one before the node is used again.
        for (int i = first; i < first + count * 2; ++i)
            slots[i] = null;
    }

    //
    // Close a "hole" by removing "count" element/sub-tree pairs at "idx".
    // If "left" is true the removed sub-trees are those on the left of the
    // removed elements, otherwise those on the right.
    //
    void _remove(int idx, int count, boolean left)
    {
        if (BTree.oassert.on())
            Assertion.oassert(size > 0 && idx >= 0 && idx + count - 1 < size && count > 0);
        // Everything from the first slot past the removed pairs shifts down by 2*count. For
        // example, with size 3, idx 1, count 1 and left true, slots 4-6 move to 2-4, dropping
        // sub-tree 1 and element 1.
        int first = left ? (idx + count) * 2 : (idx + count) * 2 + 1;
        for (int i = first; i <= size * 2; ++i)
            slots[i - 2 * count] = slots[i];
        size -= count;
        // Clear the vacated tail, slots 2*size+1 through 2*(size+count), so the node holds no
        // stale references.
        for (int i = size * 2 + 1; i <= (size + count) * 2; ++i)
            slots[i] = null;
    }

    //
    // moveLeftSubTree/moveRightSubTree. Hide the imprecision of sub-tree
    // indexes used in balancing and splitting.
    //
    void moveLeftSubTree(BTreeNode src, int idx)
    {
        moveSubTree(src, idx);
    }

    void moveRightSubTree(BTreeNode src, int idx)
    {
        // The right sub-tree of element idx is sub-tree idx+1.
        moveSubTree(src, idx + 1);
    }

    //
    // BTreeNode: split or redistribute as appropriate
    //
    void subTreeFull(BTreeNode node)
    {
        int index = indexOf(node);
        switch (pickFullOp(index))
        {
        case BTOP_BALANCE_LEFT:
            // Element index-1 in this node separates the left sibling from node.
            getSubTree(index - 1).balanceWithRight(node, index - 1);
            break;
        case BTOP_BALANCE_RIGHT:
            node.balanceWithRight(getSubTree(index + 1), index);
            break;
        case BTOP_SPLIT_LEFT:
            getSubTree(index - 1).splitWithRight(node, index - 1);
            break;
        case BTOP_SPLIT_RIGHT:
            node.splitWithRight(getSubTree(index + 1), index);
            break;
        default:
            Assertion.oassert(false);
            break;
        }
    }

    //
    // pickFullOp: prefer balancing with the sibling that has more free
    // space; if neither sibling has room, split with one of them. Ties
    // are broken randomly.
    //
    int pickFullOp(int index)
    {
        BTreeNode left = null, right = null;
        int leftSpace = 0, rightSpace = 0;
        if (index > 0)
        {
            if ((left = getSubTree(index - 1)) != null)
                leftSpace = Math.max(0, inodeOrder() - left.size - 1);
        }
        if (index < size)
        {
            if ((right = getSubTree(index + 1)) != null)
                rightSpace = Math.max(0, inodeOrder() - right.size - 1);
        }
        if (leftSpace > 0 && rightSpace > 0)
            return leftSpace > rightSpace ? BTOP_BALANCE_LEFT :
                leftSpace < rightSpace ? BTOP_BALANCE_RIGHT :
                tree.random() ? BTOP_BALANCE_LEFT : BTOP_BALANCE_RIGHT;
        if (leftSpace > 0)
            return BTOP_BALANCE_LEFT;
        if (rightSpace > 0)
            return BTOP_BALANCE_RIGHT;
        if (left != null && right != null)
            return tree.random() ? BTOP_SPLIT_LEFT : BTOP_SPLIT_RIGHT;
        if (left != null)
            return BTOP_SPLIT_LEFT;
        if (right != null)
            return BTOP_SPLIT_RIGHT;
        Assertion.oassert(false);
        return BTOP_BALANCE_LEFT;
    }

    //
    // BTreeNode: merge or balance as appropriate
    //
    void subTreeLow(BTreeNode node)
    {
        int index = indexOf(node);
        switch (pickLowOp(index))
        {
        case BTOP_BALANCE_LEFT:
            getSubTree(index - 1).balanceWithRight(node, index - 1);
            break;
        case BTOP_BALANCE_RIGHT:
            node.balanceWithRight(getSubTree(index + 1), index);
            break;
        case BTOP_MERGE_LEFT:
            getSubTree(index - 1).mergeWithRight(node, index - 1);
            break;
        case BTOP_MERGE_RIGHT:
            node.mergeWithRight(getSubTree(index + 1), index);
            break;
        default:
            Assertion.oassert(false);
        }
    }

    //
    // pickLowOp: work with the larger sibling (ties broken randomly);
    // merge with it if the combined contents fit into one node, otherwise
    // balance with it.
    //
    int pickLowOp(int index)
    {
        BTreeNode left = null, right = null;
        if (index > 0)
            left = getSubTree(index - 1);
        if (index < size)
            right = getSubTree(index + 1);
        if ((left != null && right == null) ||
            (left != null && right != null &&
             (left.size > right.size ||
              left.size == right.size && tree.random())))
            return (left.size + getSubTree(index).size + 1 < left.order()) ?
                BTOP_MERGE_LEFT : BTOP_BALANCE_LEFT;
        // Reached when right is non-null, or when left is larger (or wins the tie).
        return (right.size + getSubTree(index).size + 1 < right.order()) ?
            BTOP_MERGE_RIGHT : BTOP_BALANCE_RIGHT;
    }

    //
    // indexOf: return index of a sub-tree.
    //
    int indexOf(BTreeNode node)
    {
        for (int i = 0; i <= size; ++i)
            if (getSubTree(i) == node)
                return i;
        Assertion.oassert(false);
        return 0;
    }

    //
    // BTreeNode: split two tree nodes
    //
    @Override
    void splitWithRight(BTreeNode r, int i)
    {
        if (BTree.oassert.on())
            Assertion.oassert(r.isINode() && parent.getLeftSubTree(i) == this &&
                parent.getRightSubTree(i) == r);
        BTreeINode rsib = (BTreeINode)r;
        // Two nodes become three. For example, sizes 7 and 7 give nSize 5; afterwards this holds
        // 5, the new node 3 and rsib 5, with the two separators in the parent (7+7+1 = 5+3+5+2).
        int nSize = (size + rsib.size + 2) / 3;
        int moveThis = size - nSize;
        int moveSib = rsib.size - nSize;
        if (BTree.oassert.on())
            Assertion.oassert(moveThis + moveSib > 0);
        // pushRight and pushLeft assert toMove > 0, so at least one element is moved from each
        // side.
        moveThis = Math.max(1, moveThis);
        moveSib = Math.max(1, moveSib);

        // The new node starts with rsib's first sub-tree and no elements. rsib's first element
        // becomes the parent separator at i+1.
        BTreeINode newNode = new BTreeINode(tree, parent, rsib.getLeftSubTree(0));
        parent._insert(i + 1, 1, true);
        parent.moveSubTree(newNode, i + 1);
        parent.setElement(i + 1, rsib.getElement(0));
        rsib._remove(0, 1, true);
        if (moveThis > 0)
            pushRight(moveThis, newNode, i);
        // moveSib-1, because one of rsib's elements already went to the parent separator above.
        if (moveSib > 1)
            rsib.pushLeft(moveSib - 1, newNode, i + 1);
        // The parent gained one element and may itself need splitting or balancing.
        parent.checkIfFull();
    }

    //
    // BTreeNode: Merge two tree nodes.  Two nodes are merged over their
    // parent element/tree.
    //
    @Override
    void mergeWithRight(BTreeNode r, int i)
    {
        if (BTree.oassert.on())
            Assertion.oassert(r.isINode() && parent.getLeftSubTree(i) == this &&
                parent.getRightSubTree(i) == r && size + r.size + 1 < inodeOrder());
        BTreeINode rsib = (BTreeINode)r;
        if (size >= rsib.size)
        {
            // "this" node will be persistent node.
            // Move right node's elements and subtrees into it.
            if (rsib.size > 0)
                rsib.pushLeft(rsib.size, this, i);
            _insert(size, 1, false);
            setElement(size - 1, parent.getElement(i));
            moveSubTree(rsib.getSubTree(0), size);
            // Drop the separator and its right sub-tree (rsib) from the parent, which may then be
            // too small.
            parent._remove(i, 1, false);
            parent.checkIfLow();
        }
        else
        {
            // "rsib" node will be persistent node.
            // Move "this" nodes's elements and subtrees into it.
            if (size > 0)
                pushRight(size, rsib, i);
            rsib._insert(0, 1, true);
            rsib.setElement(0, parent.getElement(i));
            rsib.moveSubTree(getSubTree(0), 0);
            // Drop the separator and its left sub-tree (this) from the parent.
            parent._remove(i, 1, true);
            parent.checkIfLow();
        }
    }

    //
    // BTreeNode: Move nodes from right to left.
    //
    @Override
    void pushLeft(int toMove, BTreeNode l, int i)
    {
        if (BTree.oassert.on())
            Assertion.oassert(l.isINode() && parent.getRightSubTree(i) == this &&
                parent.getLeftSubTree(i) == l && toMove > 0 && toMove <= size &&
                toMove + l.size < inodeOrder());
        BTreeINode lsib = (BTreeINode)l;
        // Save the old size before _insert changes it.
        int lss = lsib.size;
        lsib._insert(lsib.size, toMove, false);
        // The parent separator comes down first. This node's sub-trees 0..toMove-1 and elements
        // 0..toMove-2 follow it, and element toMove-1 goes up to the parent.
        lsib.setElement(lss, parent.getElement(i));
        for (int j = 0; j < toMove; ++j)
        {
            lsib.moveRightSubTree(getLeftSubTree(j), lss + j);
            if (j < toMove - 1)
                lsib.setElement(lss + j + 1, getElement(j));
        }
        parent.setElement(i, getElement(toMove - 1));
        // Removes sub-trees 0..toMove-1 and elements 0..toMove-1, all of which now live in lsib or
        // the parent.
        _remove(0, toMove, true);
    }

    //
    // BTreeNode: Move nodes from left to right.
    //
    @Override
    void pushRight(int toMove, BTreeNode r, int i)
    {
        if (BTree.oassert.on())
            Assertion.oassert(r.isINode() && parent.getLeftSubTree(i) == this &&
                parent.getRightSubTree(i) == r && toMove > 0 && toMove <= size &&
                toMove + r.size < inodeOrder());
        BTreeINode rsib = (BTreeINode)r;
        rsib._insert(0, toMove, true);
        // Mirror of pushLeft. The separator lands at toMove-1 and this node's last toMove
        // sub-trees fill rsib's sub-trees 0..toMove-1. size is unchanged inside the loop, so
        // indexes stay valid until _remove.
        rsib.setElement(toMove - 1, parent.getElement(i));
        for (int j = 0; j < toMove; ++j)
        {
            rsib.moveLeftSubTree(getRightSubTree(size - j - 1), toMove - j - 1);
            if (j < toMove - 1)
                rsib.setElement(toMove - j - 2, getElement(size - j - 1));
        }
        parent.setElement(i, getElement(size - toMove));
        _remove(size - toMove, toMove, false);
    }

    //
    // BTreeNode: split a full node with an empty parent and
    // create a new tree node between us and the parent.
    //
    @Override
    void split()
    {
        if (BTree.oassert.on())
            Assertion.oassert(isFull() && parent.size == 0 && parent.indexOf(this) == 0);

        // The parent is an empty root over this node. The new node takes this node's last
        // sub-tree, the last element becomes the parent's only element, and balancing then moves
        // more entries across.
        BTreeINode newNode = new BTreeINode(tree, parent, getRightSubTree(size - 1));
        parent._insert(0, 1, false);
        parent.setElement(0, getElement(size - 1));
        parent.moveSubTree(newNode, 1);
        _remove(size - 1, 1, false);
        balanceWithRight(newNode, 0);
    }

    //
    // BTreeNode: remove an element at the given location.
    //
    @Override
    void removeElement(int index)
    {
        if (BTree.oassert.on())
            Assertion.oassert(index < size);

        //
        // BTree insert/delete imbalance can be reduced by looking
        // at the adjacent leaves: the replacement element is taken
        // from the fuller one.
        //
        BTreeLNode left = getLeftSubTree(index).lastLeaf();
        BTreeLNode right = getRightSubTree(index).firstLeaf();
        if (left.size > right.size || (left.size == right.size && tree.random()))
        {
            setElement(index, left.getElement(left.size - 1));
            left.remove(left.size - 1);
        }
        else
        {
            setElement(index, right.getElement(0));
            right.remove(0);
        }
    }

    //
    // BTreeNode: total size for subtree including a given node.
    //
    @Override
    int totalSize()
    {
        int result = size;
        for (int i = 0; i <= size; ++i)
            result += getSubTree(i).totalSize();
        return result;
    }

    //
    // BTreeNode: total capacity for subtree including a given node.
    //
    @Override
    int totalCapacity()
    {
        // Each internal node counts inodeOrder() places whether or not they are used.
        int result = inodeOrder();
        for (int i = 0; i <= size; ++i)
            result += getSubTree(i).totalCapacity();
        return result;
    }

    //
    // BTreeNode: the only case where an internal node may have it's size
    // reduced to 0 is the root node with its only sub-tree becoming a new
    // root.
    //
    @Override
    void rootLow()
    {
        if (BTree.oassert.on())
            Assertion.oassert(tree.root == this && getSubTree(0) != null );
        // A root with no elements is replaced by its only sub-tree, which must lose its parent
        // link.
        if (size == 0)
        {
            tree.setRoot(getSubTree(0));
            getSubTree(0).setParent(null);
        }
    }

    //
    // BTreeNode: Find the first leaf node by following the leftmost
    // sub-tree recursively.
    //
    @Override
    BTreeLNode firstLeaf()
    {
        if (BTree.oassert.on())
            Assertion.oassert(getLeftSubTree(0) != null);
        return getLeftSubTree(0).firstLeaf();
    }

    //
    // BTreeNode: Find the last leaf node by following the rightmost
    // sub-tree recursively.
    //
    @Override
    BTreeLNode lastLeaf()
    {
        if (BTree.oassert.on())
            Assertion.oassert(getRightSubTree(size - 1) != null);
        return getRightSubTree(size - 1).lastLeaf();
    }

    //
    // BTreeNode: Insert an element at an index.
    //
    @Override
    Object insert(Object obj, BTProbe probe)
    {
        if (BTree.oassert.on())
            Assertion.oassert(size > 0 && probe.index < size &&
                probe.comparison == tree.comparator.compare(obj, getElement(probe.index)) &&
                probe.comparison != 0);
        //
        // BTree insert/delete imbalance can be reduced by looking
        // at the adjacent sub-trees: the new element goes into the
        // emptier of the two neighbouring leaves.
        //
        BTreeLNode left = getLeftSubTree(probe.index).lastLeaf();
        BTreeLNode right = getRightSubTree(probe.index).firstLeaf();
        // The right leaf is used only for a non-negative comparison when the left leaf is at least
        // as full, with ties broken randomly. Otherwise the element goes to the end of the left
        // leaf.
        if (probe.comparison >= 0 && left.size >= right.size &&
            (left.size != right.size || !tree.random()))
        {
            right.insert(obj, 0);
            right.checkIfFull();
        }
        else
        {
            left.insert(obj, left.size);
            left.checkIfFull();
        }
        return obj;
    }

    //
    // BTreeNode: position sub-tree's first node to get next element
    //
    @Override
    boolean findNext(BTProbe probe)
    {
        if (BTree.oassert.on())
            Assertion.oassert(probe.index < size);
        probe.node = getRightSubTree(probe.index).firstLeaf();
        probe.index = 0;
        return true;
    }

    //
    // BTreeNode: position sub-tree's last node to get previous element
    //
    @Override
    boolean findPrev(BTProbe probe)
    {
        if (BTree.oassert.on())
            Assertion.oassert(probe.index < size);
        probe.node = getLeftSubTree(probe.index).lastLeaf();
        // Points at the last element of the predecessor leaf.
        probe.index = probe.node.size - 1;
        return true;
    }

    @Override
    void checkIntegrity(BTreeINode par)
    {
        super.checkIntegrity(par);
        for (int i = 0; i <= size; ++i)
        {
            // Each sub-tree reference must appear only once in the node.
            for (int j = i + 1; j <= size; ++j)
                Assertion.oassert(getSubTree(i) != getSubTree(j));
            getSubTree(i).checkIntegrity(this);
        }
    }
}
