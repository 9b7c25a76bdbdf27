package it.ralvanex.ca.pkcs11.card;

/**
 * Oggetto dati (PDATA) letto dalla card: il contenuto in base64 e il CKA_ID.
 */
public class DataFileInfo {

    private String Content;
    private String ID;

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getID() {
        return ID;
    }

    public void setID(String iD) {
        ID = iD;
    }
}
