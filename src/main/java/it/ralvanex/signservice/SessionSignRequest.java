package it.ralvanex.signservice;

/**
 * Richiesta di firma dentro una sessione aperta (signop2).
 */
public class SessionSignRequest {
    private SignRequest request;
    private String session;

    public SignRequest getRequest() {
        return request;
    }

    public void setRequest(SignRequest request) {
        this.request = request;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
