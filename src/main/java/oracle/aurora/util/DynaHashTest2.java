/*
 * Inserts pseudo-random Integers into a DynaHash, reports any non-null result from insert as an
 * error, then prints the table's statistics and runs its integrity check. The number of distinct
 * values, the number of insertions and the random seed come from the optional arguments, in that
 * order; a non-numeric argument throws NumberFormatException.
 */
package oracle.aurora.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

class DynaHashTest2
{
  public static void main(String[] args) throws IOException
  {
    DynaHash.oassert.setSuppressionLevel(2);
    int nDistinct = 100;
    int nIters = 10000;
    long seed = 0;
    
    if (args.length > 0)
      nDistinct = Integer.valueOf(args[0]).intValue();
    if (args.length > 1)
      nIters = Integer.valueOf(args[1]).intValue();
    if (args.length > 2)
      seed = Long.valueOf(args[2]).longValue();
    
    System.out.println("DynaHash test 2, nDistinct: " + nDistinct +
                       ", nIters " + nIters + ", seed: " + seed);
    
    DynaHash dh =
      new DynaHash(
        new Identifier()
        {
          // Hashes by numeric value but identifies by reference, so separate Integer objects with
          // equal values share a hash yet are never treated as the same entry.
          public int hash (Object obj)
          { return ((Integer)obj).intValue(); }
          
          public boolean identify (Object obj1, Object obj2)
          { return (obj1 == obj2); }
        }
      );
    
    Random rnd = new Random(seed);
    
    for (int i=0; i<nIters; i++)
    {
      Integer value = null;
      // Math.round of nextFloat() * nDistinct yields 0 to nDistinct inclusive; with nDistinct 100
      // that is 101 values, with 0 and 100 drawn about half as often.
      if ( (value = (Integer)dh.insert(new Integer(Math.round(rnd.nextFloat() * nDistinct))))
         != null )
        System.err.println("Found erroneous previous value: " + value);
    }
    
    PrintWriter w = new PrintWriter (System.out);
    dh.getStats().print(w);
    w.flush();
    
    dh.checkIntegrity();
  }
}
