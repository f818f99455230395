package oracle.aurora.util;

import java.lang.reflect.Array;

/**
 * This class provides a simple ordered collection abstraction.
 * It efficiently supports insertion and removal operations at either 
 * end of the collection.
 * This class is not synchronized.
 */
public class OrderedCollection {
    /**
     * The elements occupy data[first] through data[(first + size - 1) % data.length], wrapping
     * around the end of the array. Unused slots are kept null.
     */
    protected int       size;
    protected int       first;
    protected Object[]  data;

    protected static final float growthFactor = (float)1.6;
    protected static final int defCap = 10;
    /**
     * grow runs only when the array is full, and it multiplies capacity by 1.6. The minimum of 3
     * keeps growth going: 3 becomes 5, then 8, then 13.
     */
    protected static final int minCap = 3;

    /**
     * Returns the number of elements in the collection.
     * @return Number of collection elements.
     */
    public int getSize() {
        return size;
    }

    /**
     * Determines if the collection is empty.
     * @return true is the collection is empty, else false.
     */
    public boolean isEmpty() {
        return size == 0;
    }


    /**
     * Returns the current capacity of the collection.
     */
    
    public int getCapacity() {
	return data.length;
    }

    /**
     * Creates an empty ordered collection instance.
     */
    public OrderedCollection() {
        this(defCap);
    }

    /**
     * Creates an empty ordered collection instance with the given
     * intial capacity.
     * @param initCap Initial capacity.
     */
    public OrderedCollection(int initCap) {
        if (initCap < minCap) initCap = minCap;
        size = 0;
        first = 0;
        data = new Object[initCap];
    }

    /**
     * Creates an ordered collection instance as a copy of the
     * provided instance.
     * @param src Source OrderedCollection instance.
     */
    public OrderedCollection(OrderedCollection src) {
        data = new Object[Math.max(minCap, src.size)];
        if (src.size > 0) {
            // When the live range wraps, it is copied in two pieces. A full array with first 0
            // also takes the else branch, where the second copy has length zero.
            if (src.first < ((src.first+src.size) % src.data.length)) {
                System.arraycopy(src.data, src.first, data, 0, src.size);
            } else {
                int toCopy = src.data.length - src.first;
                System.arraycopy(src.data, src.first, data, 0, toCopy);
            System.arraycopy(src.data, 0, data, toCopy, src.size-toCopy);

            }
        }
        size = src.size;
        first = 0;
    }
 
    /**
     * Creates an ordered collection instance containing the provided
     * array of objects.
     * @param objs  Array of objects to populate collection.
     */
    public OrderedCollection(Object[] objs) {
        data = new Object[Math.max(minCap, objs.length)];
        System.arraycopy(objs, 0, data, 0, objs.length);
        size = objs.length;
        first = 0;
    }

    /**
     * Creates an enumerator instance for this collection.
     * @return Enumerator cursor instance.
     */
    public Cursor enumerate() {
        return new OrderedCollectionCursor(this);
    }

    /**
     * Returns an array consisting of the collection's objects.
     * @return Array of objects.
     */
    public Object[] getObjects() {
        Object[] result = new Object[ size];
        getObjects(result);
        return result;
    }

    /**
     * Returns an array consisting of the collection's objects.
     * @param componentType    The component type of the returned array.
     * @return Array of objects.
     */
    public Object[] getObjects(Class componentType) {
	Object[] result = (Object[]) Array.newInstance(componentType, size);
	getObjects(result);
	return result;
    }	

    /**
     * Populates the given array with the collection's objects.
     * @param array  Array to fill.
     */
    public void getObjects(Object[] array) {
	// At most array.length elements are copied. Any slots in a longer array are left untouched.
	int toCopy = Math.min(size, array.length);
        int length = Math.min(data.length-first, toCopy);
        System.arraycopy(data, first, array, 0, length);
        if (length < toCopy) 
            System.arraycopy(data, 0, array, length, toCopy-length);
    }

    /**
     * Returns the object at the given index of the collection.
     * @param idx  Index of element.
     * @return Object instance of element.
     */
    public Object elementAt(int idx) {
        if (idx >= size || idx < 0) referenceError(idx);

        // A logical index maps onto the ring as an offset from first, modulo the capacity.
        return data[(first + idx) % data.length];
    }

    /**
     * Returns the object at the first index of the collection.
     * @return Object instance of element.
     */
    public final Object firstElement() {
        return elementAt(0);
    }

    /**
     * Returns the object at the first index of the collection.
     * This method is equivalent to firstElement.
     * @return Object instance of element.
     */
    public final Object peek() {
        return elementAt(0);
    }

    /**
     * Returns the object at the last index of the collection.
     * @return Object instance of element.
     */
    public final Object lastElement() {
        return elementAt(size-1);
    }

    /**
     * Sets the object at the given index of the collection.
     * @param obj  Object instance at the element.
     * @param idx  Index of the element.
     * @return Original object at that index.
     */
    public Object setElementAt(Object obj, int idx) {
        if (idx >= size || idx < 0) referenceError(idx);

        int ridx = (first + idx) % data.length;

        Object result = data[ridx];
        data[ridx] = obj;
        return result;
    }

    /**
     * Sets the object at the first index of the collection.
     * @param obj  Object instance at the first element.
     * @return Original object at the first element.
     */
    public final Object setFirstElement(Object obj) {
        return setElementAt(obj, 0);
    }

    /**
     * Adds the object instance to the collection at the first index,
     * shifting the other elements forward.
     * @param obj  Object instance at the first element.
     */
    public void addFirstElement(Object obj) {
        if (size >= data.length) grow();

        // Adding data.length before the modulo keeps the result non-negative. With first 0 and
        // capacity 5, first becomes 4.
        first = (first - 1 + data.length) % data.length;
        data[first] = obj;
        ++size;
    }

    /**
     * Adds the object instance to the collection at the first index,
     * shifting the other elements forward.
     * This method is equivalent to addFirstElement.
     * @param obj  Object instance at the first element.
     */
    public final void push(Object obj) {
        addFirstElement(obj);
    }

    /**
     * Removes the object instance at the first index of the collection,
     * shifting the other elements back.
     * @return Object removed.
     */
    public Object removeFirstElement() {
        Object result = elementAt(0);
        // Vacated slots are nulled so the collection does not keep removed objects reachable.
        setElementAt(null, 0);
        first = (first + 1) % data.length;
        --size;
        return result;
    }

    /**
     * Removes the first number of object instances of the collection,
     * shifting the other elements back.
     * @param n  Number of elements to remove.
     */
    public void removeFirstElements( int n) {
	for (int i = 0; i < n; ++i) {
	    setElementAt(null, i);
	}
        first = (first + n) % data.length;
	size -= n;
    }

    /**
     * Removes the object instance at the first index of the collection,
     * shifting the other elements back.
     * This method is equivalent to removeFirstElement.
     * @return Object removed.
     */
    public final Object pop() {
        return removeFirstElement();
    }

    /**
     * Adds an object instance at the end of the collection.
     * @param obj  Object to add as the last element.
     */
    public void addLastElement(Object obj) {
        if (size >= data.length) grow();

        // The slot after the last element is written, and size is incremented in the same
        // expression.
        data[(first + size++) % data.length] = obj;
    }

    /**
     * Adds an object instance at the end of the collection.
     * This method is equivalent to addLastElement.
     * @param obj  Object to add as the last element.
     */
    public final void append(Object obj) {
        addLastElement(obj);
    }

    /**
     * Removes the object instance at the end of the collection.
     * @return Removed object.
     */
    public Object removeLastElement() {
        if (size <= 0) referenceError(0);

        Object result = elementAt(size-1);
        setElementAt(null, size-1);
        --size;
        return result;
    }

    /**
     * Removes the last number of object instances of the collection.
     * @param n  Number of elements to remove.
     */
    public void removeLastElements(int n) {
	for (int i = size - n; i < size; ++i) {
	    setElementAt(null, i);
	}
        size -= n;
    }

    /**
     * Removes all of the collection's the object instances.
     */
    public void clear() {
	// This nulls every slot from 0 to size - 1 and leaves first unchanged.
	removeLastElements(size);
    }

    /**
     * Removes the object instance at the end of the collection.
     * This method is equivalent to removeLastElement.
     * @return Object removed.
     */
    public final Object truncate() {
        return removeLastElement();
    }

    protected void referenceError(int idx) {
        throw new ArrayIndexOutOfBoundsException("index: " + idx + 
            " out of bounds: " + size);
    }

    protected void grow() {
        // The new capacity is size times 1.6, rounded: 10 becomes 16. Elements are copied in
        // logical order, so the ring is straightened and first resets to 0.
        Object[] newData = new Object[Math.round(size * growthFactor)];
        for (int i = 0; i < size; ++i) newData[i] = elementAt(i);
        data = newData;
        first = 0;
    }

    //
    // UNIT TEST
    //
    protected static void printInts(OrderedCollection oc) {
        System.out.print("(");
        for (int i = 0; i < oc.getSize(); ++i){
            System.out.print(" " + ((Integer)oc.elementAt(i)).intValue());
        }
        System.out.println(" )");
    }

    /**
     * The sequence wraps the ring at both ends and grows it from 3 to 5, 8 and 13. It must
     * enumerate -2 through 6 in order.
     */
    public static void main(String[] args) {
        OrderedCollection oc = new OrderedCollection(3);
        printInts(oc);
        oc.addFirstElement(new Integer(1));
        printInts(oc);
        oc.addLastElement(new Integer(2));
        printInts(oc);
        oc.addFirstElement(new Integer(0));
        printInts(oc);
        oc.addLastElement(new Integer(3));
        printInts(oc);
        oc.removeFirstElement();
        printInts(oc);
        oc.removeLastElement();
        printInts(oc);
        oc.addFirstElement(new Integer(0));
        printInts(oc);
        oc.addLastElement(new Integer(3));
        printInts(oc);
        oc.addLastElement(new Integer(4));
        printInts(oc);
        oc.addFirstElement(new Integer(-1));
        printInts(oc);
        oc.addLastElement(new Integer(5));
        printInts(oc);
        oc.addFirstElement(new Integer(-2));
        printInts(oc);
        oc.addLastElement(new Integer(6));
        printInts(oc);

        int i;
        int expected = -2;
        boolean passed = true;
        Cursor curs = oc.enumerate();
        while (curs.next()) {
            i = ((Integer)curs.get()).intValue();
            if (i != expected) {
                System.err.println("Error - expected: " + expected + ", got: " + i);
                passed = false;
            }
            ++expected;
        }

        System.out.println("Test " + (passed ? "passed" : "failed"));
    }
}
