package it.ralvanex.urlutils;

import java.security.KeyStore;

/**
 * Credentials of a request: user and password for Basic authentication, or a key store (with its password)
 * holding the TLS client key.
 */
public class URLCredentials {

    private String user;
    private String password;
    private KeyStore keyStore;
    private String keyPassword;

    public URLCredentials(String user, String password, KeyStore keyStore, String keyPassword) {
        this.user = user;
        this.password = password;
        this.keyStore = keyStore;
        this.keyPassword = keyPassword;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getKeyPassword() {
        return keyPassword;
    }
}
