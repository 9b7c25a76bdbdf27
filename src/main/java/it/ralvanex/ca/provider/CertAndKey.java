package it.ralvanex.ca.provider;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * Certificato e chiave di un alias del KeyStore "AKS" (ProviderUtl.retriveCertAndKeyById).
 */
public class CertAndKey {

    private X509Certificate cert;
    private Key key;

    public X509Certificate getCert() {
        return cert;
    }

    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }
}
