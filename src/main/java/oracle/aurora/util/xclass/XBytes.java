/*
 * Bounds-checked view of the range beg to end of a byte array that may be shared. Indexes passed
 * to at and set are relative to beg, and array() returns the view as a standalone array. Equality
 * and hashing compare the backing array by identity plus the bounds, not by content.
 */
package oracle.aurora.util.xclass;

public class XBytes
{
    private byte[] bytes;
    /**
     * Set to the backing array itself by the one-argument constructor, so array() then returns the
     * original array and set writes show through. Otherwise it is filled with a copy on first use.
     */
    private byte[] array;
    private int beg;
    private int end;

    public XBytes(byte[] _bytes, int _beg, int _end) 
    { 
        if (_end < _beg)
            throw new NegativeArraySizeException("beg = " + _beg + ", end = " + _end);
        if (_beg < 0 || _end > _bytes.length)
            throw new IllegalArgumentException("beg = " + _beg + ", end = " + _end
                                               + ", array length = " + _bytes.length);
        bytes = _bytes;
        beg = _beg;
        end = _end;
    }

    public XBytes(byte[] _bytes)
    {
        this(_bytes, 0, _bytes.length);
        array = _bytes;
    }

    public final void set(int index, byte b)
    {
        // The check rejects negative indexes and index == length, so no write falls outside
        // the view.
        if (index < 0 || index >= end - beg)
            throw new IndexOutOfBoundsException("index " + index
                                                + " when length is " + (end - beg));
        bytes[beg + index] = b;
    }

    public final byte at(int index)
    {
        if (index < 0 || index >= end - beg)
            throw new IndexOutOfBoundsException("index " + index
                                                + " when length is " + (end - beg));
        // With beg 4 and end 10, at(2) reads bytes[6] and at(6) throws.
        return bytes[beg + index];
    }

    public final int length()
    {
        return end - beg;
    }

    public final byte[] array()
    {
        if (array == null)
        {
            array = new byte[end - beg];
            // The copy is made once, so set calls made after the first array() are not reflected
            // in it.
            System.arraycopy(bytes, beg, array, 0, end - beg);
        }
        return array;
    }

    public int hashCode()
    {
        return bytes.hashCode() + beg * end;
    }
 
    public boolean equals(Object other)
    {
        boolean eq;
        if (other instanceof XBytes)
        {
            XBytes o = (XBytes)other;
            // Compares the backing array by reference, so two views over equal contents in
            // different arrays are not equal.
            eq = bytes == o.bytes && beg == o.beg && end == o.end;
        }
        else
        { eq = false; }
        return eq;
    }

}
