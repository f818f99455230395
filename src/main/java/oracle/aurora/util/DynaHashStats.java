/*
 * Plain holder for the figures that getStats gathers in one walk over a DynaHash; print writes
 * each figure on its own tab-indented line.
 */
package oracle.aurora.util;

import java.io.PrintWriter;

public class DynaHashStats {
  /**
   * Length of the directory array, including slots not yet in use.
   */
  public int dirSize;
  /**
   * Distinct bucket count. Fixed buckets still have the standard slot count; overflow buckets have
   * a resized table.
   */
  public int buckets;
  public int fixedBuckets;
  public int overflowBuckets;
  public int fixedBucketSize;
  public float meanOverflowBucketSize;
  public float sigmaOverflowBucketSize;
  /**
   * Entries a fixed bucket may exceed before it splits; this equals fillLimit.
   */
  public int fixedBucketCapacity;
  public float meanOverflowBucketCapacity;
  public float sigmaOverflowBucketCapacity;
  /**
   * Sizes count live entries. Capacities are fill limits, and the overflow total is the sum of
   * each table length times the fill factor.
   */
  public int totalSize;
  public int fixedSize;
  public int overflowSize;
  public int capacity;
  public int fixedCapacity;
  public int overflowCapacity;
  /**
   * Distinct buckets per directory array slot.
   */
  public float dirUtilization;
  /**
   * Each bucket's live entries divided by its table length times the fill factor, averaged over
   * the matching buckets alongside the standard deviation.
   */
  public float meanUtilization;
  public float meanFixedUtilization;
  public float meanOverflowUtilization;
  public float sigmaUtilization;
  public float sigmaFixedUtilization;
  public float sigmaOverflowUtilization;
  /**
   * Share of a bucket's slots that hold the deleted marker.
   */
  public float meanDeleted;
  public float sigmaDeleted;
  /**
   * Sampled once per live entry: a successful lookup of that entry and a failing lookup for its
   * hash.
   */
  public float meanSuccProbeLength;
  public float sigmaSuccProbeLength;
  public float meanFailProbeLength;
  public float sigmaFailProbeLength;

  /**
   * Leaves flushing to the caller.
   */
  public void print(PrintWriter out) {
    out.println("Stats:"+
                "\n\tdirSize:                    "+dirSize+
                "\n\tbuckets:                    "+buckets+
                "\n\tfixedBuckets:               "+fixedBuckets+
                "\n\toverflowBuckets:            "+overflowBuckets+
                "\n\tfixedBucketSize:            "+fixedBucketSize+
                "\n\tmeanOverflowBucketSize:     "+meanOverflowBucketSize+
                "\n\tsigmaOverflowBucketSize:    "+sigmaOverflowBucketSize+
                "\n\tfixedBucketCapacity:        "+fixedBucketCapacity+
                "\n\tmeanOverflowBucketCapcity:  "+meanOverflowBucketCapacity+
                "\n\tsigmaOverflowBucketCapcity: "+sigmaOverflowBucketCapacity+
                "\n\ttotalSize:                  "+totalSize+
                "\n\tfixedSize:                  "+fixedSize+
                "\n\toverflowSize:               "+overflowSize+
                "\n\tcapcity:                    "+capacity+
                "\n\tfixedCapacity:              "+fixedCapacity+
                "\n\toverflowCapcity:            "+overflowCapacity+
                "\n\tdirUtilization:             "+dirUtilization+
                "\n\tmeanUtilization:            "+meanUtilization+
                "\n\tmeanFixedUtilization:       "+meanFixedUtilization+
                "\n\tmeanOverflowUtilization:    "+meanOverflowUtilization+
                "\n\tsigmaUtilization:           "+sigmaUtilization+
                "\n\tsigmaFixedUtilization:      "+sigmaFixedUtilization+
                "\n\tsigmaOverflowUtilization:   "+sigmaOverflowUtilization+
                "\n\tmeanDeleted:                "+meanDeleted+
                "\n\tsigmaDeleted:               "+sigmaDeleted+
                "\n\tmeanSuccProbeLength:        "+meanSuccProbeLength+
                "\n\tsigmaSuccProbeLength:       "+sigmaSuccProbeLength+
                "\n\tmeanFailProbeLength:        "+meanFailProbeLength+
                "\n\tsigmaFailProbeLength:       "+sigmaFailProbeLength);
  }
}
