/*
 * Caches the results of both find methods by name and kind in front of a wrapped finder; all other
 * ClassFinder calls pass through uncached. A lookup that returns null is not cached and is asked
 * again each time.
 */
package oracle.aurora.compiler;

import java.util.Hashtable;

public class MemoizedFinder extends FwdFinder implements ClassFinder {
    
    Hashtable cache = new Hashtable(31);

    class Key {
	QName name;
	int kind;
	Key ( QName name, int kind ) {
	    this.name = name; this.kind = kind; }
        public int hashCode() {
	    // Hashes only the name string, so keys that differ just in kind share a bucket and equals
	    // tells them apart.
	    return name.toString().hashCode();
        }
        public boolean equals(Object other) {
	    if (other instanceof Key) {
		Key otherKey = (Key)other;
		return name.equals(otherKey.name) && kind == otherKey.kind;
	    }
	    return false;
	}
    }

    public MemoizedFinder( ClassFinder original )
    {
	super(original);
    }

    public ExternalEntity find(QName name)
    {
        // Kind -1 keeps the results of kindless lookups apart from lookups for a given kind.
        Key key = new Key(name, -1);
	ExternalEntity file = (ExternalEntity)cache.get(key);
	if (file == null) {
	    file = farFinder.find(name);
	    if (file != null) {
		cache.put(key, file);
	    }
	}
	return file;
    }

    public ExternalEntity find(QName name, int kind)
    {
        Key key = new Key(name, kind);
	ExternalEntity file = (ExternalEntity)cache.get(key);
	if (file == null) {
	    file = farFinder.find(name, kind);
	    if (file != null) {
		cache.put(key, file);
	    }
	}
	return file;
    }

    public void close()
    {
	farFinder.close();
	// Dropping the cache makes later finds ask the far finder again.
	cache = new Hashtable(31);
    }

    public String toString(){
	return "memoized " + farFinder.toString();
    }
}
