package it.ralvanex.signservice;

/**
 * Verifica di una credenziale forte dell'utente (verify_otp, verify_credential).
 */
public class StrongCredential {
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
