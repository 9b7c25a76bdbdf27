/*
 * Serializable holder pairing a label with a certificate kept as a string; both fields start null
 * and are set only through the plain setters.
 */
package it.ralvanex.ca.driver.sellatec2.model;

import java.io.Serializable;

public class CACertificate implements Serializable {

    private String label;
    private String certificate;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
}
