package it.ralvanex.ca.driver;

/**
 * Esito di una richiesta di revoca, sospensione o riattivazione (richiestaLcmCertificato): "0000" se riuscita
 */
public class LCMResponse {
    private String errorCode;
    private String errorMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
