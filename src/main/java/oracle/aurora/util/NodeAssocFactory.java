package oracle.aurora.util;

/**
 * Makes the object a GraphWalker keeps with each node's NodeStat.
 */
public interface NodeAssocFactory {
    /**
     * Called once for the node, when its NodeStat is made.
     */
    Object create(Object node);
}
