/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core.TokenHelper), which cannot be had:
 * makes a token of a type through the registered TokenManagers (or the framework's own token types, ExternalServerToken
 * and PKCS11Token), initializes it with its args, keeps it under its ID, and passes the calls the project makes on to it.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.provider.ExternalServerToken;
import it.sellatec.ellips.capi.provider.Token;

import java.security.PrivateKey;
import java.util.ServiceLoader;

public class TokenHelper {

    public static TokenSpi initToken(String tokenType, String[] args) throws CapiException {
        TokenSpi tk = null;
        if ("ExternalServerToken".equals(tokenType)) {
            tk = new ExternalServerToken();
        } else if ("PKCS11Token".equals(tokenType)) {
            tk = new PKCS11Token();
        }
        for (TokenManager manager : ServiceLoader.load(TokenManager.class)) {
            if (tk == null) {
                tk = manager.initToken(tokenType);
            }
        }
        if (tk == null) {
            throw new CapiException("Token type not supported: " + tokenType, 1001);
        }
        tk.initializeLib(args);
        Token.register(tk.generateID(args), tk);
        return tk;
    }

    public static void openPublicSession(TokenSpi tk) throws CapiException {
        tk.openPublicSession();
    }

    public static void login(TokenSpi tk, String pin) throws CapiException {
        tk.openSession(false, pin);
    }

    public static void logout(TokenSpi tk) throws CapiException {
        tk.closeSession();
    }

    public static String[] listObjects(TokenSpi tk, String expr, byte filter) throws CapiException {
        return tk.listObjects(expr, filter);
    }

    public static String getObjectID(TokenSpi tk, String alias) throws CapiException {
        return tk.getObjectID(alias);
    }

    /** The certificate of the object, base64. */
    public static String getCertificate(TokenSpi tk, String alias) throws CapiException {
        return tk.getCert(alias);
    }

    public static PrivateKey getPrivateKeyByAlias(TokenSpi tk, String alias) throws CapiException {
        return tk.getPrivateKey(alias);
    }

    public static void destroy(TokenSpi tk) {
        Token.unregister(tk);
        tk.finalizeLib();
    }
}
