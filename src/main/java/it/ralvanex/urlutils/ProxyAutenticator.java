package it.ralvanex.urlutils;

import java.net.PasswordAuthentication;

/**
 * Asks the user for the proxy credentials (the hosting program hands it in through
 * {@link NetworkConfig#setProxyauthenticator(ProxyAutenticator)}); user and password are the ones last tried.
 */
public interface ProxyAutenticator {

    PasswordAuthentication getAuth(String prompt, String user, String password);
}
