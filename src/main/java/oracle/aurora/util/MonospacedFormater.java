/*
 * Formats long and double values into fixed-width strings by left-padding with spaces until the
 * integer part ends at column intWidth, so numbers line up in a monospace font. Both formats are
 * configured once in init, and each call then reads where the integer part ended to work out the
 * padding.
 */
package oracle.aurora.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Creates a MonospacedFormater instance that can be used to format integer
 * and double values so that they fit in a monospace font.
 */
public class MonospacedFormater {

    NumberFormat      intFormat;
    NumberFormat      doubleFormat;
    int               intWidth;
    int               deciWidth;
    /**
     * Field 0 is NumberFormat.INTEGER_FIELD, so after a format call its end index is where the
     * integer part stops.
     */
    FieldPosition     fpos;

    public MonospacedFormater(int intWidth, int deciWidth) {
        this.intFormat     = NumberFormat.getNumberInstance();
        this.doubleFormat  = NumberFormat.getNumberInstance();
        this.intWidth      = intWidth;
        this.deciWidth     = deciWidth;

        init();
    }

    public MonospacedFormater(int intWidth, int deciWidth, Locale locale) {
        this.intFormat     = NumberFormat.getNumberInstance(locale);
        this.doubleFormat  = NumberFormat.getNumberInstance(locale);
        this.intWidth      = intWidth;
        this.deciWidth     = deciWidth;

        init();
    }

    protected
    void init() {
        // Integer digits beyond intWidth are dropped from the high-order end instead of widening
        // the output.
        intFormat.setMaximumIntegerDigits( this.intWidth);

        doubleFormat.setMaximumIntegerDigits(  this.intWidth);
        // Equal minimum and maximum fraction digits give doubles exactly deciWidth decimals, e.g.
        // 3.5 with deciWidth 2 becomes "3.50".
        doubleFormat.setMaximumFractionDigits( this.deciWidth);
        doubleFormat.setMinimumFractionDigits( this.deciWidth);

        this.fpos = new FieldPosition(0);
    }


    public String format(long lval) {

        StringBuffer sbuf = new StringBuffer();

        intFormat.format(lval, sbuf, fpos);

        // Pads by intWidth minus the integer part's end index: with intWidth 5, the value 42 ends
        // at 2, so three spaces give "   42". Grouping separators and a minus sign count toward
        // the end index, so they can reduce the padding to nothing.
        for (int i = 0; i < ( this.intWidth - fpos.getEndIndex() ); ++i) {
            sbuf.insert(i, ' ');
        }

        return ( sbuf.toString());
    }

    public String format(double dval) {

        StringBuffer sbuf = new StringBuffer();

        doubleFormat.format(dval, sbuf, fpos);

        // With intWidth 5 and deciWidth 2, 3.5 formats as "3.50", whose integer part ends at 1, so
        // four spaces are inserted.
        for (int i = 0; i < ( this.intWidth - fpos.getEndIndex() ); ++i) {
            sbuf.insert(i, ' ');
        }

        return ( sbuf.toString());
    }

    public static void main(String[] args) {
        // Arguments are, in order, the integer width, the decimal width, an int to format and a
        // double to format.
        MonospacedFormater f = new MonospacedFormater(Integer.parseInt(args[0]), Integer.parseInt(args[1]));

        System.out.println("  formatted  int: " + f.format(Integer.parseInt(args[2])));
        System.out.println("formatted double: " + f.format(Double.parseDouble(args[3])));
    }
}
