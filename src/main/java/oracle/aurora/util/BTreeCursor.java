package oracle.aurora.util;

import java.util.NoSuchElementException;

/**
 * A BTree Cursor.  The cursor points to an array index at a
 * given leaf node. Use next() and previous() to navigate in either
 * direction through the tree, incrementing the cursor and moving
 * from one node to another when necessary. Use get() to retrieve
 * the element at the current position of the cursor.
 */     

public class BTreeCursor extends BTProbe implements BiDirectionalCursor {
	protected BTree tree;// The Btree containing the elements.
	protected Object first;// The lower bound for the enumeration, inclusive, 'null' for no bound.
	protected Object last; // The upper bound for the enumeration, inclusive, 'null' for no bound.
	protected int status;// A flag indicating the position of the cursor. 
	protected int tIndex;// The position in the tree of the cursor. 
	protected static final int statStart = 0;
	protected static final int statValid = 1;
	protected static final int statEnd = 2;
        
	public BTreeCursor(BTree tree) { this(tree, null, null); }
	public BTreeCursor(BTree tree, Object first) { this(tree, first, null); }
	public BTreeCursor(BTree tree, Object first, Object last) { 
		this.tree = tree;
		this.first = first;
		this.last = last;
		reset();
	}

	public void reset() { 
		tIndex = -1;
		status = statStart;
		if (first != null) {
			// Probing positions the cursor at the first element not below first and sets
			// comparison.
			tree.root.probe(first, this);
			// The probe can stop on the last element below first; the one after it is the start.
			if (comparison > 0) node.findNext(this);
		} else { 
			node = tree.root.firstLeaf();
			index = 0;
		}
	}
   
	public void reset(BTree tree, Object first, Object last) { 
		this.tree = tree;
		this.first = first;
		this.last = last;
		reset();
	}

	protected boolean valid() {
		// The element must lie within both bounds inclusive; each bound is compared on its own.
		return node != null && node.size > 0
			&& (last == null || tree.comparator.compare(last, node.getElement(index)) >= 0)
			&& (first == null || tree.comparator.compare(first, node.getElement(index)) <= 0);
	}

	public boolean next() {
		switch (status) {
	 	case statStart:
	 		// tIndex counts steps from the starting position, not an absolute index in the tree.
	 		tIndex = 0;
			if (valid()) {
				status = statValid;
				return true;
			}
			status = statEnd;
			return false;
		case statEnd:
			return false;
		case statValid:
			tIndex++;
			BTreeNode oNode = node;
			int oIndex = index;
			node.findNext(this);
			// Refreshes comparison against the upper bound; otherwise valid would use the result
			// of the earlier probe.
			if (node != null && last != null) {
				comparison = tree.comparator.compare(last, node.getElement(index));
			}
			if (valid()) {
				return true;
			}
			// Stepping past the end restores the last valid position so previous() can return to
			// it.
			node = oNode;
			index = oIndex;
			status = statEnd;
			return false;
		}
		return false;
	}
    
	public boolean previous() { 
		switch (status) {
	 	case statEnd:
			// From the end, previous revisits the restored last element rather than moving one
			// further back.
			tIndex--;
			if (valid()) {
				status = statValid;
				return true;
			}
	 		status = statStart;
			return false;
		case statStart:
			return false;
		case statValid:
			tIndex--;
			BTreeNode oNode = node;
			int oIndex = index;
			node.findPrev(this);
			// Against the lower bound; when first is null the old comparison is kept.
			if (node != null && first != null) {
				comparison = tree.comparator.compare(first, node.getElement(index));
			}
			if (valid()) {
				return true;
			}
			node = oNode;
			index = oIndex;
			status = statStart;
			return false;
		}
		return false;
	}
    
	public Object get() { 
		if (status != statValid) {
			// get is valid only after next or previous has returned true.
			throw new NoSuchElementException("No current element, cursor is " + (status == statStart ? "before start" : "after end"));
		} 
		return node.getElement(index);
	}
    
	public int getIndex() {
		return tIndex;
	}
}
