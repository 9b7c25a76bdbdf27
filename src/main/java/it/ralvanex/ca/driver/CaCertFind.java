package it.ralvanex.ca.driver;

/**
 * Chiave di ricerca di un certificato (certInfo): id del certificato presso la CA o numero di serie
 */
public class CaCertFind {
    private String uid;
    private String serialNumber;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
