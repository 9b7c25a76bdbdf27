package it.sellatec.ellips.capi.rs.util;

/**
 * Tipologia conferma firma
 * 
 */
public enum CredentialsType {

    /**
     * Renaming a constant changes its name(), and so its text form.
     */
    SMS, ARUBACALL, CNS2, PAPERTOKEN
}
