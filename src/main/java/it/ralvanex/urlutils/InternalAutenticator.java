package it.ralvanex.urlutils;

import com.sun.jna.Platform;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InternalAutenticator extends Authenticator {

    private HashMap credentialMap = new HashMap();
    private HashMap oldCredentialMap = new HashMap();
    private NetworkConfig config;
    private Logger logger = null;

    public InternalAutenticator(NetworkConfig config, Logger logger) {
        this.config = config;
        this.logger = logger != null ? logger : Logger.getLogger(InternalAutenticator.class.getName());
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        PasswordAuthentication auth = null;
        logger.log(Level.INFO, "Protocol:" + getRequestingProtocol());
        logger.log(Level.INFO, "Prompt:" + getRequestingPrompt());
        logger.log(Level.INFO, "Scheme:" + getRequestingScheme());
        logger.log(Level.INFO, "Type:" + getRequestorType().toString());
        logger.log(Level.INFO, "URL:" + getRequestingURL());
        logger.log(Level.INFO, "SITE Hostname:" + getRequestingSite().getHostName());
        logger.log(Level.INFO, "SITE IP:" + getRequestingSite().getHostAddress());
        logger.log(Level.INFO, "PORT:" + getRequestingPort());

        if (getRequestingProtocol().toUpperCase().startsWith("SOCKS")) {
            if ((config.getSocksProxy() != null && !config.getSocksProxy().equals(""))) {
                auth = new PasswordAuthentication(config.getSocksUserProxy(), config.getSocksPasswordProxy().toCharArray());
            }
        }
        if (getRequestingProtocol().toUpperCase().startsWith("HTTP")) {
            if (getRequestorType() == RequestorType.PROXY) {
                if (config.getUserProxy() != null && !config.getUserProxy().equals("")) {
                    auth = new PasswordAuthentication(config.getUserProxy(), config.getPasswordProxy().toCharArray());
                    String key = getRequestingURL().getHost() + getRequestingURL().getPort() + getRequestingURL().getDefaultPort() + getRequestingURL().getProtocol();
                    PasswordAuthentication oldProxyAuth = (PasswordAuthentication) oldCredentialMap.get(key);
                    oldCredentialMap.put(key, auth);
                    if (oldProxyAuth != null && oldProxyAuth.getUserName().equals(auth.getUserName()) && new String(oldProxyAuth.getPassword()).equals(new String(auth.getPassword()))) {
                        if (config.getProxyauthenticator() != null) {
                            auth = config.getProxyauthenticator().getAuth(getRequestingPrompt(), auth.getUserName(), new String(auth.getPassword()));
                        }
                    }
                } else {
                    if (Platform.isWindows()) {
                        auth = PasswordDecrypter.getPassword(getRequestingSite().getHostAddress() + ":" + getRequestingPort());
                        if (auth == null) {
                            auth = PasswordDecrypter.getPassword(getRequestingSite().getHostName() + ":" + getRequestingPort());
                        }
                    }

                    if (auth == null) {
                        if (config.getProxyauthenticator() != null) {
                            auth = config.getProxyauthenticator().getAuth(getRequestingPrompt(), null, null);
                        }

                    } else {
                        String key = getRequestingURL().getHost() + getRequestingURL().getPort() + getRequestingURL().getDefaultPort() + getRequestingURL().getProtocol();
                        PasswordAuthentication oldProxyAuth = (PasswordAuthentication) oldCredentialMap.get(key);
                        oldCredentialMap.put(key, auth);
                        if (oldProxyAuth != null && oldProxyAuth.getUserName().equals(auth.getUserName()) && new String(oldProxyAuth.getPassword()).equals(new String(auth.getPassword()))) {
                            if (config.getProxyauthenticator() != null) {
                                auth = config.getProxyauthenticator().getAuth(getRequestingPrompt(), auth.getUserName(), new String(auth.getPassword()));
                            }
                        }
                    }
                }
            } else {
                String key = getRequestingURL().getHost() + getRequestingURL().getPort() + getRequestingURL().getDefaultPort() + getRequestingURL().getProtocol();
                URLCredentials credentials;
                if ((credentials = (URLCredentials) credentialMap.get(key)) != null) {
                    logger.info("Trovata credeziale per l'url");
                    auth = new PasswordAuthentication(credentials.getUser(), credentials.getPassword().toCharArray());
                }
            }
        }
        return auth;
    }

    public HashMap getCredentilas() {
        return credentialMap;
    }

    public HashMap getOldCredential() {
        return oldCredentialMap;
    }

}
