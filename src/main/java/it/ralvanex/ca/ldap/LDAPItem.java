/*
 * Passes an X509Certificate unchanged to the X509Verify constructor and adds nothing else.
 */
package it.ralvanex.ca.ldap;

import it.ralvanex.ca.x509.X509Verify;

import java.security.cert.X509Certificate;

/**
 * Oggetto LDAP.
 * 
 */
public class LDAPItem extends X509Verify
{
    public LDAPItem(final X509Certificate cer) {
        super(cer);
    }
}
