package it.ralvanex.signservice;

/**
 * Interrogazione dell'elenco delle credenziali fatta dall'applicazione (credentials_query).
 */
public class CredentialListQuery {
    private ApplicationAuth appidentity;

    public ApplicationAuth getAppidentity() {
        return appidentity;
    }

    public void setAppidentity(ApplicationAuth appidentity) {
        this.appidentity = appidentity;
    }
}
