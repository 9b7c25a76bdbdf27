/*
 * Declares the single contract each managed certificate authority driver implements, covering
 * configuration, login and logout, user lookup, registration and update, DN composition,
 * certificate issuance, certificate queries and lifecycle changes.
 */
package it.ralvanex.ca.driver;

import it.ralvanex.ca.driver.sellatec2.model.CertificateInfo;
import it.ralvanex.ca.driver.exception.CADriverException;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

/**
 * Interfaccia comune verso le CA gestite
 */
public interface CADriver {
    /**
     * Configuration arrives as string key/value pairs together with the caller's SLF4J logger.
     */
    public void setCAParameters(HashMap<String, String> props, Logger logger) throws CADriverException;
    public boolean login() throws CADriverException;
    public boolean logout() throws CADriverException;
    public UserData userData(CaUserFind parametri) throws CADriverException;
    public List<String> profileList() throws CADriverException;
    public CertResponse  richiestaEmissioneCertificato(UserData ud, CertRequest cr) throws CADriverException;
    /**
     * Revoke, suspend and resume share this one method, and the request's LCMRequestType selects
     * which one runs.
     */
    public LCMResponse  richiestaLcmCertificato(LCMRequest request) throws CADriverException;
    public UserData registerUser(UserData ud, CertRequest cr) throws CADriverException;
    public String composeDN (UserData ud) throws CADriverException;
    public CertInfo certInfo(CaCertFind parametri) throws CADriverException;
    public void modifyUser (UserData user) throws CADriverException;
    /**
     * Returns the sellatec2 model's CertificateInfo, not the CertInfo that certInfo returns.
     */
    public List<CertificateInfo> findUserCertificates(String uid, String authword) throws CADriverException;
}
