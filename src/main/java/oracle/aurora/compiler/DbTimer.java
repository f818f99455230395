/*
 * Builds a tree of timing nodes, one per category under each parent, and measures wall-clock
 * milliseconds spent in each. A caller holds the current node, calls enter to move into a child
 * and leave to return to the parent, and keeps whichever node each call returns. Only the current
 * node runs. Time it gathers travels up to ancestors through tUnreported when it is left or
 * printed. print writes the tree, then a per-category summary sorted by total time.
 */
package oracle.aurora.compiler;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/** Diagnostic timer and time visualizer.
  * This is not a stopwatch. Rather, it allows the use of time trees
  * which can be displayed so as to reflect the client's structure and
  * the time spent in various events.
  */
public class DbTimer implements TreeWalker.TreeNode {
  DbTimer parent;
  Hashtable children;
  String category;
  String id;
  boolean active = false;
  DbTimer activeChild;
  long start = 0;
  /**
   * Milliseconds spent while this node itself was running, excluding children.
   */
  long tThisTimer;
  /**
   * Milliseconds passed up from descendants by report.
   */
  long tChildren;
  /**
   * Snapshots taken on each entry, so getCurrentTime measures only the latest visit.
   */
  long tEnterThisTimer;
  long tEnterChildren;
  /**
   * Time gathered here, own or from children, not yet passed to the parent; report moves it up one
   * level and zeroes it.
   */
  long tUnreported;
  int enterCount = 0;

  /** Constructor.
    */
  public DbTimer(String category) {
    // A public root starts running at once, with enterCount already 1.
    this.category = category == null ? "top-level" : category;
    makeActive(null);
  }

  /** Default constructor.
    * 
    */
  public DbTimer() {
      this("top-level");
  }

  private DbTimer(String category, DbTimer parent) {
    this.parent = parent;
    this.category = category;
    id = null;
  }

  /** Get named child of self. */
  public DbTimer getChild(String category) {
    if (category == null) category = "unknown";
    // Children are created lazily and kept by category, so repeated entries of one category add to
    // the same node.
    if (children == null) children = new Hashtable(11);
    DbTimer child = (DbTimer) children.get(category);
    if (child == null) {
      child = new DbTimer(category, this);
      children.put(category, child);
    }
    return child;
  }

  public Enumeration getChildren() {
      if (children == null) return emptyEnum;
      return children.elements();
  }
  public Enumeration getAll() {
    return new TreeWalker(this);
  }
  
  Enumeration emptyEnum = new TreeWalker(null);

  public DbTimer getParent()
  {
      return parent == null ? this : parent;
  }
  public boolean isRoot() {
      return parent == null;
  }
  /**
   * Pauses this node, starts the child for the category and returns it; the caller must keep the
   * returned node so the matching leave resumes this one.
   */
  public DbTimer enter(String category, String id) {
      this.id = id;
      DbTimer child = getChild(category);
      stop();
      activeChild = child;
      activeChild.makeActive(id);
      return child;
  }
  /**
   * Accumulating first closes any running interval before the snapshots are taken.
   */
  private void makeActive(String id)
  {
	accumulate();
	this.id = id;
	tEnterThisTimer = tThisTimer;
	tEnterChildren = tChildren;
	activeChild = null;
	start();
	++enterCount;
  }
  public String getId()
  {
      return id;
  }
  public String getCategory()
  {
      return category;
  }
  public long getTime()
  {
	accumulate();
      return tThisTimer + tChildren;
  }
  public long getChildrenTime()
  {
	accumulate();
      return tChildren;
  }
  /**
   * Own 50 and children 120 now, against snapshots 20 and 100, gives 30 + 20 = 50.
   */
  public long getCurrentTime()
  {
      accumulate();
      return tThisTimer - tEnterThisTimer + (tChildren - tEnterChildren);
  }
  public long getCurrentChildrenTime()
  {
      accumulate();
      return tChildren - tEnterChildren;
  }

  /**
   * After stopping and reporting, the parent restarts and becomes current; a root restarts and
   * returns itself.
   */
  public DbTimer leave() {
      stop();
      accumulate();
      report();
      activeChild = null;
      DbTimer next = parent;
      if (next == null) {
	  next = this;
      }
      next.start();
      return next;
  }
  /**
   * Resetting start after each addition lets this run repeatedly without counting an interval
   * twice.
   */
  void accumulate() {
      if (active) {
	  long now = System.currentTimeMillis();
	  long current = now - start;
	  tThisTimer += current;
	  tUnreported += current;
	  start = now;
      }
  }
  void stop() {
      accumulate();
      active = false;
  }
  /**
   * Does nothing if already running, so an interval in progress is not restarted.
   */
  void start()
  {
      if (!active) {
	  start = System.currentTimeMillis();
	  active = true;
      }
  }
  /**
   * The active child reports first, so its pending time reaches this node's tUnreported before
   * that is passed on; grandparents only see it when the parent reports.
   */
  void report() {
      // If there is an active child, process it.
      if (activeChild != null) activeChild.report();
      
      // Tell the parent about the total accumulated to this point.
      if (parent != null) {
	  parent.tChildren += tUnreported;
	  parent.tUnreported += tUnreported;
	  tUnreported = 0;
      }
  }
  
  /**
   * Own 30 and children 70 prints "100/30", indented two spaces per level.
   */
  void printLine(PrintWriter writer, int indent, String category, int count, long tThis, long tChildren) {
      for (int c = 0; c < indent; ++c)
	  writer.print("  ");
      writer.print(category);
      writer.print(": ");
      writer.print(count);
      writer.print(" times, ");
      writer.print(tThis + tChildren);
      writer.print("/");
      writer.print(tThis);
      writer.print(" msec.");
      writer.println();
  }

  /**
   * Reporting and accumulating first bring pending time into this node's figures before its line
   * is printed.
   */
  void printTree(PrintWriter writer, int indent) {
      report();
      accumulate();
      Enumeration c = getChildren();
      printLine(writer, indent, category, enterCount, tThisTimer, tChildren);
      while (c.hasMoreElements()) {
	  ((DbTimer) c.nextElement()).printTree(writer, indent + 1);
      }
  }

  class Entry
  {	  
	long tThis = 0,
	     tChild = 0;
	int count = 0; // count of calls to enter.
  }
  
  /**
   * Sums time and entry counts over every node of the same category, wherever it sits in the tree.
   */
  void printFlat(PrintWriter writer) {
      final Hashtable flat = new Hashtable(111);
      // Go through the whole tree and accumulate statistics.
      Enumeration timers = getAll();
      while (timers.hasMoreElements()) {
	  DbTimer timer = (DbTimer) timers.nextElement();
	  String category = timer.getCategory();
	  Entry entry = (Entry) flat.get(category);
	  if (entry == null) {
	      entry = new Entry();
	      flat.put(category, entry);
	  }
	  entry.tThis += timer.tThisTimer;
	  entry.tChild += timer.tChildren;
	  entry.count += timer.enterCount;
      }
      
      // Sort largest total time first:
      Sorter.Comparer comparer = new Sorter.Comparer() {
	      // Answers true when lhs has the larger total, so larger totals sort ahead.
	      public boolean lessThan(Object lhs, Object rhs)
	      {
		  Entry lhsEntry = (Entry) flat.get(lhs);
		  Entry rhsEntry = (Entry) flat.get(rhs);
		  boolean result = lhsEntry.tThis + lhsEntry.tChild > rhsEntry.tThis + rhsEntry.tChild;
		  return result;
	      }
	  };
      Sorter sorter = new Sorter(comparer);
      Enumeration keys = sorter.sort(flat.keys());
      while (keys.hasMoreElements()) {
	  String category = (String) keys.nextElement();
	  Entry entry = (Entry) flat.get(category);
	  printLine(writer, 0, category, entry.count, entry.tThis, entry.tChild);
      }
  }
  
  /** Print a timer and its children on an output writer.
    * @param writer The writer to write to.
    */
  public void print(PrintWriter writer) {
      writer.println("Tree rooted at " + category);
      writer.println("Times are printed as (totat time)/(time not in descendants).");
      printTree(writer, 1);
      writer.println("---");
      writer.println("Time accumulated in each category at any node");
      printFlat(writer);
  }
};
