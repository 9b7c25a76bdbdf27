/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.provider.ExternalServerToken), which cannot be
 * had: the token of an external signing server. It only keeps the ExternalServerHelper it is given (by ArubaKey, for
 * an "EXT_" key); that helper offers no member to call, so no operation goes through it: each one the token inherits
 * from TokenSpi fails with CapiException 1004 (not supported).
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.TokenSpi;

public class ExternalServerToken extends TokenSpi {

    private ExternalServerHelper current_helper;

    public void setCurrent_helper(ExternalServerHelper current_helper) {
        this.current_helper = current_helper;
    }

    @Override
    public void initializeLib(String[] args) {
    }

    @Override
    public void finalizeLib() {
    }

    @Override
    public String generateID(String[] args) {
        return "ExternalServerToken";
    }
}
