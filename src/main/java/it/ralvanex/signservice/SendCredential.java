package it.ralvanex.signservice;

/**
 * Richiesta di invio di una credenziale (es. OTP) all'utente (send_credential).
 */
public class SendCredential {
    private Auth identity;
    private String typeAuth;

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
}
