package zalmeno.rest;

/**
 * A REST call that failed: no answer, an HTTP error status, or a body that does not map to the asked class.
 */
public class RestException extends Exception {

    public RestException(String message) {
        super(message);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
