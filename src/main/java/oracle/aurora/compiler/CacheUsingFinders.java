package oracle.aurora.compiler;

import java.util.HashMap;

/** Cache of lookup results for a finder destination type.
  * The compiler needs to do many lookups during the compilation of one
  * or more source files. Typically the lookups do not conflict, and
  * understanding what has to be looked up affords the possibility of
  * achieving the answers more cheaply by "just in time" batching.
  *
  * The idea is that you typically want to look up what class something
  * originates from. You can optimize by knowing your lookups in advance.
  * The alternative to this optimization is to cache all possible answers
  * as they are encountered, and this is what this class implements.
  *
  * Typical use of the cache might be, in sequence,
  * 1. creating the cache.
  * 2. putting lookup results into the cache.
  * 3. looking up names in the cache.
  */
public class CacheUsingFinders {
    FinderFactory factory;
    /**
     * Maps each Key to the value put for it. The Key holds the finder's result, so the same name
     * found from a different refFrom that resolves to a different entity gets a separate entry.
     */
    HashMap forwardTable = new HashMap();

    // This holds the values of the forward table, but provides a lookup
    // based purely on the found ExternalEntity, keeping the first value
    // put for each entity.
    HashMap simpleTable = new HashMap();

    /**
     * When false, every Key stores a kind of 0, so lookups with different kinds for the same name
     * and result share one entry.
     */
    boolean distinguishOnKind;
      
    /** A key for generating cache results.
      * It tries to find an item consistent with the key.
      */
    class Key {
	ExternalEntity found;
	QName name;
	int kind;
	/** Constructor.
	  * Try to find the name with the finder. The name might not exist.
	  * @param refFrom The ExternalEntity to be used as the source from 
	  * which the finder will attempt a {@link ClassFinder.find(QName) find}.
	  * @param name The QName to find.
	  * @param kind The kind of class to find, or a negative value for any kind.
	  * @see ExternalEntity
	  */
	Key(ExternalEntity refFrom, QName name, int kind) {
	    // Building a Key runs the finder, so every get and put performs a lookup. The memoized
	    // factory set up in the constructor keeps the repeated finder creation cheap.
	    this.name = name;
	    if (kind >= 0)
		found = factory.finder(refFrom).find(name, kind);
	    else
		found = factory.finder(refFrom).find(name);
	    // The actual kind is still used for the find above. Only the kind stored in the Key for
	    // hashing and equality is dropped when distinguishOnKind is false.
	    this.kind = distinguishOnKind ? kind : 0;
	}
	/** Hash code (overriding Object).
	  * Key hash codes are the hash of the QName and the kind,
	  * plus the hash code of the found entity if it exists.
	  */
	public int hashCode()  {
	    // Must stay consistent with equals: both use name and kind, and include found only when it
	    // is non-null.
	    int h = name.hashCode() + kind;
	    if (found != null)
		h += found.hashCode();
	    return h;
	}
	/** Equality (overriding Object).
	  * Two keys are equal if their results are equal,
	  * and if their kinds and names are equal.
	  * We need the names and kinds to be explicitly equal,
	  * since the result might be null.
	  * @param other The other key to look for equality with.
	  */
	public boolean equals(Object other) {
	    boolean eq = false;
	    if (other instanceof Key) {
		Key otherKey = (Key) other;
		eq = name.equals(otherKey.name) && kind == otherKey.kind;
		// When this key's found is null, equality rests on name and kind alone, so it can equal a
		// key whose found is not null.
		if (found != null && eq)
		    eq = found.equals(otherKey.found);
	    }
	    return eq;
	}

	public String toString()
	{
	    return "Key(" + name + "," + kind + "," + found + ")";
	}
	
    };

    /** Constructor.
      * Creates a cache which will store results achieved
      * using the finder factory over time.
      * Key lookups will be done not distinguishing on kind.
      * @param factory The finder factory to use.
      */
    public CacheUsingFinders(FinderFactory factory)
    {
	this(factory, false);
    }

    /** Constructor.
      * Creates a cache which will store results achieved
      * using the finder factory over time.
      * Key lookups will be done distinguishing or not on kind, depending
      * on the distinguishOnKind flag.
      * @param factory The finder factory to use.
      * @param distinguishOnKind Flag indicating whether kind should be
      * distinguished, or not, in search keys.
      */
    public CacheUsingFinders(FinderFactory factory, boolean distinguishOnKind)
    {
	this.distinguishOnKind = distinguishOnKind;
	this.factory = factory;
	// Wraps the factory unless it is already memoized, so an existing memoized factory is not
	// wrapped a second time.
	if (!(this.factory instanceof MemoizedFinderFactory))
	    this.factory = new MemoizedFinderFactory(this.factory);
    }

    /** Lookup by name.
      * Finds something with the given QName.
      * @param refFrom The ExternalEntity to be used as the source from 
      * which the finder will attempt a {@link ClassFinder.find(QName) find}.
      * @param name The QName to find.
      * @return The cached value (or null).
      */
    public Object get(ExternalEntity refFrom, QName name)
    {
	// A kind of -1 makes the Key use the finder's kind-less find.
	return get(refFrom,name,-1);
    }

    /** Lookup by name and kind.
      * Finds something with the given QName and kind.
      * @param refFrom The ExternalEntity to be used as the source from 
      * which the finder will attempt a {@link ClassFinder.find(QName) find}.
      * @param name The QName to find.
      * @param kind The kind of entity to find.
      * @return The cached value (or null).
      */
    public Object get(ExternalEntity refFrom, QName name, int kind)
    {
	return get(new Key(refFrom,name,kind));
    }

    /** Insert an entry.
      * Insert a result into the cache without specifying a kind.
      * @param refFrom The ExternalEntity to be used as the source from 
      * which the finder will attempt its {@link ClassFinder.find(QName,int) find}.
      * @param name The QName to find.
      * @param obj The value to put for that name - possibly null.
      */
    public void put(ExternalEntity refFrom, QName name, Object obj)
    {
	put(new Key(refFrom,name,-1), obj);
    }

    /** Insert an entry.
      * Insert a result into the cache specifying a kind.
      * @param refFrom The ExternalEntity to be used as the source from 
      * which the finder will attempt its {@link ClassFinder.find(QName,int) find}.
      * @param name The QName to find.
      * @param kind The kind of entity to find.
      * @param obj The value to put for that name - possibly null.
      */
    public void put(ExternalEntity refFrom, QName name, int kind, Object obj)
    {
	put(new Key(refFrom,name,kind), obj);
    }
    
    /** Lookup by ExternalEntity.
      * Finds the value first put for a found ExternalEntity.
      * @param entity The (previously found) ExternalEntity to look for a value for.
      * @return The value for the found ExternalEntity in the cache (or null).
      */
    public Object get(ExternalEntity entity)
    {
	// Returns the value from the first non-null put for this entity, whatever name or kind was
	// used to reach it.
	Object result = simpleTable.get(entity);
	return result;
    }

    /** Lookup by Key.
      * @param key The key to look up.
      * @return The found object, or null.
      */
    protected Object get(Key key)
    {
	Object result = forwardTable.get(key);
	return result;
    }

    /** Insert value for a key.
      * @param key The key to insert a value for.
      * @param obj The value to insert for that key.
      */
    protected void put(Key key, Object obj)
    {
	// The forward table is always overwritten, but simpleTable is written only while it holds no
	// value for the entity.
	forwardTable.put(key, obj);
	// If we already have it, then a value has already been assigned.
	// Otherwise, use the value of this put.
	ExternalEntity entity = key.found;
	// A put whose name resolved to nothing is recorded only in the forward table.
	if (entity != null) {
	    if (simpleTable.get(entity) == null)
		simpleTable.put(entity, obj);
	}
    }
};
