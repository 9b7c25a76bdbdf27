/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.provider.ExternalServerToken), which cannot be
 * had: the token of an external signing server, reached through the ExternalServerHelper it is given.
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
