package oracle.aurora.compiler;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks an arbitrary tree of elements. A TreeWalker is handed the root
 * of a tree and enumerates the nodes of the tree in depth first order.
 * TreeWalker is somewhat complicated by the fact it performs a depth
 * first enumeration without any assistance from the nodes. Thus, both 
 * horizontal and vertical enumeration is performed by TreeWalker even though
 * an individual node can only enumerate its children.
 *
 */

class TreeWalker implements Enumeration {
   /**
    * Nodes only list their own children; all depth tracking is held in the walker chain.
    */
   interface TreeNode {
    /**
     * Return an enumeration of the immediate descendants of this node.
     */

    Enumeration getChildren();
}

    TreeNode node;
    Enumeration descendants;
    /**
     * A saved copy of the parent level, resumed once this level's children run out.
     */
    TreeWalker remaining;

    public TreeWalker(TreeNode node) {
        this.node = node;
        if (node != null)
            descendants = node.getChildren();
    }

    /**
     * Used only for saved levels, filled in by copy.
     */
    TreeWalker() {
    }

    void copy(TreeWalker rhs) {
        node = rhs.node;
        descendants = rhs.descendants;
        remaining = rhs.remaining;
    }

    void dump() {
        Db.output("node", node);
        Db.output("descendants", descendants == null ? "null" : "non-null");
        if (remaining != null) {
            Db.push();
            Db.output("remaining");
            remaining.dump();
            Db.pop();
        }
    }

    void fillNode() {
        // A node already found but not yet returned is kept, so repeated hasMoreElements calls do
        // not skip nodes.
        if (node != null)
            return;
        /* There isn't a current node that we are returning to the user. Search
         * for the next node.
         */
        if (descendants != null && descendants.hasMoreElements()) {
 
          /* We have a vertical descent from the last node. This is done by saving
           * the state of the current level and descending.
           */
            TreeNode newNode = (TreeNode)descendants.nextElement();
            TreeWalker newLevel = new TreeWalker();

            // The current level is copied before node and descendants are overwritten; order is
            // parent first, then children in order.
            newLevel.copy(this);
            node = newNode;
            descendants = newNode.getChildren();
            remaining = newLevel;
        } else if (remaining != null) {
            /* There weren't any children below the current node or all the children have been
             * used. Take a horizontal step and try again.
             */
            copy(remaining);
            // Recursion goes one level per finished level of the tree, so very deep trees use a
            // matching stack depth.
            fillNode();
        } else {
            /* There weren't any children and there isn't anyplace left to go. The iteration
             * is now finished.
             */
        }
    }

    public boolean hasMoreElements() {
        fillNode();
        return node != null;
    }

    public Object nextElement() throws NoSuchElementException {
        fillNode();
        if (node == null)
            throw new NoSuchElementException();
        TreeNode next = node;
        // Clearing node makes the next call search past the node just returned.
        node = null;
 
        return next;
    }
}
