package it.ralvanex.ca.utils;

/**
 * test options read from system properties
 *
 */
public class CompilationOption {

    /**
     * Read once at class load; only the exact lowercase "true" enables it, so an unset property
     * means false.
     */
    public static final boolean test = "true".equals(System.getProperty("zalmeno.pellavel.test"));

    /**
     * Null when the property is not set.
     */
    public static final String testUpdatePath = System.getProperty("zalmeno.pellavel.testUpdatePath");
}
