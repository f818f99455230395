package oracle.aurora.util;

/**
 * Supplies the children of a node to a GraphWalker. scanMode gives 0
 * for depth-first, any other value for breadth-first.
 */
public interface NodeTraverser {
    Cursor beginTraverse(Object node, NodeStat status);
    void endTraverse(Object node, NodeStat status);
    /**
     * Only 0 gives depth-first; every other value gives breadth-first.
     */
    int scanMode(Object node);
}
