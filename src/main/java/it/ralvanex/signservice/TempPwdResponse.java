package it.ralvanex.signservice;

/**
 * Risposta alla richiesta di password temporanea.
 */
public class TempPwdResponse {
    private String status;
    private String tmppwd;
    private String description;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTmppwd() {
        return tmppwd;
    }

    public void setTmppwd(String tmppwd) {
        this.tmppwd = tmppwd;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
