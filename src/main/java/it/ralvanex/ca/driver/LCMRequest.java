package it.ralvanex.ca.driver;

/**
 * Describes one lifecycle operation on a certificate. Nothing here ties the other fields to the
 * chosen type, and every field may be null.
 */
public class LCMRequest {

    /**
     * Selects REVOKE, SUSPEND or RESUME; it is null until set.
     */
    private LCMRequestType type;
    private String user_id;
    private String cert_profile;
    private String revocation_code;
    private String reason_code;
    private String cert_serial;

    /**
     * Recupera il tipo di lcm
     *
     * @return
     */
    public LCMRequestType getType() {
        return type;
    }

    /**
     * Imposta il tipo di lcm
     *
     * @param type
     */
    public void setType(LCMRequestType type) {
        this.type = type;
    }

    /**
     * Recupera l'user_id del lcm
     *
     * @return
     */
    public String getUser_id() {
        return user_id;
    }

    /**
     * Imposta l'user_id del lcm
     *
     * @param user_id
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * Recupera il cert profile del lcm
     *
     * @return
     */
    public String getCert_profile() {
        return cert_profile;
    }

    /**
     * Imposta il cert profile del lcm
     *
     * @param cert_profile
     */
    public void setCert_profile(String cert_profile) {
        this.cert_profile = cert_profile;
    }

    /**
     * Recupera il revocation code del lcm
     *
     * @return
     */
    public String getRevocation_code() {
        return revocation_code;
    }

    /**
     * Imposta il revocation code del lcm
     *
     * @param revocation_code
     */
    public void setRevocation_code(String revocation_code) {
        this.revocation_code = revocation_code;
    }

    /**
     * Recupera il reason code del lcm
     *
     * @return
     */
    public String getReason_code() {
        return reason_code;
    }

    /**
     * Imposta il reason code del lcm
     *
     * @param reason_code
     */
    public void setReason_code(String reason_code) {
        this.reason_code = reason_code;
    }

    /**
     * Recupera il cert serial del lcm
     *
     * @return
     */
    public String getCert_serial() {
        return cert_serial;
    }

    /**
     * Imposta il cert serial del lcm
     *
     * @param cert_serial
     */
    public void setCert_serial(String cert_serial) {
        this.cert_serial = cert_serial;
    }

}
