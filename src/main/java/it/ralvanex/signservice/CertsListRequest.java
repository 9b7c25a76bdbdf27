package it.ralvanex.signservice;

/**
 * Richiesta dell'elenco dei certificati (certlistop).
 */
public class CertsListRequest {
    private Auth identity;

    public Auth getIdentity() {
        return identity;
    }

    public void setIdentity(Auth identity) {
        this.identity = identity;
    }
}
