package it.ralvanex.signservice;

/**
 * Esito generico di un'operazione del gateway.
 */
public class GWReturn {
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
