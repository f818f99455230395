/*
 * Exercises DynaHash on the words of a text file. Each word is inserted keyed by its text, with
 * hits counted on the first Locator stored for it. Stats and bucket sizes are printed, then every
 * word is removed again until the table is empty, with integrity checks along the way.
 */
package oracle.aurora.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

class DynaHashTest {

  public static void main(String[] args) throws IOException {
    DynaHash.oassert.setSuppressionLevel(2);
    // args[0] names the word file, and the optional args[1] sets bPower.
    StreamTokenizer scanner = scan(args[0]);
    int bp = DynaHash.DEF_BPOWER;
    if (args.length > 1)
      bp = Integer.valueOf(args[1]).intValue();
    DynaHash dht = new DynaHash(new Identifier() {
      public int hash(Object obj) {
        return ((Locator) obj).ident.hashCode();
      }
      public boolean identify(Object obj1,Object obj2) {
        return ((Locator) obj1).ident.equals(((Locator) obj2).ident);
      }
    },bp);
    int ctr = 0;
    Locator hres;
    while (scanner.nextToken() != StreamTokenizer.TT_EOF) {
      if (scanner.ttype == StreamTokenizer.TT_WORD) {
        if ((ctr % 1000) == 0)
          System.out.print(ctr+" ");
        Locator probe = new Locator(scanner.sval);
        hres = (Locator) dht.insert(probe);
        // A null result means probe itself was stored; otherwise the earlier Locator collects this
        // hit.
        if (hres == null)
          probe.addHit(ctr);
        else
          hres.addHit(ctr);
        ctr++;
      }
    }
    System.out.println("");
    dht.checkIntegrity();
    PrintWriter out = new PrintWriter(System.out);
    dht.getStats().print(out);
    out.flush();
    System.out.println("Sizes:");
    for (HashBucket hb = dht.first; hb != null; hb = hb.next)
      System.out.print(hb.size+" ");
    System.out.println("");
    System.out.println("Deleting...");
    scanner = scan(args[0]);
    ctr = 0;
    while (scanner.nextToken() != StreamTokenizer.TT_EOF) {
      if (scanner.ttype == StreamTokenizer.TT_WORD) {
        if ((ctr % 1000) == 0) {
          System.out.print(ctr+" ");
          dht.checkIntegrity();
        }
        ctr++;
        Locator probe = new Locator(scanner.sval);
        // A repeated word returns null once its entry is gone, hence the null check.
        hres = (Locator) dht.remove(probe);
        if (hres != null)
          Assertion.oassert(hres.equals(probe));
      }
    }

    Assertion.oassert(dht.size() == 0);
    dht.getStats().print(out);
    out.flush();
  }

  /**
   * Letters are already word characters by default; this adds underscore, hyphen and apostrophe.
   * Digits still parse as numbers, which the TT_WORD tests skip.
   */
  static StreamTokenizer scan(String fname) throws IOException {
    StreamTokenizer scanner = new StreamTokenizer(new FileReader(fname));
    scanner.wordChars('a','z');
    scanner.wordChars('A','Z');
    scanner.wordChars('_','_');
    scanner.wordChars('-','-');
    scanner.wordChars('\'','\'');
    return scanner;
  }
}
