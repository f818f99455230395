/*
 * A named edition whose parent edition is looked up natively on the first call to parent() and
 * then cached.
 */
package oracle.aurora.rdbms;

public final class EditionHandle
    extends Handle
{
    EditionHandle(String name, Schema schema, long index, byte[] timestamp)
    {
        super(name, schema, index, timestamp);
    }

    public int
    type()
    {
        return 57;
    }

    private native void lookupParent(HandleHolder h)
        throws ObjectTypeChangedException;

    public EditionHandle parent()
        throws ObjectTypeChangedException
    {
        // "this" marks a parent that has not been looked up yet
        if (parent == this)
            try
            {
                HandleHolder h = new HandleHolder();
                lookupParent(h);
                // A null name means the edition has no parent; caching null also stops any later
                // native lookup.
                if (h.name == null)
                    parent = null;
                else
                    parent = new EditionHandle(h.name, Schema.systemSchema, h.index, h.timestamp);
            }
            catch (KGEException e)
            {
                // The handle's own text and the method name are added to the error's message
                // before it is thrown again.
                e.amendMessageAndRethrow(this + ".lookupParent");
            }
        return parent;
    }

    /**
     * Starts as this, which marks a parent that has not been looked up yet.
     */
    private EditionHandle parent = this;
}
