/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.provider.Token), which cannot be had:
 * the tokens TokenHelper has initialized, kept under the ID each token gives itself.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Token {

    private static final Map<String, TokenSpi> tokens = new ConcurrentHashMap<String, TokenSpi>();

    public static TokenSpi getTokenSpi(String alias) throws CapiException {
        TokenSpi tk = alias == null ? null : tokens.get(alias);
        if (tk == null) {
            throw new CapiException("Token not found: " + alias, 1006);
        }
        return tk;
    }

    public static void register(String alias, TokenSpi tk) {
        if (alias != null) {
            tokens.put(alias, tk);
        }
    }

    public static void unregister(TokenSpi tk) {
        tokens.values().remove(tk);
    }
}
