package oracle.aurora.util;

import java.io.IOException;
import java.io.StreamTokenizer;

public class TopSort {
    
    /**
     * Looks nodes up by the identity of the user object, not by equals. main interns its strings
     * so that equal names map to one node.
     */
    DynaHash nodeTable = new DynaHash(
        new Identifier() {
            public int hash(Object node) {
                return System.identityHashCode(((Node)node).userNode);
            }
            public int findHash(Object find) {
                return System.identityHashCode(find);
            }
            public boolean identify(Object object1, Object object2) {
                // This is in INTERNAL form
                return ((Node)object1).userNode==((Node)object2).userNode;
            }
            public boolean findIdentify(Object object, Object find) {
                return ((Node)object).userNode==find;
            }
        }
    );
    
    OrderedCollection allNodes = new OrderedCollection();
    
    OrderedCollection sorted;
    
    /**
     * Edges that occur more than once are all kept, and each one adds to its target component's
     * count.
     */
    public void addEdge(Object from,Object to) {
        // User form is iterated out in walks
        // Internal form is compared in identity functions
        Node fromNode = lookup(from);
        Node toNode = lookup(to);
        fromNode.targets.append(toNode);
    }
    
    /**
     * The result is computed only once; edges added after the first sort are not reflected.
     */
    public Cursor enumerate() {
        if (sorted==null) sort();
        return new MapCursor(sorted.enumerate()) {
            // Outside, in user form, components map back to collections.
            public Object transform(Object object) {
                Node n = (Node) object;
                return new MapCursor(n.members.enumerate()) {
                    public Object transform(Object object) {
                        Node m = (Node)object;
                        return m.userNode;
                    }
                };
            }
        };
    }
    
    /**
     * The steps must run in this order: numbering, then upOne, then sccEntry, then counts, then
     * output. Each step reads fields set by the one before it.
     */
    public void sort() {
        // First find the strongly connected components.
        initWalker();
        doNumber();
        doUpOne();
        doSccEntry();
        // Now all strongly connected components are known.
        // Now count and enumerate root components.
        doCount();
        doSorted();
    }
    
    class Node {
        Object userNode;
        //
        // targets is a collection of Node
        //
        OrderedCollection targets = new OrderedCollection();
        //
        // Variables for SCC calculation:
        // number is unique for each node
        // upOne is the lowest-numbered node still being processed
        //  that is reachable, or self.
        // sccEntry leads up to the component's entry node.
        // members is only known for sccEntry.
        // members contains the sccEntry.
        //
        int number;
        Node upOne;
        Node sccEntry;
        OrderedCollection members;
        // 
        // Number of edges into this component from other components.
        // Only used for sccEntry nodes.
        //
        int count;
        boolean isSccEntry() {
            return sccEntry==this;
        }
        public Node(Object userNode) {
            this.userNode = userNode;
        }
        public String toString() {
            return "Node[ "+userNode+" ]";
        }
    }
    
    Node lookup(Object userNode) {
        Node result = (Node)nodeTable.find(userNode);
        if (result == null) {
            result = new Node(userNode);
            nodeTable.replace(result);
            allNodes.append(result);
        }
        return result;
    }
    
    GraphWalker walker;
    
    void initWalker() {
        walker = new GraphWalker(false,null,null);
    }
    
    /**
     * Walks every node as a possible root; the walker skips nodes it has already visited.
     */
    void walk(Actor t) {
        walker.reset();
        Cursor nodes = allNodes.enumerate();
        while (nodes.next()) {
            Node n = (Node)nodes.get();
            if (t.reset(n)) {
                walker.walkRoot(n,t,false);
                while (walker.next()) {
                    walker.get();
                }
            }
        }
    }
    
    NodeStat nodeStat(Node n) {
        return walker.getNodeStat(n);
    }

    class Actor implements NodeTraverser {
        // Return false for a root whose subtree is to be skipped.
        public boolean reset(Node root) {
            return true;
        }
        public Cursor beginTraverse(Object node,NodeStat status) {
            prefix((Node)node,status);
            return ((Node)node).targets.enumerate();
        }
        protected void prefix(Node node,NodeStat status) {
            prefix(node);
        }
        protected void prefix(Node node) {
        }
        public void endTraverse(Object node,NodeStat status) {
            suffix((Node)node,status);
        }
        protected void suffix(Node node,NodeStat status) {
            suffix(node);
        }
        protected void suffix(Node node) {
        }
        public int scanMode(Object node) {
            return 0;
        }
    };
    
    /**
     * Numbers nodes in preorder, so a node numbered lower that is still in progress is an ancestor
     * on the current path.
     */
    private void doNumber() {
        walk(new Actor() {
            int nextNumber; // = 0
            protected void prefix(Node n,NodeStat s) {
                n.number = nextNumber++;
            }
        });
    }
    
    private void doUpOne() {
        walk(new Actor() {
            public boolean reset(Node n) {
                return true;
            }
            protected void prefix(Node n) {
                n.upOne = n;
            }
            // Takes the lowest-numbered in-progress node reachable through any target, which
            // resembles Tarjan's lowlink.
            protected void suffix(Node n) {
                Node best = n;
                Cursor targets = n.targets.enumerate();
                while (targets.next()) {
                    Node tNode = (Node)targets.get();
                    Node upCandidate = tNode.upOne;
                    // status 2: candidate is still being processed
                    if (nodeStat(upCandidate).status==2) {
                        if (upCandidate.number < best.number) best = upCandidate;
                    }
                }
                n.upOne = best;
            }
        });
    }

    private void doSccEntry() {
        walk(new Actor() {
            protected void prefix(Node n) {
                Node entry;
                if (n.upOne==n) {
                    entry = n;
                    // this marks entry!
                    // Future code can count members to see if one-member scc.
                    n.members = new OrderedCollection();
                } else {
                    // Use the sccEntry of upOne.
                    entry = n.upOne.sccEntry;
                }
                n.sccEntry = entry;
                // fully establishes our membership in a scc 
                entry.members.append(n);
            }
        });
    }
    
    /**
     * Counts edges that cross between components, each counted at the target's entry node.
     */
    private void doCount() {
        walk(new Actor() {
            protected void suffix(Node n) {
                Cursor targets = n.targets.enumerate();
                while (targets.next()) {
                    Node targetEntry = ((Node)targets.get()).sccEntry;
                    if (targetEntry!=n.sccEntry) {
                        targetEntry.count++;
                    }
                }
            }
        });
        // This loop has no effect.
        Cursor nodes = allNodes.enumerate();
        while (nodes.next()) {
            Node n = (Node)nodes.get();
            if (n.isSccEntry()){
            }
        }
    }
    
    /**
     * Kahn-style topological sort over the components, starting from those with no incoming edges.
     * Components caught in a cycle of count never appear.
     */
    public void doSorted() {
        // 
        // For each sccEntry without inputs,
        // add to roots
        //
        sorted = new OrderedCollection();
        OrderedCollection roots = new OrderedCollection();
        Cursor nodes = allNodes.enumerate();
        while (nodes.next()) {
            Node n = (Node)nodes.get();
            if (n.isSccEntry()) {
                if (n.count==0) {
                    sorted.append(n);
                    roots.append(n);
                }
            }
        }
        // 
        // Loop: pop a root and visit members,
        // and for each target scc, remove count, and
        // if no longer referenced, append.
        // 
        while(!roots.isEmpty()) {
            // The order in which pop takes items is decided by OrderedCollection; the sort is
            // valid either way, though ties may come out in a different order.
            Node root = (Node)roots.pop();
            // All nodes in this component
            Cursor members = root.members.enumerate();
            while (members.next()) {
                Node member = (Node)members.get();
                // For each target
                Cursor targets = member.targets.enumerate();
                while (targets.next()) {
                    // Unless in same component
                    Node tNode = (Node)targets.get();
                    Node targetEntry = tNode.sccEntry;
                    if (targetEntry != root) {
                        targetEntry.count--;
                        if (targetEntry.count==0) {
                            roots.append(targetEntry);
                            sorted.append(targetEntry);
                        }
                    }
                }
            }
        }
    }

    //
    // Trivial use example.
    // java TopSort < someTopToBottomFile
    //
    // Each output line lists the members of one component,
    // components in sorted order.
    //
    public static void main(String argv[]) throws IOException {
        TopSort ts = new TopSort();
        StreamTokenizer tk = new StreamTokenizer(System.in);
        while (tk.nextToken()!=StreamTokenizer.TT_EOF) {
            String from = tk.sval.intern();
            // Assumes tokens come in pairs of words; a number or an odd final token leaves sval
            // null or stale.
            tk.nextToken();
            String to = tk.sval.intern();
            ts.addEdge(from,to);
        }
        Cursor components = ts.enumerate();
        while (components.next()) {
            Cursor m = (Cursor)components.get();
            while (m.next()) {
                System.out.print(m.get());
                System.out.print(" ");
            }
            System.out.println();
        }
    }
}
