/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core.CapiError), which cannot be had:
 * the CapiException a token throws for an error the service reported (wrong OTP, timeout, ...).
 */
package it.sellatec.ellips.capi.core;

public class CapiError extends CapiException {

    public CapiError(String message, int code) {
        super(message, code);
    }
}
