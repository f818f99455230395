/*
 * Pairs an identifier with a growable list of integer hits; hashing and equality use only the
 * identifier, so locators with equal identifiers match as hash keys whatever hits they hold.
 */
package oracle.aurora.util;

class Locator {
    String  ident;
    int[]   hits;
    int     sz;

    static final int IHZ = 10;

    Locator(String identifier) {
        ident = identifier;
        sz = 0;
    }

    void addHit(int hit) {
        // The first hit allocates IHZ slots; after that, a full array doubles and the used prefix
        // is copied, so the eleventh hit grows 10 slots to 20.
        if (hits == null) hits = new int[IHZ];
        else if (sz >= hits.length) {
            int[] nHits = new int[hits.length * 2];
            for (int i = 0; i < hits.length; i++) nHits[i] = hits[i];
            hits = nHits;
        }
        hits[sz++] = hit;
    }

    void print() {
        System.out.print(ident + " [ ");
        for (int i = 0; i < sz; i++) System.out.print(hits[i] + " ");
        System.out.print("]");
    }

    public int hashCode() {
        return ident.hashCode();
    }

    public boolean equals(Object obj) {
        return ident.equals(((Locator)obj).ident);
    }
}
