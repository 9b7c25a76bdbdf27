package it.ralvanex.signservice;

/**
 * Richiesta di recupero delle credenziali di un utente (retrive_credential).
 */
public class RetriveCredential {
    private Auth identity;

    public Auth getIdentity() {
        return identity;
    }

    public void setIdentity(Auth identity) {
        this.identity = identity;
    }
}
