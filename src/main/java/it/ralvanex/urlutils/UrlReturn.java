package it.ralvanex.urlutils;

/**
 * Result of a request made by {@link UrlClient}: status "OK" or "KO", the HTTP status code, the message,
 * the body on success and the error body on an HTTP error status.
 */
public class UrlReturn {

    private String status = "KO";
    private int status_code = 0;
    private String statusMessage = "";
    private byte[] data = null;
    private byte[] errordata = null;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getErrordata() {
        return errordata;
    }

    public void setErrordata(byte[] errordata) {
        this.errordata = errordata;
    }
}
