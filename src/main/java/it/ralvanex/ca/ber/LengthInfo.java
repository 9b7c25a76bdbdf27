/*
 * Pairs a long length with an int sizeLength. It is a plain holder with no checks, and both values
 * start at zero.
 */
package it.ralvanex.ca.ber;

public class LengthInfo
{
    private long length;
    private int sizeLength;

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getSizeLength() {
        return sizeLength;
    }

    public void setSizeLength(int sizeLength) {
        this.sizeLength = sizeLength;
    }
    
    
}
