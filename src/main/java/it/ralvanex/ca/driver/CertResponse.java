/*
 * Carries the result of richiestaEmissioneCertificato, which is the issued certificate and a
 * revcode, both kept as mutable strings.
 */
package it.ralvanex.ca.driver;

public class CertResponse {
    String cert;
    String revcode;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getRevcode() {
        return revcode;
    }

    public void setRevcode(String revcode) {
        this.revcode = revcode;
    }
    
}
