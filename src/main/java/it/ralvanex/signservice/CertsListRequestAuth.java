package it.ralvanex.signservice;

/**
 * Richiesta dell'elenco dei certificati di un utente fatta dall'applicazione (certlistopauth).
 */
public class CertsListRequestAuth {
    private String username;
    private ApplicationAuth identity;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ApplicationAuth getIdentity() {
        return identity;
    }

    public void setIdentity(ApplicationAuth identity) {
        this.identity = identity;
    }
}
