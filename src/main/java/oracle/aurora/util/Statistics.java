/*
 * Keeps running summary statistics over double samples (count, sum, sum of squares, minimum and
 * maximum), so the mean, population variance and standard deviation can be derived without storing
 * the samples. Samples arrive one at a time through sample, or in bulk when accumulate merges
 * another instance. The derived accessors return NaN while the count is zero. The Sync methods
 * lock on the instance and the plain ones do no locking, so only the Sync variants coordinate with
 * each other across threads.
 */
package oracle.aurora.util;

import java.io.IOException;
import java.io.Writer;

public class Statistics implements Cloneable {

    protected int nSamples;
    protected double minimum;
    protected double maximum;
    protected double accum;
    protected double squares;

    /**
     * The clone is shallow, but every field is primitive, so the copy is independent of this
     * instance.
     */
    public Statistics copy() {
        try {
            return (Statistics)clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("clone error");
        }
    }

    public synchronized Statistics copySync() {
        return copy();
    }

    /**
     * The bounds reset to 0.0 never show: minimum() and maximum() return NaN until a sample
     * arrives.
     */
    public void reset() {
        nSamples = 0;
        squares = 0.0;
        accum = 0.0;
        maximum = 0.0;
        minimum = 0.0;
    }

    /**
     * Merges another instance's totals, and an empty s changes nothing. Once the counts are added,
     * nSamples > s.nSamples only if this instance already had samples, so only then are the bounds
     * compared; otherwise the zeros here would wrongly win, and s's bounds are copied as they are.
     */
    public void accumulate(Statistics s) {
        if (s.nSamples == 0)
            return;
        nSamples += s.nSamples;
        accum += s.accum;
        squares += s.squares;
        // Only compare against existing bounds if samples were present before
        if (nSamples > s.nSamples) {
            if (s.minimum < minimum)
                minimum = s.minimum;
            if (s.maximum > maximum)
                maximum = s.maximum;
        }
        else {
            minimum = s.minimum;
            maximum = s.maximum;
        }
    }

    public void sample(double datum) {
        ++nSamples;
        accum += datum;
        squares += datum * datum;
        // The first sample sets the bounds directly
        if (nSamples > 1) {
            if (datum < minimum)
                minimum = datum;
            if (datum > maximum)
                maximum = datum;
        }
        else {
            minimum = datum;
            maximum = datum;
        }
    }

    public synchronized void sampleSync(double datum) {
        sample(datum);
    }

    public int nSamples() {
        return nSamples;
    }

    public double total() {
        return accum;
    }

    public double minimum() {
        return (nSamples > 0)
                    ? minimum
                    : Double.NaN;
    }

    public double maximum() {
        return (nSamples > 0)
                    ? maximum
                    : Double.NaN;
    }


    public double mean() {
        return (nSamples > 0)
                    ? (accum / (double)nSamples)
                    : Double.NaN;
    }

    /**
     * Population variance, dividing by n rather than n-1. Example: samples 1 and 3 give accum 4,
     * squares 10 and mean 2, so (10 - 16 + 8)/2 = 1.
     */
    public double variance() {

        if (nSamples == 0)
            return Double.NaN;

        double mean = mean();
        // Expand (x-u)^2 = x^2 - 2xu + nu^2  where n is nSamples
        return (squares - 2.0*accum*mean + nSamples*mean*mean)/nSamples;
    }

    /**
     * Square root of the variance over all accumulated samples.
     */
    public double stdDev() {
        return (nSamples > 0)
                    ? Math.sqrt(variance())
                    : Double.NaN;
    }
    

    public void dump(Writer w) throws IOException {
        w.write("Stats\n  nSamples: "+nSamples()
            +"\n  minimum: "+minimum()
            +"\n  maximum: "+maximum()
            +"\n  mean: "+mean()
            +"\n  stdDev: "+stdDev()
        );
    }

    public synchronized void dumpSync(Writer w) throws IOException {
        dump(w);
    }
}
