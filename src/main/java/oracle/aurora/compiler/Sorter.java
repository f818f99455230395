package oracle.aurora.compiler;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 *
 * Sort the elements of an enumeration using merge sort. A new enumeration
 * is generated in which the elements are returned in sorted order.
 *
 */

public class Sorter {
    Comparer comparer;

    public Sorter(Comparer comparer) {
        this.comparer = comparer;
    }

    public Enumeration sort(Enumeration unsorted) {
        // The input enumeration is used up; the returned list gives the elements in order, and
        // each is removed as it is read.
        List list = new List();
        while (unsorted.hasMoreElements()) {
            list.addElement(unsorted.nextElement());
        }
        list.sort();
        return list;
    }

    /**
     * Lists are a very special kind of list that are only used internally.
     */

    class List implements Enumeration {
        class ListNode {
            ListNode next;
            Object element;

            ListNode(Object element, ListNode next) {
                this.next = next;
                this.element = element;
            }
        }

        ListNode first;
        ListNode last;

        List() {
        }

        List(Object element) {
            first = new ListNode(element, null);
            last = first;
        }

        /*
         * Append the given list to this, clearing the given list.
         */

        void append(List rhs) {
            // Appending a null or empty list leaves this list unchanged but still clears rhs.
            if (rhs == null || rhs.first == null) {
            } else if (first == null) {
                first = rhs.first;
                last = rhs.last;
            } else {
                last.next = rhs.first;
                last = rhs.last;
            }
            if (rhs != null) {
                rhs.first = null;
                rhs.last = null;
            }
        }

        /*
         * Add a given node to the end of the list.
         */

        void addNode(ListNode n) {
            // The link is cleared so a node moved from another list carries no tail with it.
            n.next = null;
            if (last == null)
                first = last = n;
            else {
                last.next = n;
                last = n;
            }
        }

        /*
         * Add a given element to the end of the list.
         */

        void addElement(Object element) {
            addNode(new ListNode(element, null));
        }

        /*
         * Remove and return the head node of the list.
         */

        ListNode head() {
            ListNode n = first;
            if (n != null)
                first = n.next;
            // Once the last node is taken, last is reset too so that addNode sees an empty list.
            if (first == null)
                last = null;
            return n;
        }

        /*
         * Return this list merged with another list, clearing the other.
         */

        List merge(List other) {
            // An empty side returns the other list itself, not a copy.
            if (other.first == null)
                return this;
            if (first == null)
                return other;
            List merged;
            ListNode a = head();
            ListNode b = other.head();
            merged = new List();
            while (a != null && b != null) {
                // b is taken only when strictly less than a, so equal elements keep their order
                // from this list first and the sort is stable.
                if (comparer.lessThan(b.element, a.element)) {
                    merged.addNode(b);
                    b = other.head();
                } else {
                    merged.addNode(a);
                    a = head();
                }
            }
            // Exactly one node is still held outside both lists; it goes on before the rest of its
            // source list.
            if (a == null) {
                merged.addNode(b);
                merged.append(other);
            } else {
                merged.addNode(a);
                merged.append(this);
            }
            return merged;
        }

        /*
         * Return the second half of this list, truncate this to the first half.
         */

        List split() {
            if (first == null || first.next == null)
                return new List();
            ListNode trailing = first;
            ListNode leading = first.next;
            // leading moves two nodes for each step of trailing; for 5 nodes trailing stops at the
            // 3rd, giving halves of 3 and 2.
            while (leading != null) {
                leading = leading.next;
                if (leading != null) {
                    leading = leading.next;
                    trailing = trailing.next;
                }
            }
            List secondHalf;

            secondHalf = new List();
            secondHalf.first = trailing.next;
            secondHalf.last = last;
            last = trailing;
            trailing.next = null;
            return secondHalf;
        }

        /*
         * Sort the elements of this list.
         */

        void sort() {
            // Zero or one element is already sorted, which ends the recursion.
            if (first == null || first.next == null)
                return;
            List b = split();
            sort();
            b.sort();
            List sorted = merge(b);
            // merge may return this, the other list or a new list, so the ends are copied back.
            first = sorted.first;
            last = sorted.last;
        }

        public Object nextElement() {
            if (first != null) {
                Object element = first.element;
                first = first.next;
                if (first == null)
                    last = null;
                return element;
            }

            throw new NoSuchElementException();
        }

        public boolean hasMoreElements() {
            return first != null;
        }

        /*
         * Dump the internals of the list to the debugging log.
         */

        void dbPrint(String what) {
            Db.output(what);
            Db.push();
            for (ListNode n = first; n != null; n = n.next)
                Db.output(n.element.toString());
            Db.pop();
        }
    }

    public interface Comparer {
        /**
         * Return true if the first element is less than the second
         * element.
         */

        boolean lessThan(Object a, Object b);
    }
}
