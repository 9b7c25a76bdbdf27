package it.ralvanex.signservice;

/**
 * Risposta alla richiesta temppwd_ext: password temporanea e sessione CNS.
 */
public class TempPwdResponseEx {
    private String status;
    private String tmppwd;
    private String cns_session;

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

    public String getCns_session() {
        return cns_session;
    }

    public void setCns_session(String cns_session) {
        this.cns_session = cns_session;
    }
}
