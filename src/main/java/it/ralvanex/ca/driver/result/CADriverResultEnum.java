/*
 * Fixed catalogue of driver outcomes, each pairing a status (OK or KO), a code and a message. Some
 * messages hold a %s placeholder that callers fill through String.format. Lookup by code and a
 * readable toString sit alongside, and the nested adapter returns every value unchanged in both
 * directions.
 */
package it.ralvanex.ca.driver.result;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public enum CADriverResultEnum {
    
    OK("OK", "C0000", "OK"),
    ERROR_GENERIC("KO", "C0001", "Generic error"),
    /**
     * Shares its text with ERROR_GENERIC and differs only by code.
     */
    NESTED_EXCEPTION("KO", "C0002", "Generic error"),
    MISSING_ARGS("KO", "C0003", "Missing arg(s): %s"),
    INVALID_ARGS("KO", "C0004", "Invalid arg(s): %s"),
    USER_NOT_FOUND("KO", "C0005", "User not found"),
    CA_ERROR("KO", "C0006", "CA exception: %s"),
    WRONG_AUTHENTICATION("KO", "C0007", "Incorrect authentication used to perform the request"),
    CA_TEMP_UNAVAILABLE("KO", "C0008", "Service temporary unavailable"),
    USER_WITHOUT_CERTS("KO", "C0009", "The user has no certs"),
    CERT_NOT_FOUND("KO", "C0010", "Certificate not found"),
    NOT_SUPPORTED("KO", "C0011", "Operation not supported"),
    NOT_LOGGED_IN("KO", "C0012", "Not logged in"),
    USER_CERT_NOT_AUTHORIZED("KO", "C0013", "User certificate not authorized");

    public static class ParentAdapter extends XmlAdapter<Object, Object> {

        @Override
        public Object unmarshal(Object value) throws Exception {
            return value;
        }

        @Override
        public Object marshal(Object value) throws Exception {
            return value;
        }
    }    
    
    /**
     * Linear scan over all constants; an unknown or null code matches none and falls back to
     * ERROR_GENERIC, never null.
     */
    public static CADriverResultEnum get(String code) {
        for (CADriverResultEnum r : CADriverResultEnum.values()) {
            if (r.code.equals(code)) {
                return r;
            }
        }
        return ERROR_GENERIC;
    }
    
    private final String code;
    private final String status;
    private final String message;

    /**
     * Parameter order is status, code, message, which differs from the field order, so each
     * constant lists the status first.
     */
    private CADriverResultEnum(String status, String code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Yields for example CA_ERROR: KO|C0006|"CA exception: %s", with the template left
        // unfilled.
        StringBuilder result = new StringBuilder(name() + ": ");       
        result.append(getStatus());
        result.append("|");
        result.append(getCode());
        result.append("|");
        result.append("\"").append(getMessage()).append("\"");
        return result.toString();
    }

}
