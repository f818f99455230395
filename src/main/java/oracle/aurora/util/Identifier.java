package oracle.aurora.util;

/**
 * Hash and identity of the elements of a DynaHash. An element may be
 * looked up through a key of another form: findHash and findIdentify
 * handle that key form and default to the element form.
 */
public abstract class Identifier {
    public abstract int hash(Object element);

    public abstract boolean identify(Object element1, Object element2);

    /**
     * Override together with findIdentify when keys differ from elements. A key must hash like the
     * element it identifies, or the lookup misses it.
     */
    public int findHash(Object key) {
        return hash(key);
    }

    public boolean findIdentify(Object element, Object key) {
        return identify(element, key);
    }
}
