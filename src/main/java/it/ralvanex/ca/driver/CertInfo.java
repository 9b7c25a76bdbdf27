package it.ralvanex.ca.driver;

/**
 * Holds the details of a single certificate. Every value, dates included, is kept as a String and
 * is never parsed or checked for format.
 */
public class CertInfo {
    /**
     * Field names match the parameter names used in the constructor and setters. Those assignments
     * therefore need the this. prefix, or the parameter would just be assigned to itself.
     */
    private String ID;
    private String Status;
    private String DataSospensione;
    private String DataRevoca;
    private String CNSubject;
    private String ODRRevoca;
    private String NoteRevoca;
    private String Organization;
    private String DataEmissione;
    private String DataScadenza;
    /**
     * Subject and CNSubject are stored separately, and nothing here keeps the two consistent.
     */
    private String Subject;    
    /**
     * Leaves every field null; callers fill them in through the setters.
     */
    public CertInfo() {
    }
    
    /**
     * Takes eleven String arguments in the order the fields are declared. Swapping two of them
     * still compiles, so take care with argument order at call sites.
     */
    public CertInfo(String ID, String Status, String DataSospensione, String DataRevoca, String CNSubject, String ODRRevoca, String NoteRevoca, String Organization, String DataEmissione, String DataScadenza, String Subject) {
        this.ID = ID;
        this.Status = Status;
        this.DataSospensione = DataSospensione;
        this.DataRevoca = DataRevoca;
        this.CNSubject = CNSubject;
        this.ODRRevoca = ODRRevoca;
        this.NoteRevoca = NoteRevoca;
        this.Organization = Organization;
        this.DataEmissione = DataEmissione;
        this.DataScadenza = DataScadenza;
        this.Subject = Subject;
    }
    
    /**
     * Recupera l'ID del certificato
     * @return
     */
    public String getID() {
        return ID;
    }

    /**
     * Imposta l'ID del certificato
     * @param ID
     */
    public void setID(String ID) {
        this.ID = ID;
    }

    /**
     * Recupera lo stato del certificato
     * @return
     */
    public String getStatus() {
        return Status;
    }

    /**
     * Imposta lo stato del certificato
     * @param Status
     */
    public void setStatus(String Status) {
        this.Status = Status;
    }

    /**
     * Recupera la data di sospensione del certificato
     * @return
     */
    public String getDataSospensione() {
        return DataSospensione;
    }

    /**
     * Imposta la data di sospensione del certificato
     * @param DataSospensione
     */
    public void setDataSospensione(String DataSospensione) {
        this.DataSospensione = DataSospensione;
    }

    /**
     * Recupera la data di revoca del certificato
     * @return
     */
    public String getDataRevoca() {
        return DataRevoca;
    }

    /**
     * Imposta la data di revoca del certificato
     * @param DataRevoca
     */
    public void setDataRevoca(String DataRevoca) {
        this.DataRevoca = DataRevoca;
    }

    /**
     * Recupera l'ODR di revoca del certificato
     * @return
     */
    public String getODRRevoca() {
        return ODRRevoca;
    }

    /**
     * Imposta l'ODR di revoca del certificato
     * @param ODRRevoca
     */
    public void setODRRevoca(String ODRRevoca) {
        this.ODRRevoca = ODRRevoca;
    }

    /**
     * Recupera le note di revoca del certificato
     * @return
     */
    public String getNoteRevoca() {
        return NoteRevoca;
    }

    /**
     * Imposta le note di revoca del certificato
     * @param NoteRevoca
     */
    public void setNoteRevoca(String NoteRevoca) {
        this.NoteRevoca = NoteRevoca;
    }

    /**
     * Recupera il Common Name dell'oggetto del certificato
     * @return
     */
    public String getCNSubject() {
        return CNSubject;
    }

    /**
     * Imposta il Common Name del'oggetto del certificato
     * @param CNSubject
     */
    public void setCNSubject(String CNSubject) {
        this.CNSubject = CNSubject;
    }

    /**
     * Recupera l'organizzazione del certificato
     * @return
     */
    public String getOrganization() {
        return Organization;
    }

    /**
     * Imposta l'organizzazione del certificato
     * @param Organization
     */
    public void setOrganization(String Organization) {
        this.Organization = Organization;
    }

    /**
     * Recupera la data di emissione del certificato
     * @return
     */
    public String getDataEmissione() {
        return DataEmissione;
    }

    /**
     * Imposta la data di emissione del certificato
     * @param DataEmissione
     */
    public void setDataEmissione(String DataEmissione) {
        this.DataEmissione = DataEmissione;
    }

    /**
     * Recupera la data di scadenza del certificato
     * @return
     */
    public String getDataScadenza() {
        return DataScadenza;
    }

    /**
     * Imposta la data di scadenza del certificato
     * @param DataScadenza
     */
    public void setDataScadenza(String DataScadenza) {
        this.DataScadenza = DataScadenza;
    }

    /**
     * Recupera il Subject dell'oggetto del certificato
     * @return
     */
    public String getSubject() {
        return Subject;
    }

    /**
     * Imposta il Subject dell'oggetto del certificato
     * @param Subject
     */
    public void setSubject(String Subject) {
        this.Subject = Subject;
    }
    
}
