package it.ralvanex.ca.driver;

/**
 * Hold versioning information
 * @version 1.3.1 
 * 
 */

public class Version {
    public static final int major = 1;
    public static final int minor = 3;
    public static final int bugfix = 1;
    public static final String note = "";
    
    /**
     * Gets a string representing version + note, if any
     * @return 
     *
     */
    public static String getVersion(){
    	// The space before note is always added, even when note holds no text.
    	return major + "." + minor + "." + bugfix + " " + note;
    	
    }
}
