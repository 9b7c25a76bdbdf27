package it.ralvanex.signservice;

/**
 * Richiesta di firma di un hash o di un dato (signop).
 */
public class SignRequest {
    private Auth identity;
    private String certID;
    private byte[] dataToSign;
    private String signMech;

    public Auth getIdentity() {
        return identity;
    }

    public void setIdentity(Auth identity) {
        this.identity = identity;
    }

    public String getCertID() {
        return certID;
    }

    public void setCertID(String certID) {
        this.certID = certID;
    }

    public byte[] getDataToSign() {
        return dataToSign;
    }

    public void setDataToSign(byte[] dataToSign) {
        this.dataToSign = dataToSign;
    }

    public String getSignMech() {
        return signMech;
    }

    public void setSignMech(String signMech) {
        this.signMech = signMech;
    }
}
