package it.ralvanex.ca.driver;

import java.util.Date;

/**
 * Input for a certificate request. The fields are package-private and null until set, except
 * createuserifnotexist, which starts as false.
 */
public class CertRequest {
    String uid;
    String request;
    String authcode;
    String profile;
    /**
     * Neither this value nor cod_revoca is validated; they are passed along exactly as set.
     */
    String cod_limitazione;
    /**
     * Stored as free text, not a boolean; no value is checked here.
     */
    String publicate;
    /**
     * This is a primitive boolean, so a request that never calls the setter has the flag false.
     */
    boolean createuserifnotexist;
    String serialeDispositivo;
    String tipoSupporto;
    String cod_revoca;
    /**
     * The setter stores this Date by reference and the getter returns that same object. Changing
     * the Date afterwards therefore also changes this request.
     */
    Date notAfter;
    String user_ref;
    String subjectAn;
    
    public String getCod_revoca() {
        return cod_revoca;
    }

    public void setCod_revoca(String cod_revoca) {
        this.cod_revoca = cod_revoca;
    }
    
    public String getSerialeDispositivo() {
        return serialeDispositivo;
    }
    
    public void setSerialeDispositivo(String serialeDispositivo) {
        this.serialeDispositivo = serialeDispositivo;
    }
    
    public String getTipoSupporto() {
        return tipoSupporto;
    }
    
    public void setTipoSupporto(String tipoSupporto) {
        this.tipoSupporto = tipoSupporto;
    }

    /**
     * Recupera le pubblicate del CertRequest
     * @return
     */
    public String getPublicate() {
        return publicate;
    }

    /**
     * Imposta le pubblicate del CertRequest
     * @param publicate
     */
    public void setPublicate(String publicate) {
        this.publicate = publicate;
    }

    /**
     * Recupera il profile del CertRequest
     * @return
     */
    public String getProfile() {
        return profile;
    }

    /**
     * Imposta il profile del CertRequest
     * @param profile
     */
    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * Recupera l'authcode del CertRequest
     * @return
     */
    public String getAuthcode() {
        return authcode;
    }

    /**
     * Imposta l'authcode del CertRequest
     * @param authcode
     */
    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }

    /**
     * Recupera la request del CertRequest
     * @return
     */
    public String getRequest() {
        return request;
    }

    /**
     * Imposta la request del CertRequest
     * @param request
     */
    public void setRequest(String request) {
        this.request = request;
    }
    
    /**
     * Permette di creare utente se non esiste
     * @return
     */
    public boolean isCreateuserifnotexist() {
        return createuserifnotexist;
    }
    
    /**
     * Imposta se creare utente se non esiste
     * @param createuserifnotexist
     */
    public void setCreateuserifnotexist(boolean createuserifnotexist) {
        this.createuserifnotexist = createuserifnotexist;
    }
    
    /**
     * Recupera il notAfter del CertRequest
     * @return
     */
    public Date getNotAfter() {
        return notAfter;
    }
    
    /**
     * Imposta il notAfter del CertRequest
     * @param notAfter
     */
    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    /**
     * Recupera il user_ref del CertRequest
     * @return
     */
    public String getUser_ref() {
        return user_ref;
    }
    
    /**
     * Imposta user_ref del CertRequest
     * @param user_ref
     */
    public void setUser_ref(String user_ref) {
        this.user_ref = user_ref;
    }
    
    /**
     * recupera uid del CertRequest
     * @return
     */
    public String getUid() {
        return uid;
    }
    
    /**
     * Imposta uid del CertRequest
     * @param uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }
    
    /**
     * Recupera cod_limitazione del CertRequest
     * @return
     */
    public String getCod_limitazione() {
        return cod_limitazione;
    }
        
    /**
     * Imposta cod_limitazione del CertRequest
     * @param cod_limitazione
     */
    public void setCod_limitazione(String cod_limitazione) {
        this.cod_limitazione = cod_limitazione;
    }

    public String getSubjectAn() {
        return subjectAn;
    }

    public void setSubjectAn(String subjectAn) {
        this.subjectAn = subjectAn;
    }
    
    
}
