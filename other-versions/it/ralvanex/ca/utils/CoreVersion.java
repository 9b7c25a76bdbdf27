/*
 * Exposes two fixed version values: a configuration version number and a library version string.
 */
package it.ralvanex.ca.utils;

public class CoreVersion {
    static private int confVersion = 1;
    static public int getConfVersion(){
        return confVersion;
    }
    static public String getVersion(){
        return "2.3.0";
    }
}
