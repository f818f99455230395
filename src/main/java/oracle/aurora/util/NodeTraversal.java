package oracle.aurora.util;

/**
 * One level of a GraphWalker's stack: the node being expanded, the
 * cursor over its children and the scan mode.
 */
public class NodeTraversal {
    public Object node;
    public Cursor cursor;
    /**
     * Copied from NodeTraverser.scanMode: 0 depth-first, anything else breadth-first.
     */
    public int mode;

    public NodeTraversal(Object node, Cursor cursor, int mode) {
        this.node = node;
        this.cursor = cursor;
        this.mode = mode;
    }
}
