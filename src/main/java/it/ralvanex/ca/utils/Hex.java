/*
 * Converts a byte array to an uppercase hex string, two characters per byte.
 */
package it.ralvanex.ca.utils;

public class Hex {
    
    public static String getHex(byte[] raw){
        final String HEXES = "0123456789ABCDEF";
        if ( raw == null ) {
          return null;
        }
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
          // The masks take the high and low nibble, so byte -1 gives "FF" rather than a
          // sign-extended value.
          hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();        
    }
}
