package oracle.aurora.util;

public abstract class MapCursor implements Cursor {
    private Cursor  far;
    private int     index;

    public MapCursor(Cursor far) {
        this.far = far;
        index = -1;
    }

    /**
     * Elements rejected by select are skipped. index counts calls to next, not positions in far.
     */
    public boolean next() {
        boolean haveOne = far.next();
        while (haveOne && !select(far.get())) haveOne = far.next();
        index += 1;
        return haveOne;
    }

    /**
     * transform is applied again on every call to get. Its result is not cached.
     */
    public Object get() {
        return transform(far.get());
    }

    public void reset() {
        far.reset();
        index = -1;
    }

    //
    // NOTE: getIndex() will be different for cursor instances in
    //  multiple passes.
    //
    public int getIndex() {
        return index;
    }

    //
    // DERIVED CLASS APIs START
    //
    public boolean select(Object object) {
        return true;
    }

    public Object transform(Object object) {
        return (object);
    }
    //
    // DERIVED CLASS APIs END.
    //

    Cursor getFar() {
        return far;
    }
}
