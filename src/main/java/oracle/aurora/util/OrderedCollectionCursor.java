/*
 * Steps through an OrderedCollection by logical index starting before the first element, reading
 * the collection's size on every call.
 */
package oracle.aurora.util;

import java.util.NoSuchElementException;

/**
 * Cursor over the elements of an OrderedCollection.
 */
class OrderedCollectionCursor implements Cursor {
    protected OrderedCollection oc;
    protected int idx;

    public OrderedCollectionCursor(OrderedCollection oc) {
        this.oc = oc;
        idx = -1;
    }

    public boolean next() {
        // At the end the index stays put, so further calls keep returning false.
        if (idx + 1 >= oc.size) return false;
        ++idx;
        return true;
    }

    public Object get() {
        // Fails before the first next, or when the collection has shrunk below the current index.
        if (idx < 0 || idx >= oc.size) throw new NoSuchElementException();
        return oc.elementAt(idx);
    }

    public void reset() {
        idx = -1;
    }

    public int getIndex() {
        return idx;
    }
}
