/*
 * Small collection and sorting helpers built only on Hashtable and Enumeration. Iterator adapts an
 * Enumeration to hasNext/next calls. Set and Map store non-null entries in a Hashtable and keep
 * the null element or null key in a separate field, because Hashtable rejects null. Map.keySet
 * hands its own Hashtable to a new Set, so removals through that set change the map. Sorter
 * performs a stable bottom-up merge sort driven by a Comparator.
 */
package oracle.aurora.util.tools;

import java.util.Enumeration;
import java.util.Hashtable;

class JDK2
{
    /**
     * Answers both the hasNext/next and the Enumeration method names by delegating to the wrapped
     * enumeration, so it can be passed wherever an Enumeration is expected.
     */
    static class Iterator implements Enumeration
    {
        Enumeration e;

        Iterator(Enumeration e)
        {
            this.e = e;
        }

        public boolean hasNext()
        {
            return(e.hasMoreElements());
        }

        public Object next()
        {
            return(e.nextElement());
        }

        public boolean hasMoreElements()
        {
            return(hasNext());
        }

        public Object nextElement()
        {
            return(next());
        }
    }

    static class Set
    {
        Hashtable table = new Hashtable();
        /**
         * Records whether null was added. size and iterator look only at the table, so a null
         * member is neither counted nor enumerated.
         */
        boolean hasNull;

        public Iterator iterator()
        {
            return(new Iterator(table.keys()));
        }

        public void add(Object o)
        {
            if(o == null)
            {
                hasNull = true;
            }
            else
            {
                // Each element is stored as both its own key and its own value, so adding an equal
                // element again replaces the entry and leaves size unchanged.
                table.put(o, o);
            }
        }

        public int size()
        {
            return(table.size());
        }

        public boolean contains(Object o)
        {
            return((o == null) ? hasNull : table.containsKey(o));
        }

        /**
         * Returns whether o was present before the call, for null as well as for other elements.
         */
        public boolean remove(Object o)
        {
            boolean result = true;
            if(o == null)
            {
                result = hasNull;
                hasNull = false;
            }
            else
            {
                Object r = table.remove(o);
                result = (r == null) ? false : true;
            }
            return(result);
                
        }
    }

    static class Map
    {
        Hashtable table = new Hashtable();

        /**
         * Value bound to the null key, kept outside the table; null here means that key has no
         * value.
         */
        Object nullValue;

        Object get(Object key)
        {
            return((key == null) ? nullValue : table.get(key));
        }

        /**
         * Reads the previous value before changing anything and returns it. A null value for a
         * non-null key makes Hashtable.put throw NullPointerException.
         */
        Object put(Object key, Object value)
        {
            Object old = get(key);

            if(key == null)
            {
                nullValue = value;
            }
            else
            {
                table.put(key, value);
            }

            return(old);
        }

        Object remove(Object key)
        {
            Object old = get(key);

            if(key == null)
            {
                nullValue = null;
            }
            else
            {
                table.remove(key);
            }

            return(old);
        }

        /**
         * The returned set shares this map's table but starts with hasNull false, so it never
         * reports the null key.
         */
        Set keySet()
        {
            Set set = new Set();
            set.table = table;
            return(set);
        }

        int size()
        {
            return(table.size());
        }
    }

    static interface Comparator
    {
        int compare(Object a, Object b);
    }

    static class Sorter
    {
        Comparator comparator;

        /**
         * Scratch buffer reallocated by each sort call and used by merge. sort is synchronized
         * because the buffer belongs to the instance.
         */
        Object[] tmp;

        Sorter(Comparator comparator)
        {
            this.comparator = comparator;
        }

        void sort(Object[] a)
        {
            sort(a, 0, a.length);
        }

        /**
         * Sorts a[beg, end) by first ordering each adjacent pair and then merging runs of 2, 4, 8
         * and so on. For example, with five elements it orders pairs 0-1 and 2-3, merges [0,2)
         * with [2,4), and then merges [0,4) with [4,5).
         */
        synchronized void sort(Object[] a, int beg, int end)
        {
            tmp = new Object[end - beg];

            for(int x = beg;x+1 < end;x+=2)
            {
                swap(a, x);
            }

            for(int increment = 2;increment < (end-beg);increment *= 2)
            {
                for(int x = beg;x+increment < end;x+=2*increment)
                {
                    // The last right-hand run may be shorter than increment, so its end is clipped
                    // to end.
                    int limit = x + 2*increment;
                    if(limit > end)
                    {
                        limit = end;
                    }

                    merge(a, x, x+increment, limit);
                }
            }
        }

        /**
         * Debug helper that prints msg to stdout, followed by each index and element of a[beg,
         * end).
         */
        void p(String msg, Object[] a, int beg, int end)
        {
            System.out.println(msg);
            System.out.print("   ");
            for(int x = beg;x < end;x++)
            {
                System.out.print(" " + x + ":" + a[x]);
            }
            System.out.println();
        }

        void merge(Object[] a, int beg, int mid, int end)
        {
            int lenTmp = mid - beg;

            // Only the left run is copied out; the right run is read in place. Because nextFill
            // never passes nextB, no unread right-run element is overwritten.
            System.arraycopy(a, beg, tmp, 0, lenTmp);

            // Copy tmp and part of array until one is finished.

            int nextFill = beg;
            int nextTmp = 0;
            int nextB = mid;
            
            while(nextTmp < lenTmp && nextB < end)
            {
                // On ties the left element goes first, which keeps equal elements in their
                // original order.
                if(comparator.compare(tmp[nextTmp], a[nextB]) <= 0)
                {
                    a[nextFill++] = tmp[nextTmp++];
                }
                else
                {
                    a[nextFill++] = a[nextB++];
                }
            }

            // Finish up remainder of temp.

            while(nextTmp < lenTmp)
            {
                // Any leftover right-run elements already sit in their final places, so only the
                // remainder of tmp needs copying.
                a[nextFill++] = tmp[nextTmp++];
            }
        }

        void swap(Object[] a, int x)
        {
            // Swaps only when the first is strictly greater, so an equal pair keeps its order.
            if(comparator.compare(a[x], a[x+1]) > 0)
            {
                Object t = a[x];
                a[x] = a[x+1];
                a[x+1] = t;
            }
        }
    }
}
