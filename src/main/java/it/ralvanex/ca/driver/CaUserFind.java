package it.ralvanex.ca.driver;

/**
 * Search criteria for a CA user. Every field is a package-private String that stays null until
 * set, so code in this package can read or write the fields directly without going through the
 * accessors.
 */
public class CaUserFind {
    /**
     * No field is checked or normalised; the accessors store and return exactly what they are
     * given.
     */
    String uid;
    String cf;
    String hcrp;
    String profile;
    String certId;
    String certSerial;

    /**
     * Recupera l'uid del CaUser
     * @return
     */
    public String getUid() {
        return uid;
    }

    /**
     * Imposta l'uid del CaUser
     * @param uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Recupera l'hcrp del CaUser
     * @return
     */
    public String getHcrp() {
        return hcrp;
    }

    /**
     * Imposta l'hcrp del CaUser
     * @param hcrp
     */
    public void setHcrp(String hcrp) {
        this.hcrp = hcrp;
    }

    /**
     * Recupera il profilo del certificato del CaUser
     * @return
     */
    public String getProfile() {
        return profile;
    }

    /**
     * Imposta il profilo del certificato del CaUser
     * @param profile
     */
    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * Recupera il codice fiscale del CaUser
     * @return
     */
    public String getCf() {
        return cf;
    }

    /**
     * Imposta il codice fiscale del CaUser
     * @param cf
     */
    public void setCf(String cf) {
        this.cf = cf;
    }

    /**
     * Recupera il certId del CaUser
     * @return
     */
    public String getCertId() {
        return certId;
    }

    /**
     * Imposta il certId del CaUser
     * @param certId
     */
    public void setCertId(String certId) {
        this.certId = certId;
    }

    /**
     * Recupera il certSerial del CaUser
     * @return
     */
    public String getCertSerial() {
        return certSerial;
    }

    /**
     * Imposta il certSerial del CaUser
     * @param certSerial
     */
    public void setCertSerial(String certSerial) {
        this.certSerial = certSerial;
    }
    
}
