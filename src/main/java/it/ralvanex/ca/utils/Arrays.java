package it.ralvanex.ca.utils;

public class Arrays {
    public static byte[] copyOfRange(byte[] arr, int i, int il) {
        byte[] arrReturn = new byte[il - i];
        int j = 0;
        for (int z = i; z < il; z++) {
            arrReturn[j] = arr[z];
            j++;
        }
        return arrReturn;
    }

}
