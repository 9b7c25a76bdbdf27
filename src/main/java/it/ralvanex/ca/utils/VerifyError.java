/*
 * Verification result that carries only a failure message: isValid always returns false, while the
 * signer, mark and count accessors throw UnsupportedOperationException, so callers must check
 * isValid before calling them.
 */
package it.ralvanex.ca.utils;

import java.util.List;

public class VerifyError implements Verify {

    private String message;

    public VerifyError(String message){
        this.message = message;
    }

    public List getSigner() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List getMark() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isValid() {
        return false;
    }

    public String getMessage() {
        return message;
    }

    public int numComplessivoFirmaeMarche() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
