package it.ralvanex.signservice;

/**
 * Richiesta di una password temporanea con un blob di autenticazione, es. CNS (temppwd_ext).
 */
public class TempPwdRequestEx {
    private Auth identity;
    private String typeAuth;
    private byte[] blobvalue;

    public Auth getIdentity() {
        return identity;
    }

    public void setIdentity(Auth identity) {
        this.identity = identity;
    }

    public String getTypeAuth() {
        return typeAuth;
    }

    public void setTypeAuth(String typeAuth) {
        this.typeAuth = typeAuth;
    }

    public byte[] getBlobvalue() {
        return blobvalue;
    }

    public void setBlobvalue(byte[] blobvalue) {
        this.blobvalue = blobvalue;
    }
}
