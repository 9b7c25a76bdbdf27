/*
 * Copies bytes from index from, inclusive, up to index to, exclusive, into a new array.
 */
package it.ralvanex.ca.utils;

public class Arrays {
    public static byte[] copyOfRange(byte[] arr, int from, int to) {
        byte[] arrReturn = new byte[to - from];
        int j = 0;
        for (int z = from; z < to; z++) {
            arrReturn[j] = arr[z];
            j++;
        }
        return arrReturn;
    }

}
