/*
 * Hands out one MemoizedFinder per underlying finder and asks the far factory only once per
 * source, so repeated requests share one cache. close closes each finder obtained for a non-null
 * source, then the far factory.
 */
package oracle.aurora.compiler;

import java.util.Enumeration;
import java.util.Hashtable;

public class MemoizedFinderFactory implements FinderFactory {

    FinderFactory farFactory;

    // Special case the null finder, since it is so common.
    ClassFinder nullFinder;

    Hashtable finderCache = new Hashtable(51);
    Hashtable memoizedCache = new Hashtable(51);

    public MemoizedFinderFactory(FinderFactory farFactory)
    {
	this.farFactory = farFactory;
    }

    public ClassFinder finder(ExternalEntity source) {
	ClassFinder f ;
	// A Hashtable rejects a null key, so the finder for a null source is kept in its own field.
	if (source == null) {
	    if (nullFinder == null) {
		nullFinder = farFactory.finder(null);
	    }
	    f = nullFinder;
	}
	else {
	    f = (ClassFinder)finderCache.get(source);
	    if (f == null) {
		f = farFactory.finder(source);
		finderCache.put(source, f);
	    }
	}
	MemoizedFinder m = (MemoizedFinder)memoizedCache.get(f);
	if (m == null) {
	    m = new MemoizedFinder(f);
	    memoizedCache.put(f, m);
	}
	return m;
    }

    public void close() {
	Enumeration finders = finderCache.elements();
        while (finders.hasMoreElements()) {
            ClassFinder f = (ClassFinder)finders.nextElement();
            f.close();
        }
	farFactory.close();
    }
}
