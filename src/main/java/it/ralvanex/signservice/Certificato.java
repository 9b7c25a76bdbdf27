package it.ralvanex.signservice;

/**
 * Un certificato di firma dell'utente: identificativo e contenuto DER.
 */
public class Certificato {
    private String id;
    private byte[] content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
