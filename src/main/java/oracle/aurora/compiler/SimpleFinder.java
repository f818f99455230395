package oracle.aurora.compiler;

/**
 * An simple implementation of the class finder interface.
 *
 */

public class SimpleFinder extends ClassFinderBase implements ClassFinder {
    ExternalEntity ee;
    QName name;

    public SimpleFinder(QName name, ExternalEntity ee) {
        this.name = name;
        this.ee = ee;
    }

    /**
     * Search for an external entity by name.
     * @param name the external name.
     * @return the external entity found or null.
     */

    public ExternalEntity find(QName name) {
        ExternalEntity result = null;
        // Matches only the single name given at construction; any other name gives null.
        if (this.name.equals(name))
            result = ee;
        return result;
    }

    /**
     * Search for an external entity by name and kind.
     *
     * @param name the external name.
     * @param kind the kind of entity required.
     * @return the external entity found or null.
     */

    public ExternalEntity find(QName name, int kind) {
        ExternalEntity result = null;
        // The kind is checked first, so a wrong kind gives null even for a matching name.
        if (ee.isKind(kind))
            result = find(name);
        return result;
    }
}
