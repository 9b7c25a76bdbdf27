package it.ralvanex.ca.driver.sellatec2.model;

import java.io.Serializable;

/**
 * A certificate as the Sellatec 2 CA reports it (JSON of certs, certs/{id}/info, ca/retrieve): field names are the
 * wire names; status AUT (authorized), ISS, PUB, SUS, REV; dates yyyyMMddHHmmss; serialNumber in hex.
 */
public class CertificateInfo implements Serializable {

    private String certificateId;
    private String authword;
    private String status;
    private String serialNumber;
    private String referenceNumber;
    private String subjectDn;
    private String notBefore;
    private String notAfter;
    private String publicationDate;
    private String invalidityDate;
    private String reason;
    private String eeCertificate;
    private String revocationCode;

    public String getCertificateId() {
        return certificateId;
    }

    public String getAuthword() {
        return authword;
    }

    public String getStatus() {
        return status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getSubjectDn() {
        return subjectDn;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public String getInvalidityDate() {
        return invalidityDate;
    }

    public String getReason() {
        return reason;
    }

    public String getEeCertificate() {
        return eeCertificate;
    }

    public String getRevocationCode() {
        return revocationCode;
    }
}
