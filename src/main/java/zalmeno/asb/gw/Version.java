/*
 * Reports this library's version as a fixed string literal.
 */
package zalmeno.asb.gw;

public class Version {
    public static String getVersion() {
        return "1.4.0 BETA1";
    }
}
