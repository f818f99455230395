package oracle.aurora.util;

/**
 * The walk status of one node of a GraphWalker: 0 not yet seen,
 * 1 returned, 2 being expanded, 3 done. assoc holds what the walker's
 * NodeAssocFactory made for the node.
 */
public class NodeStat {
    public Object node;
    public Object assoc;
    /**
     * Starts at 0, not yet seen, as Java zeroes int fields.
     */
    public int status;

    public NodeStat(Object node, Object assoc) {
        this.node = node;
        this.assoc = assoc;
    }

    /**
     * Marks the node as being expanded. A node already being expanded
     * or done is not expanded again.
     */
    public boolean traverse() {
        // Refusing 2 as well as 3 makes a cycle that comes back to a node still being expanded
        // stop here.
        if (status >= 2)
            return false;
        status = 2;
        return true;
    }
}
