package it.ralvanex.ca.pkcs11.card;

/**
 * Certificato letto dalla card: il valore X509 in base64 e il CKA_ID.
 */
public class CertificateInfo {

    private String X509;
    private String ID;

    public String getX509() {
        return X509;
    }

    public void setX509(String x509) {
        X509 = x509;
    }

    public String getID() {
        return ID;
    }

    public void setID(String iD) {
        ID = iD;
    }
}
