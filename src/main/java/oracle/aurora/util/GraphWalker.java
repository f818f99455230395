package oracle.aurora.util;

import java.util.NoSuchElementException;

/** GraphWalker walks a node graph starting at a root node.  A
 * NodeTraverser supplies the children of each node, and a NodeStat
 * is kept for every visited node.  Each node is expanded depth-first
 * or breadth-first according to the traverser's scan mode.
 *
 ***********************************************************************/
public class GraphWalker implements Cursor
{
  // when set, nodes that were already visited are returned again
  //
  protected boolean allOwners;
  
  // supplies the children of each node
  
  protected NodeTraverser node_enum;
  protected NodeAssocFactory naFact;
  
  // root node of the walk
  protected Object root;
  
  // this is set as the new current iterator -> the result of next()
  protected Object current;
  
  // the status of the current node
  //
  protected NodeStat nodeStat;
  
  // stack of the node traversals from the root to the node
  // being expanded
  //
  protected OrderedCollection context;
  
  // breadth traversal mode: either returning the children of the
  // top traversal, or descending into them
  //
  protected int bfMode;
  
  /**
   * Set to -1 by reset(); next() uses that value to return the root first.
   */
  protected int gIdx;
  
  // maps nodes to their NodeStat; rebuilt by reset(true)
  //
  protected DynaHash nodeHash;
  
  static protected final int bfmEnumerate = 0;
  static protected final int bfmTraverse = 1;
  
  public GraphWalker()
  {
    this(false, null, null);
  }
  
  public GraphWalker(boolean allOwners)
  {
    this(allOwners, null, null);
  }
  
  public GraphWalker(boolean allOwners, NodeTraverser trav, NodeAssocFactory fact)
  {
    this.allOwners = allOwners;
    node_enum = trav;
    naFact = fact;
    context = new OrderedCollection();
    nodeHash = new DynaHash(
      new Identifier() {
        public int hash(Object obj)
        {
          // The hash uses identity, so nodes are keyed by reference, and equals() on a node is
          // never consulted.
          return System.identityHashCode(((NodeStat)(obj)).node);
        }
        public int findHash(Object find)
        {
          return System.identityHashCode(find);
        }
        public boolean identify(Object obj1, Object obj2)
        {
          return(((NodeStat)(obj1)).node == ((NodeStat)(obj2)).node);
        }
        public boolean findIdentify(Object obj, Object find)
        {
          return(((NodeStat)(obj)).node == find);
        }
      }
    );
  }
  
  // start a new walk at the given root node
  //
  public void walkRoot(Object node, boolean resetNodeStat)
  {
    reset(resetNodeStat);
    root = node;
  }
  
  public void walkRoot(Object node, NodeTraverser trav, boolean resetNodeStat)
  {
    node_enum = trav;
    walkRoot(node, resetNodeStat);
  }
  
  protected NodeStat createNodeStat(Object node)
  {
    NodeStat result = new NodeStat(node, naFact == null ? null : naFact.create(node));
    // Replaces any existing entry for the same node, so a node has at most one NodeStat.
    nodeHash.replace(result);
    return result;
  }
  
  protected NodeStat getNodeStat(Object node)
  {
    NodeStat result = (NodeStat)(nodeHash.find(node));
    if (result == null)
      result = createNodeStat(node);
    return result;
  }
  
  protected NodeTraversal push(Object node)
  {
    return push(node, null);
  }
  
  protected NodeTraversal push(Object node, NodeStat ns)
  {
    if (ns == null)
      ns = getNodeStat(node);
    
    // The NodeStat can refuse expansion; such a node then stays a leaf.
    if (!ns.traverse())
      return null;
    
    Cursor curs = node_enum.beginTraverse(node, ns);
    
    // A node with no children is marked finished (3) at once, and nothing is pushed.
    if (curs == null)
    {
      // all traversed
      ns.status = 3;
      node_enum.endTraverse(node, ns);
      return null;
    }
    
    NodeTraversal nt = new NodeTraversal(node, curs, node_enum.scanMode(node));
    context.push(nt);
    // Each new level begins by listing its children, which matters for breadth mode.
    bfMode = bfmEnumerate;
    return nt;
  }
  
  protected NodeTraversal pop()
  {
    // The parent resumes by descending into its children, not by listing them again.
    bfMode = bfmTraverse;
    NodeTraversal result = (NodeTraversal)(context.pop());
    NodeStat ns = getNodeStat(result.node);
    // all traversed
    ns.status = 3;
    node_enum.endTraverse(result.node, ns);
    current = null;
    return result;
  }
  
  protected boolean setCurrent(Object next)
  {
    if (next == null) {
      current = null;
      nodeStat = null;
      return false;
    }
    
    // status 0: not yet visited, 1: visited but not yet expanded
    NodeStat ns = getNodeStat(next);
    // Unless allOwners is set, a node already seen is skipped. This keeps shared nodes and cycles
    // from being returned twice.
    if (!allOwners)
      if (ns.status != 0)
        return false;
    
    current = next;
    if (ns.status == 0)
      ns.status = 1;
    
    nodeStat = ns;
    return true;
  }
  
  public boolean next()
  {
    // first call returns the root
    //
    if (gIdx++ == -1)
      return setCurrent(root);
    
    if (current == null)
      return false;
    
    if (context.getSize() == 0)
    {
      // The first call after the root expands the root itself.
      push(current);
      current = null;
    }
    
    walk:
    while (context.getSize() > 0)
    {
      NodeTraversal nt = (NodeTraversal)(context.peek());
      // mode 0: depth-first
      if (nt.mode == 0)
      {
        // In depth-first mode, the node just returned is expanded before its siblings.
        if ((current != null) && (push(current) != null))
          continue;
        
        while (nt.cursor.next())
          if (setCurrent(nt.cursor.get()) == true)
            return true;
        
        pop();
        continue;
      }
      
      // breadth traversal first returns all children, then descends into them
      //
      if (bfMode == bfmEnumerate)
      {
        while (nt.cursor.next())
          if (setCurrent(nt.cursor.get()) == true)
            return true;
        
        // no more children?  reset, then "traverse the children"
        //
        nt.cursor.reset();
        bfMode = bfmTraverse;
      }
      else
      {
        //
        // NOTE: Push can return null, as can any candidate element
        // of next() from within that push.  Therefore, a scan of all
        // next values must be conducted, and if NONE of them return
        // success, traversal must fall through, and pop() the context.
        //
        while (nt.cursor.next())
          if (push(nt.cursor.get()) != null)
            continue walk;
        
        pop();
      }
    }
    
    // Clears current, so later next() calls return false.
    setCurrent(null);
    return false;
  }
  
  protected void assertValid()
  {
    // get() is invalid both before the first next() and after the walk ends.
    if ((gIdx == -1) || (current == null))
      throw new NoSuchElementException();
  }
  
  public Object get()
  {
    assertValid();
    return current;
  }
  
  public OrderedCollection getContext()
  {
    assertValid();
    return context;
  }
  
  public NodeTraversal getTraversal(int idx)
  {
    assertValid();
    return (NodeTraversal)(context.elementAt(idx));
  }
  
  public NodeStat getStatus()
  {
    assertValid();
    return nodeStat;
  }
  
  public NodeStat getStatusOrNull(Object node)
  {
    return((NodeStat)nodeHash.find(node));
  }
  
  public NodeStat getStatus(Object node)
  {
    NodeStat ns = (NodeStat)nodeHash.find(node);
    if (ns == null)
      throw new NoSuchElementException("No status for node: " + node.toString() + " class: " + node.getClass().getName());
    return ns;
  }
  
  public Cursor getAllNodes()
  {
    return nodeHash.enumerate();
  }
  
  public void reset()
  {
    reset(true);
  }
  
  public void reset(boolean resetNodeStat)
  {
    current = null;
    context.clear();
    gIdx = -1;
    if (resetNodeStat)
      nodeHash = new DynaHash(nodeHash.getIdentifier());
  }
  
  public DynaHashStats getNodeHashStats()
  {
    return(nodeHash.getStats());
  }
  
  public int getIndex()
  {
    return gIdx;
  }
  
};
