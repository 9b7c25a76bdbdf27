/*
 * Stand-in for the Ellips utilities (it.sellatec.ellips.util.java6.PCSC6), which cannot be had:
 * the hex conversion the project calls.
 */
package it.sellatec.ellips.util.java6;

import java.util.HexFormat;

public class PCSC6 {

    public static byte[] hexStringToByteArray(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
