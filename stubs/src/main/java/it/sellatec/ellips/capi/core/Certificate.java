/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core.Certificate), which cannot be had:
 * an X.509 certificate read from its DER bytes.
 */
package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Certificate {

    private final X509Certificate internalCert;

    public Certificate(byte[] der) throws CapiException {
        try {
            internalCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new CapiException("Certificato non valido: " + e.getMessage(), 1005);
        }
    }

    public X509Certificate getInternalCert() {
        return internalCert;
    }
}
