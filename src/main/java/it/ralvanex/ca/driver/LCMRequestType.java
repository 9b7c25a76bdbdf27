package it.ralvanex.ca.driver;

/**
 * Reordering these constants changes ordinal() and compareTo() results.
 */
public enum LCMRequestType {
    
    /**
     * Revoca un certificato
     */
    REVOKE,
    /**
     * Sospende un certificato
     */
    SUSPEND,
    /**
     * Riattiva un certificato
     */
    RESUME

}
