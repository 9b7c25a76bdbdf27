/*
 * Carries the result of opening a file: the RandomAccessFile to read, the parsed top pointer, the
 * temp file path when a decoded copy was made, and which of the three format codes applied.
 * originalformat starts at 0, the same value as FORMAT_PEM, until it is set.
 */
package it.ralvanex.ca.base64;

import it.ralvanex.ca.ber.BerObjectPointer;

import java.io.RandomAccessFile;

public class SecureOpen
{



    private RandomAccessFile objFile;
    private BerObjectPointer objPointer;
    /**
     * Stays null unless a decoded temp copy was written.
     */
    private String tmpname = null;
    private int originalformat=0;

    public static final int FORMAT_PEM = 0;
    public static final int FORMAT_DER = 1;
    public static final int FORMAT_B64 = 2;

    public int getOriginalformat() {
        return originalformat;
    }

    public void setOriginalformat(int originalformat) {
        this.originalformat = originalformat;
    }

    
    
    public String getTmpname() {
        return tmpname;
    }

    public void setTmpname(String tmpname) {
        this.tmpname = tmpname;
    }

    public RandomAccessFile getObjFile() {
        return objFile;
    }

    public void setObjFile(RandomAccessFile objFile) {
        this.objFile = objFile;
    }

    public BerObjectPointer getObjPointer() {
        return objPointer;
    }

    public void setObjPointer(BerObjectPointer objPointer) {
        this.objPointer = objPointer;
    }
}
