package it.ralvanex.ca.xml;

/**
 * Version of XML signature
 *
 */
public class XmlVersion {

    /**
     * Major Version
     */
    public final static int major  = 1;
    /**
     * Minor Version
     */
    public final static int minor  = 0;
    /**
     * Bug Fix version
     */
    public final static int bugfix = 0;
    /**
     * Note 
     */
    public final static String note   = "ALFA1";

    /**
     * Returns the version in X.X.X [Note] format
     * @return the version string
     */
    public static String getVersion() {
        // Yields "1.0.0 ALFA1"; the space is always added, so an empty note leaves a trailing
        // space.
        return major + "." + minor + "." + bugfix + " " + note;
    }

}
