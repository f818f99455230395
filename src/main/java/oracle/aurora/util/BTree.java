package oracle.aurora.util;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.Random;

/**
 * BTrees are an ordered generalization of balanced binary trees. The
 * ordering of the stored elements is provided via a {@link Comparator}.
 * The root of a BTree is a BTreeNode, which may be a leaf node or internal
 * node. Operations provided include enumeration, element insertion
 * and removal.
 * 
 */     

public class BTree {

	public BTree(Comparator comparator) { 
	    this(comparator, DEF_PRINTER, DEF_ORDER, DEF_ORDER);
	}
    
	public BTree(Comparator comparator, Printer printer) { 
	    this(comparator, printer, DEF_ORDER, DEF_ORDER);
	}
    
	public BTree(Comparator comparator, Printer printer, short inodeOrder, short lnodeOrder) { 

	    // Only checked when the shared static Assertion is enabled, which with its default level
	    // it is not.
	    if (oassert.on()) Assertion.oassert(inodeOrder >= 3 && lnodeOrder >= 1);
	    this.comparator = comparator;
	    this.printer = printer;
	    this.inodeOrder = inodeOrder;
	    this.lnodeOrder = lnodeOrder;
	    // An empty tree always starts with a single leaf as root; splits may later replace it via
	    // setRoot.
	    root = new BTreeLNode(this, null);
	}

	public void printOn(PrintWriter out)  {
	    out.print("BTree: " + hashCode());
	    root.printOn(out, true, 1);
	}

	public boolean contains(Object key) { 
	    BTProbe probe = new BTProbe();
	    return root.probe(key, probe);
	}
    
	public Object find(Object key) { 
	    BTProbe probe = new BTProbe();
	    // Elements equal under the comparator count as the same key; the stored element is
	    // returned, not the argument.
	    return root.probe(key, probe) ? probe.node.getElement(probe.index) : null;
	}
    
	public Object insert(Object element) { 
	    BTProbe probe = new BTProbe();
	    // Duplicates are not added: the existing equal element is returned and the tree is
	    // unchanged.
	    if (root.probe(element, probe)) { 
		return probe.node.getElement(probe.index);
	    }
	    // On a miss the probe is left at the insertion point, so insert needs no second search.
	    probe.node.insert(element, probe);
	    return null;
	}

	public Object replace(Object element) { 
	    BTProbe probe = new BTProbe();
	    if (root.probe(element, probe)) { 
		Object r = probe.node.getElement(probe.index);
		// Swaps in the new element at the same position; this relies on it comparing equal to the
		// old one.
		probe.node.setElement(probe.index, element);
		return r;
	    }
	    probe.node.insert(element, probe);
	    return null;
	}

	public Object remove(Object element) {  
	    BTProbe probe = new BTProbe();
	    if (root.probe(element, probe)) {
		Object e = probe.node.getElement(probe.index);
		probe.node.removeElement(probe.index);
		return e;
	    }
	    return null;
	}
    
	//
	// Element enumeration operators.
	//
    
	public Cursor enumerate() {
	    return new BTreeCursor(this);
	}
    
	public void iterate(Iterator itr) { 
	    iterate(itr, null, null);
	}
    
	public void iterate(Iterator itr, Object first) { 
	    iterate(itr, first, null);
	}

	public void iterate(Iterator itr, Object first, Object last) {
	    BTreeCursor curs = new BTreeCursor(this, first, last);
	    while (curs.next()) { 
		itr.eval(curs.get());
	    }
	}
    
	public int size()               { return root.totalSize();     }
	public int capacity()           { return root.totalCapacity(); }
	public int free()               { return capacity() - size();  }

	protected void checkIntegrity()   { root.checkIntegrity(null); }
	/**
	 * Fixed seed 0 makes the sequence repeat from run to run.
	 */
	protected boolean random()        { return rand.nextInt() % 2 == 0; }
	protected void setRoot(BTreeNode n) { root = n; }
    
	// A default writer for elements.

	public static final Printer DEF_PRINTER = new Printer() { 
		public void printOn(PrintWriter out, Object el)  { 
			// Fails with NullPointerException on a null element.
			out.print("<" + el.getClass().getName() + " #" + el.hashCode() + ">");
		}
	};

	//
	// The default page order for all pages;
	// the maximum number of items a page can store without
	// having to be split.
	//

	public static final short DEF_ORDER = 8;

	protected static Assertion oassert = new Assertion();
	protected static Random rand = new Random(0L);

	protected short             inodeOrder;
	protected short             lnodeOrder;
	protected BTreeNode         root;
	protected Comparator        comparator;
	protected Printer           printer;
}
