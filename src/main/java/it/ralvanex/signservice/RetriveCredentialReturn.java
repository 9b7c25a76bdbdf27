package it.ralvanex.signservice;

/**
 * Risposta del gateway a retrive_credential.
 */
public class RetriveCredentialReturn {
    private String status;
    private String description;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
