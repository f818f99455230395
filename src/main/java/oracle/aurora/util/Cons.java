/*
 * Implements Lisp-style singly linked lists of cons cells, where null is the empty list, so most
 * operations have a static form that accepts null and an instance form for a non-empty list.
 * append_d, reverse_d, delete and delq relink the cells they are given, while the other list
 * operations build new cells and leave their input as it was. write and toString print the
 * parenthesized form that read parses back through readList and an SLexer.
 */
package oracle.aurora.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/*
 * WARNING: Cons destruction modifies the underlying lists!
 */

// Cons		- a lisp pair/cons cell

public class Cons {


public Object car;
public Cons cdr;

public Cons()
  { this.car = null; this.cdr = null; }

public Cons(Object car)
  { this.car = car; this.cdr = null; }

public Cons(Object car, Cons cdr)
  { this.car = car; this.cdr = cdr; }

public Object car()
  { return car; }

public Cons cdr()
  { return cdr; }

public Object cadr()
  { return cdr.car; }

public Cons cddr()
  { return cdr.cdr; }

public Object caar()
  { return ((Cons) car).car; }

public Object first()
  { return car; }

public Cons rest()
  { return cdr; }

public boolean hasSecond()
  { return cdr != null; }

public Object second()
  { return cdr.car; }

/**
 * Reads cdr.cdr without a check, so call it only after hasSecond is true.
 */
public boolean hasThird()
  { return cdr.cdr != null; }

public Object third()
  { return cdr.cdr.car; }

public boolean hasFourth()
  { return cdr.cdr.cdr != null; }

public Object fourth()
  { return cdr.cdr.cdr.car; }

public static Cons list(Object a, Object b) {
   return new Cons(a, new Cons(b, null));
}

public static Cons list(Object a) {
   return new Cons(a, null);
}

public static boolean isCons(Object a) {
  return a instanceof Cons;
}

public static Cons append(Cons cons1, Cons cons2) {
  return cons1 == null ? cons2 : cons1.append(cons2);
}

/**
 * Copies the cells of this list and shares cons as the tail rather than copying it; each copy
 * first points at cons and is repointed when the next copy is made. E.g. (a b) append (c) gives
 * new a and b cells ending at the original (c) cell.
 */
public Cons append(Cons cons) {
  Cons result = new Cons(car, cons);
  Cons thiscdr = cdr;
  Cons res = result;
  while (thiscdr != null) {
    res.cdr = new Cons(thiscdr.car, cons);
    thiscdr = thiscdr.cdr;
    res = res.cdr;
  }
  return result;
}

public static Cons append_d(Cons cons1, Cons cons2) {
  return cons1 == null ? cons2 : cons1.append_d(cons2);
}

public Cons append_d(Cons cons) {
  Cons last = this;
  while (last.cdr != null) last = last.cdr;
  last.cdr = cons;
  return this;
}

public static Cons reverse(Cons cons) {
  return (cons == null ? null : cons.reverse());
}

public Cons reverse() {
  Cons result = null;
  for (Cons cons = this; cons != null; cons = cons.cdr) {
    result = new Cons(cons.car, result);
  }
  return result;
}

public static Cons reverse_d(Cons cons) {
  return (cons == null ? null : cons.reverse_d());
}

/**
 * temp keeps the next cell before cdr is turned back, so the old head ends the list and the old
 * last cell is returned as the new head.
 */
public Cons reverse_d() {
  Cons result = null;
  for (Cons cons = this, temp = null; cons != null; cons = temp) {
    temp = cons.cdr;
    cons.cdr = result;
    result = cons;
  }
  return result;
}

public static boolean equals(Cons cons1, Cons cons2) {
  return cons1 == null ? cons2 == null : cons1.equals(cons2);
}

/**
 * Nested Cons cars are compared recursively, but other cars by identity, so two distinct but equal
 * strings differ. Both lists must also end together: (a) against (a b) falls to the last branch,
 * where a null cdr against (b) fails.
 */
public boolean equals(Cons other) {
  if (other == null) return false;
  if (car instanceof Cons && cdr != null)
    return other.car instanceof Cons && other.cdr != null &&
           ((Cons) car).equals((Cons) other.car) && cdr.equals(other.cdr);
  else if (car instanceof Cons)
    return cdr == other.cdr &&
           (other.car instanceof Cons && ((Cons) car).equals((Cons) other.car));
  else if (cdr != null)
    return car == other.car && other.cdr != null && cdr.equals(other.cdr);
  else 
    return car == other.car && cdr == other.cdr;
}

public static Cons subst(Cons cons, Object s1, Object s2) {
  return cons == null ? cons : cons.subst(s1, s2);
}

/**
 * Replaces s2 by s1, making new cells only along paths that changed and returning this otherwise.
 * E.g. (a b) with s1 x and s2 b: the last cell matches and becomes (x), so a new head gives (a x)
 * while the original stays (a b). Only the final cell compares with equals; the others use ==.
 */
public Cons subst(Object s1, Object s2) {
  if (car instanceof Cons && cdr != null) {
    Cons newcar = ((Cons) car).subst(s1, s2);
    Cons newcdr = cdr.subst(s1, s2);
    return car == newcar && cdr == newcdr ? this : new Cons(newcar, newcdr);
  } else if (car instanceof Cons) {
    Cons newcar = ((Cons) car).subst(s1, s2);
    return car == newcar ? this : new Cons(newcar, cdr);
  } else if (cdr != null) {
    Cons newcdr = cdr.subst(s1, s2);
    return cdr == newcdr && s2 != car ? this : new Cons(s2 == car ? s1 : car, newcdr);
  } else {
    if (s2.equals(car)) return new Cons(s1, cdr);
    else return this;
  }
}

public static Cons substq(Cons cons, Object s1, Object s2) {
  return cons == null ? cons : cons.substq(s1, s2);
}

public Cons substq(Object s1, Object s2) {
  if (car instanceof Cons && cdr != null) {
    Cons newcar = ((Cons) car).substq(s1, s2);
    Cons newcdr = cdr.substq(s1, s2);
    return car == newcar && cdr == newcdr ? this : new Cons(newcar, newcdr);
  } else if (car instanceof Cons) {
    Cons newcar = ((Cons) car).substq(s1, s2);
    return car == newcar ? this : new Cons(newcar, cdr);
  } else if (cdr != null) {
    Cons newcdr = cdr.substq(s1, s2);
    return cdr == newcdr && s2 != car ? this : new Cons(s2 == car ? s1 : car, newcdr);
  } else {
    if (s2 == car) return new Cons(s1, cdr);
    else return this;
  }
}

public static Cons member(Cons cons, Object obj) {
  return cons == null ? null : cons.member(obj);
}

/**
 * Returns the tail starting at the match, not the element; obj must not be null because obj.equals
 * is called.
 */
public Cons member(Object obj) {
  for (Cons cons = this; cons != null; cons = cons.cdr) {
    if (obj.equals(cons.car)) return cons;
  }
  return null;
}

public static Cons memq(Cons cons, Object obj) {
  return cons == null ? null : cons.memq(obj);
}

public Cons memq(Object obj) {
  for (Cons cons = this; cons != null; cons = cons.cdr) {
    if (obj == cons.car) return cons;
  }
  return null;
}

public static Cons remove(Cons cons, Object o) {
  return cons == null ? null : cons.remove(o);
}

/**
 * Pushes kept cars onto a fresh list and lets reverse_d restore their order; null comes back when
 * nothing is kept, and a null element throws because car.equals is called on it.
 */
public Cons remove(Object o) {
  Cons result = null;
  for (Cons cons = this; cons != null; cons = cons.cdr) {
    if (!cons.car.equals(o)) result = new Cons(cons.car, result);
  }
  return reverse_d(result);
}

public static Cons remq(Cons cons, Object o) {
  return cons == null ? null : cons.remq(o);
}

public Cons remq(Object o) {
  Cons result = null;
  for (Cons cons = this; cons != null; cons = cons.cdr) {
    if (cons.car != o) result = new Cons(cons.car, result);
  }
  return reverse_d(result);
}

public static Cons delete(Cons cons, Object o) {
  return cons == null ? null : cons.delete(o);
}

/**
 * The first loop skips leading matches to find the new head; the second unlinks later matches in
 * place. E.g. (a b a c) delete a returns the b cell, now (b c), while the old first cell still
 * leads into it, so callers must use the result. If every element matches, null is returned.
 */
public Cons delete(Object o) {
  Cons cons = this;
  Cons ret = null;
  for (;
       cons != null;
       cons = cons.cdr) {
    if (!o.equals(cons.car)) { ret = cons; break; }
  }
  if (cons == null) return ret;
  while (cons.cdr != null) {
    if (o.equals(cons.cdr.car)) cons.cdr = cons.cdr.cdr;
    else cons = cons.cdr;
  }
  return ret;
}

public static Cons delq(Cons cons, Object o) {
  return cons == null ? null : cons.delq(o);
}

public Cons delq(Object o) {
  Cons cons = this;
  Cons ret = null;
  for (;
       cons != null;
       cons = cons.cdr) {
    if (o != cons.car) { ret = cons; break; }
  }
  if (cons == null) return ret;
  while (cons.cdr != null) {
    if (o == cons.cdr.car) cons.cdr = cons.cdr.cdr;
    else cons = cons.cdr;
  }
  return ret;
}

public static Cons last(Cons cons) {
  return cons == null ? null : cons.last();
}

public Cons last() {
  Cons cons = this;
  while (cons.cdr != null)
    cons = cons.cdr;
  return cons;
}

public static int length(Cons cons) {
  return cons == null ? 0 : cons.length();
}

public int length() {
  int count = 1;
  for (Cons cons = cdr; cons != null; cons = cons.cdr) {
    count++;
  }
  return count;
}
  
/**
 * Reads to end of input without needing outer parentheses: "a b" gives (a b) and "(a b)" gives ((a
 * b)); empty input gives null.
 */
public static Cons read(Reader r) throws IOException {
  return readList(new SLexer(r), false);
}

/**
 * A null car prints as "()"; flush runs after every list, nested ones included.
 */
public void write(Writer w) throws IOException {
  w.write("(");
  for (Cons cons = this; cons != null; ) {
    if (cons.car == null) {
      w.write("()");
    } else if (cons.car instanceof Cons) {
      ((Cons)cons.car).write(w);
    } else {
      w.write(cons.car.toString());
    }
    cons = cons.cdr;
    if (cons != null) w.write(" ");
  }
  w.write(")");
  w.flush();
}

public String toString() {
  StringWriter s = new StringWriter();

  try {
    write(s);
  } catch (IOException e) {
    throw (RuntimeException)new RuntimeException("IO failure in Cons.toString()").fillInStackTrace();
  }

  return s.toString();
}


/**
 * last is the cell most recently returned; remove clears it, so a second remove without a call to
 * next throws.
 */
private class ConsIterator implements java.util.Iterator {

Cons last;
Cons next;

ConsIterator() { super(); next = Cons.this; }

public boolean hasNext() { return next != null; }

public Object next() {
  if (next == null) throw new java.util.NoSuchElementException();
  last = next;
  next = next.cdr;
  return last.car;
}

public void remove() {
  if (last == null) throw new IllegalStateException();
  // delq unlinks every cell holding the same object as last.car, not only this one; when the head
  // holds it, delq returns another head and this throws.
  if (Cons.this.delq(last.car) != Cons.this)
    throw new RuntimeException("Removing first element with cons iterator is not supported");
  last = null;
}

}

static private class NullIterator implements java.util.Iterator {
  NullIterator() { }
  public boolean hasNext() { return false; }
  public Object next() { throw new java.util.NoSuchElementException(); }
  public void remove() { throw new IllegalStateException(); }
}

static public java.util.Iterator nullIterator() {
  return new NullIterator();
}

public java.util.Iterator iterator() {
  return new ConsIterator();
}


public static void test_main(String[] args) throws IOException {
  FileReader reader = new FileReader(args[0]);
  Cons cons = read(reader);
  cons.write(new OutputStreamWriter(System.out));
}

/**
 * Items are pushed onto the front and reversed on return; balance is true inside a '(' so the call
 * must end at ')', while the top level must end at end of input.
 */
protected static Cons readList(SLexer lex, boolean balance)
  throws IOException {
  Cons result = null;
  while (true) {
    int code = 0;
    switch (code = lex.lexan()) {
    case 1: { // '('
      result = new Cons(readList(lex, true), result);
      break;
    }
    case 3: { // ')'
      if (!balance)
	throw new RuntimeException("Unbalanced ')'");
      else
	return reverse_d(result);
    }
    case 0: { // end of input
      if (balance)
	throw new RuntimeException("Missing ')'");
      else
	return reverse_d(result);
    }
    case 2: { // literal
      String ident = lex.ident();
      // A ParsePosition still at 0 means no number was read, so the text is interned, which lets
      // the == test against "null" turn that word into a null element.
      java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(java.util.Locale.US);
      java.text.ParsePosition pp = new java.text.ParsePosition(0);
      Object obj = nf.parse(ident, pp);
      if (pp.getIndex() == 0) {
        obj = ident.intern();
        if (obj == "null") obj = null;
      } else {
        // Whole numbers parse as Long, so the text picks the type: "2.0" becomes Double 2.0, "42"
        // becomes Integer 42, and "42L" stays Long because parsing stops at the L.
        if ((obj instanceof Long)) {
          if (ident.indexOf('.') != -1) 
	    obj = new Double(((Long)obj).doubleValue()); 
	  else if (Character.toUpperCase(ident.charAt(ident.length()-1)) != 'L')
            obj = new Integer(((Long)obj).intValue());
	}
	// E.g. "1.5f" parses as Double 1.5 and becomes Float 1.5.
	if ((obj instanceof Double) && Character.toUpperCase(ident.charAt(ident.length() - 1)) == 'F')
        obj = new Float (((Double)obj).floatValue());
      }
      result = new Cons(obj, result);
      break;
    }
    default:
      throw new RuntimeException("Bad lexan code: " + code);
    }
  }
}

}
