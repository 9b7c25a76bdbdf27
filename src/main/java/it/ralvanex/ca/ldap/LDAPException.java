/*
 * Checked exception with a message; only this package can construct it.
 */
package it.ralvanex.ca.ldap;

/**
 * Eccezione Ldap.
 * 
 */

public class LDAPException extends Exception
{

    LDAPException(String string) {
        super(string);
    }
}
