package it.ralvanex.signservice;

/**
 * Richiesta di una password temporanea di firma (temppwd).
 */
public class TempPwdRequest {
    private Auth identity;

    public Auth getIdentity() {
        return identity;
    }

    public void setIdentity(Auth identity) {
        this.identity = identity;
    }
}
