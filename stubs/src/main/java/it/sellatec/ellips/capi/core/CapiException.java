/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core), which cannot be had:
 * the exception its calls throw, with a message and an error code.
 */
package it.sellatec.ellips.capi.core;

public class CapiException extends Exception {

    private final int code;

    public CapiException(String message) {
        this(message, 0);
    }

    public CapiException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
