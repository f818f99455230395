package oracle.aurora.util;

/**
 * The result of a search in a BTree: the node and index reached, and
 * the last comparison of the searched object with the element there.
 */
public class BTProbe {
    BTreeNode node;
    int index;
    int comparison;

    public BTProbe() {
    }
}
