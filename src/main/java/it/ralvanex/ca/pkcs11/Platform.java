package it.ralvanex.ca.pkcs11;

/**
 * Sistema operativo e architettura della piattaforma in uso (da JNA).
 */
public class Platform {

    public static boolean isWindows() {
        return com.sun.jna.Platform.isWindows();
    }

    public static boolean isLinux() {
        return com.sun.jna.Platform.isLinux();
    }

    public static boolean isMac() {
        return com.sun.jna.Platform.isMac();
    }

    public static boolean is64Bit() {
        return com.sun.jna.Platform.is64Bit();
    }
}
