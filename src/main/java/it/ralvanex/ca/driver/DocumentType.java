package it.ralvanex.ca.driver;

/**
 * The codes are plain String constants rather than an enum, so any String is accepted wherever a
 * document type is expected.
 */
public class DocumentType {

    /**
     * Documento di riconoscimento: Carta di identità
     */
    public final static String CartaIdentita = "CI";

    /**
     * Documento di riconoscimento: Passaporto
     */
    public final static String Passaporto = "PT";

    /**
     * Documento di riconoscimento: Patente di guida
     */
    public final static String Patente = "PG";

    /**
     * Documento di riconoscimento: Altro
     */
    public final static String Altro = "OT";
}
