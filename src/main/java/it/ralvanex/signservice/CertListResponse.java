package it.ralvanex.signservice;

/**
 * Risposta del gateway con l'elenco dei certificati dell'utente.
 */
public class CertListResponse {
    private String status;
    private String return_code;
    private String description;
    private String key;
    private Certificato[] certlist;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReturn_code() {
        return return_code;
    }

    public void setReturn_code(String return_code) {
        this.return_code = return_code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Certificato[] getCertlist() {
        return certlist;
    }

    public void setCertlist(Certificato[] certlist) {
        this.certlist = certlist;
    }
}
