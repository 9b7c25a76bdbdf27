package it.ralvanex.signservice;

/**
 * Richiesta di chiusura di una sessione di firma (close_session).
 */
public class CloseSessionRequest {
    private Auth identity;
    private String session_id;

    public Auth getIdentity() {
        return identity;
    }

    public void setIdentity(Auth identity) {
        this.identity = identity;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }
}
