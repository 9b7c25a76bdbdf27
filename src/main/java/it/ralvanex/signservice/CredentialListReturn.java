package it.ralvanex.signservice;

/**
 * Risposta del gateway a credentials_query.
 */
public class CredentialListReturn {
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
