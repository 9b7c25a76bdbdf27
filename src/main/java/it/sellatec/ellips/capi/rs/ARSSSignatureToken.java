/*
 * Adapts a remote signature service to the token interface: the certificates and signing keys live
 * on the service, and each token operation becomes an HTTP call. initializeLib validates the
 * arguments, builds one shared Auth identity, picks a service URL by asking it for the certificate
 * list, and then reads the enabled authentication methods. openSession stores the OTP and, without
 * delegation, opens a remote session whose id later goes into sign requests; doSign unwraps a
 * DigestInfo and sends the bare digest. Every service call exists as a REST form (JSON through
 * SimpleRest) and a SOAP form (hand-built envelope parsed with DOM), chosen once from the first
 * URL. Many key, PIN and storage operations are refused with CapiException code 1004.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.rest.RestException;
import zalmeno.rest.SimpleRest;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.ralvanex.urlutils.ArubaTrustStore;
import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.soap.SOAPConnection;
import it.sellatec.ellips.capi.rs.util.ArssReturn;
import it.sellatec.ellips.capi.rs.util.AuthMethodsReturn;
import it.sellatec.ellips.capi.rs.util.BodyRequestAuthMethod;
import it.sellatec.ellips.capi.rs.util.BodyRequestListCert;
import it.sellatec.ellips.capi.rs.util.BodyRequestOpenSession;
import it.sellatec.ellips.capi.rs.util.BodyRequestSendCredential;
import it.sellatec.ellips.capi.rs.util.Cert;
import it.sellatec.ellips.capi.rs.util.CredentialsType;
import it.sellatec.ellips.capi.rs.util.SignHashInnerRequest;
import it.sellatec.ellips.capi.rs.util.SignHashRequest;
import it.sellatec.ellips.capi.rs.util.SignHashReturn;
import it.sellatec.ellips.capi.rs.util.UserCertList;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Per-instance state: credentials, the chosen URL, the certificate list from initializeLib and the
 * session OTP. None of the methods synchronize on this state, so callers must serialize
 * initializeLib, openSession and closeSession, as their javadocs require.
 */
public class ARSSSignatureToken extends TokenSpi implements VerifiedSignatureToken {
    
    private static Logger logger = Trace.getLogger("ASToken");
    
    public static final String TOKEN_RS = "RemoteSignatureToken";
    
    /**
     * PIN limits only reported through getMaxPINLen and getMinPINLen; openSession passes the PIN
     * on without checking its length.
     */
    private static final int MAX_PIN_LENGHT = 100;
    private static final int MIN_PIN_LENGHT = 0;
    /**
     * Reported by the RSA key-length getters; the modulus taken in getPrivateKey is not compared
     * with these bounds.
     */
    private static final int MAX_RSA_KEY_LENGTH = 2048;
    private static final int MIN_RSA_KEY_LENGTH = 768;
    
    /**
     * Every instance reports this same serial number from getSerialNumber.
     */
    private static final String SERIAL_NUMBER = "0";
    /**
     * Set only by openPublicSession and cleared by closeSession; while true, isSessionOpen answers
     * true even though no OTP is stored.
     */
    private boolean public_session_open = false;
    /**
     * First service URL, from args[0]; its path also decides in initializeLib whether all calls
     * use REST or SOAP.
     */
    private String arss1_url = "";
    /**
     * Optional second URL, from args[1]; a null or blank value means there is no alternative to
     * try.
     */
    private String arss2_url = "";
    /**
     * Forced URL from args[2], or after initializeLib the URL that answered the certificate-list
     * call; every later request is sent here.
     */
    private String selected_url = "";
    /**
     * Raw credentials from args[3] to args[9]; initializeLib copies them into identity, which is
     * what the requests actually read.
     */
    private String user;
    private String domain;
    private String password;
    private String cns_otp;
    private String delegated_user;
    private String delegated_domain;
    private String delegated_password;
    /**
     * Session id returned by the remote opensession call; while non-null it is sent as session_id
     * in every sign request, and closeSession or a KO-0003/KO-0004 answer sets it back to null.
     */
    private String open_session = null;
    /**
     * Used only to choose which of the two URLs initializeLib tries first.
     */
    Random rand = new Random();
    /**
     * Static, so one configuration serves all instances: SOAP calls read it on every request,
     * while REST calls use the UrlClient built from it at initializeLib time.
     */
    private static NetworkConfig netConf = new NetworkConfig();
    /**
     * Rebuilt on each initializeLib from netConf and handed only to SimpleRest; SOAP calls pass
     * netConf directly instead.
     */
    private UrlClient net_client = null;
    /**
     * Certificate list fetched in initializeLib; after a successful init it holds one certificate.
     * getCert, getPrivateKey and listObjects all read from it, and listObjects refuses to run
     * while it is null.
     */
    private CertListResponse cert_resp = null;
    /**
     * OTP given to openSession; non-null means a session is open, and doSign copies it into
     * identity before each request.
     */
    private String session_otp = null;
    /**
     * Method names read in initializeLib; stays at its previous value (null on first init) when
     * that call throws.
     */
    private String[] auth_methods = null;
    /**
     * Single Auth object shared by every request; openSession and doSign overwrite its OTP, so
     * each request carries the most recent value.
     */
    private Auth identity = null;
    /**
     * Basic-auth credentials passed to both REST and SOAP calls; initializeLib sets it only when
     * both basic-auth arguments are non-empty.
     */
    private URLCredentials cred=null;
    /**
     * Shared, configured once in the static block; each response parse creates its own
     * DocumentBuilder from it.
     */
    private static DocumentBuilderFactory df=DocumentBuilderFactory.newInstance();
    
    // Service responses are parsed without resolving external entities
    static {
        // If any setFeature call throws, the remaining ones in this try are skipped, but the two
        // settings after the catch are still applied.
        try {
            df.setFeature("http://xml.org/sax/features/external-general-entities", false);
            df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ex) {
            logger.error(ex.getMessage(), ex);
        }
        df.setXIncludeAware(false);
        df.setExpandEntityReferences(false);
    }
    
    /**
     * Set in initializeLib from the first URL and read by every dispatching method (signop,
     * certlistop, auth_methods, opensession).
     */
    private boolean useRestService = false;
    /**
     * Created only when useRestService becomes true; the SOAP paths never touch it.
     */
    private SimpleRest simplerest = null;
    
    /**
     * Bounds-checked lookup: with a 5-element array, index 5 gives 5 >= 6 false and so null; an
     * entry present but null also gives null. Callers treat null as "argument not given".
     */
    private String argsResolver(String args[], int index) {
        if (args.length >= index+1) {
            if (args[index]!=null) {
                return args[index];
            }
        }
        return null;
    }
    
    // Escapes text inserted into the SOAP envelopes; null stays "null" as with plain concatenation
    private static String escapeXml(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    /**
     * Builds the token and initializes it with the given credentials and service URL.
     *
     */
    public ARSSSignatureToken(String user, String domain, String password, String delegated_user,  String delegated_domain, String delegated_password, String selected_url, String basic_auth_remote_user, String basic_auth_remote_pwd) throws CapiException {
        
        // The same URL is passed as both args[0] and args[1] with no forced URL, so the random
        // pick in initializeLib always lands on that URL. The OTP slot is null, so the identity
        // starts without one; any CapiException from initializeLib propagates out of the
        // constructor.
        initializeLib(new String[]{selected_url, selected_url, null, user, domain, password, null, delegated_user, delegated_domain, delegated_password, basic_auth_remote_user, basic_auth_remote_pwd});
    }
    
    /**
     * Default constructor; the token is initialized later through initializeLib.
     */
    public ARSSSignatureToken() {
        
    }
    
    /**
     * Initialize the library.
     * The args parameter is used to pass in application-specific parameters:
     * the service URLs, user, domain, password, OTP, delegated credentials
     * and basic authentication credentials.
     * If the library isn't initialized an Exception must be raised when calling
     * methods directly related to the token/library.<p>
     * This method must be called in a synchronized mode.
     *
     * @throw a {@link CapiException} if the input is invalid or if a communication error occurs
     */
    public void initializeLib(String[] args) throws CapiException {
        // Runs before the argument checks, so it happens even when the arguments are then
        // rejected.
        initProviders(this);
        // A new client is made from whatever netConf holds now, so setDefaultNetworkConfig must be
        // called before initializeLib for REST calls to use it.
        net_client=new UrlClient(netConf);
        
        // Precondition: at least five entries, with args[0], args[1], args[3] and args[4]
        // non-null. args[1] may still be empty, which later counts as "no second URL", and entries
        // 2 and 5 to 11 may be missing or null.
        if (args==null || args.length < 5 || args[0]==null || args[1]==null || args[3]==null || args[4]==null) {
            throw new CapiException("Wrong args", 1001 );
        }
        
        try {
            // Cannot be null after the check above, but a blank string is rejected with code 1002.
            arss1_url = argsResolver(args, 0);
            if (arss1_url==null || arss1_url.trim().equals("") ) {
                throw new CapiException("Not valid URL: \""+args[1]+"\"", 1002 );
            }
            // Built only to validate the syntax; a MalformedURLException is turned into code 1002.
            new URL(arss1_url);
            logger.debug("App1 url: "+arss1_url);
            // The mode is chosen from the first URL alone and applies to the second and the forced
            // URL too, until the next initializeLib.
            if (arss1_url.contains("/rest/PellaVelService")) {
                useRestService = true;
                this.simplerest = new SimpleRest(this.net_client, logger);
            } else {
                useRestService = false;
            }
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \""+args[1]+"\"", 1002 );
        }
        try {
            // Validated only when non-blank; a null or blank second URL is accepted.
            arss2_url = argsResolver(args, 1);
            if (arss2_url!=null && !arss2_url.trim().equals("") ) {
                new URL(arss2_url);
                logger.debug("App2 url: "+arss2_url);
            }
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \""+args[2]+"\"", 1002 );
        }
        
        try {
            // Optional forced URL; when present and valid it disables the random choice and the
            // fallback below.
            selected_url = argsResolver(args, 2);
            if (selected_url!=null && !selected_url.trim().equals("") ) {
                new URL(selected_url);
                logger.debug("Forced url: "+selected_url);
            }
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \""+args[2]+"\"", 1002 );
        }
        
        
        // Indexes 5 to 11 may be beyond the array; argsResolver then yields null for them.
        user = argsResolver(args, 3);
        domain = argsResolver(args, 4);
        password = argsResolver(args, 5);
        cns_otp = argsResolver(args, 6);
        delegated_user = argsResolver(args, 7);
        delegated_domain = argsResolver(args, 8);
        delegated_password = argsResolver(args, 9);
        String basic_remoteuser = argsResolver(args, 10);
        String basic_remotepwd = argsResolver(args, 11);
        // Both the user and the password must be non-empty; otherwise cred is not assigned here.
        if (basic_remoteuser != null && !basic_remoteuser.isEmpty() && basic_remotepwd != null && !basic_remotepwd.isEmpty() ) {
            this.cred= new URLCredentials(basic_remoteuser, basic_remotepwd, null, null);
        }
        // The certificate-list request doubles as the credential check: its return code decides
        // the exceptions thrown at the end of this method.
        CertsListRequest req = new CertsListRequest();
        
        // A fresh Auth replaces any identity from an earlier initializeLib, so an OTP set by a
        // previous openSession is not carried over unless args[6] supplies one.
        identity = new Auth();
        identity.setDomain(domain);
        identity.setUser(user);
        if (cns_otp!=null) {
            identity.setOtpPwd(cns_otp);
        }
        
        // A non-null password wins: the delegated values are then not copied into identity even if
        // given. With a null password, a non-null delegated password selects delegation; with both
        // null the call fails with code 1002.
        if (password!=null) {
            identity.setUserPWD(password);
        }else{
            if (delegated_password!=null) {
                identity.setDelegated_user(delegated_user);
                identity.setDelegated_domain(delegated_domain);
                identity.setDelegated_password(delegated_password);
            }else{
                throw new CapiException("Wrong Password", 1002);
            }
        }
        req.setIdentity( identity);
        
        // Without a forced URL one of the two service URLs is picked at random, falling back to the other
        if (selected_url==null || selected_url.trim().equals("")) {
            // nextInt() % 2 is 0 for any even value and 1 or -1 for odd ones, e.g. 7 gives 1 and
            // -7 gives -1, so only even draws try arss1 first. A null or blank second URL also
            // forces arss1 first, which means the else branch always has a non-blank arss2_url.
            if (rand.nextInt() % 2 == 0 || arss2_url==null || arss2_url.trim().equals("")) {
                try {
                    // An IOException is only logged here, leaving cert_resp null so that the other
                    // URL is tried.
                    cert_resp = certlistop(arss1_url, req);
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
                // Both forms of certlistop return an object unless they throw, so null here means
                // the first call failed outright. A service that answered with an error code
                // counts as reachable, is selected, and fails later at the return-code check.
                if (cert_resp==null) {
                    // The fallback runs only when a second URL was given; any failure on it is
                    // reported with the network-error code.
                    if (arss2_url!=null) {
                        try {
                            cert_resp = certlistop(arss2_url, req);
                            if (cert_resp==null) {
                                throw new CapiException("Network Error", -2147483136 );
                            }
                            // selected_url is assigned only after the chosen URL actually
                            // answered.
                            selected_url=arss2_url;
                        } catch (IOException ex) {
                            throw new CapiException("Network Error", -2147483136 );
                        }
                    }
                }else{
                    selected_url=arss1_url;
                }
            }else{
                // Mirror of the branch above with the order of the two URLs swapped.
                try {
                    cert_resp = certlistop(arss2_url, req);
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
                if (cert_resp==null) {
                    try {
                        cert_resp = certlistop(arss1_url, req);
                        if (cert_resp==null) {
                            throw new CapiException("Network Error", -2147483136 );
                        }
                        selected_url=arss1_url;
                    } catch (IOException ex) {
                        throw new CapiException("Network Error", -2147483136 );
                    }
                }else{
                    selected_url=arss2_url;
                }
            }
        }else{
            // A forced URL has no fallback: any failure becomes a network error, and selected_url
            // keeps the forced value.
            try {
                cert_resp = certlistop(selected_url, req);
                if (cert_resp==null) {
                    throw new CapiException("Network Error", -2147483136 );
                }
            } catch (IOException ex) {
                throw new CapiException("Network Error", -2147483136 );
            }
        }
        logger.debug("Selezionato URL :"+selected_url);
        
        try {
            // Queried on the selected URL with the same identity; a failure is only logged, so
            // initialization can still succeed with auth_methods left unset.
            auth_methods = auth_methods(selected_url, identity);
            for (String method: auth_methods) {
                logger.debug("Method enable :"+method);
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        
        // Checked after the auth-methods call, so that call is made even for bad credentials.
        // "0002" maps to 2006 (invalid password) and any other non-"0000" code, including the
        // "0001" default, maps to 10000 (invalid user).
        if (cert_resp!=null && !cert_resp.getReturn_code().equals("0000")) {
            if (cert_resp.getReturn_code().equals("0002")) {
                throw new CapiException("Invalid Password", 2006 );
            }else{
                throw new CapiException("Invalid User", 10000);
            }
        }
    }
    
    /**
     * Initialize the library.
     * Same as {@link #initializeLib(String[])}.
     * This method must be called in a synchronized mode.
     *
     * @param tokenSoftSia ignored
     */
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        // The flag is ignored; behavior is identical to initializeLib(String[]).
        logger.debug("initializeLib() with tokenSoftSia parameter");
        initializeLib(args);
    }
    
    /**
     * Finalize the library.
     * This method must be called in a synchronized mode.
     * If an error occur no exception is raised, only a trace message
     * is written in the log
     */
    public void finalizeLib() {
        // closeSession clears only local fields and sends nothing to the service.
        try {
            closeSession();
        } catch (CapiException e) {
            logger.debug("Error closing session: "+e.getMessage());
        }
    }
    
    /**
     * Get the library informations
     *
     * @return An array of String containing library info:<br>
     * token type <br>
     * library name<br>
     * library description <br>
     * library version <br>
     * library manufacturer <br>
     * slot description <br>
     * slot manufacturer <br>
     * token model <br>
     * token manufacturer
     */
    public String[] getLibInfo() {
        // The array order follows the javadoc list above; library name, slot description and token
        // model are empty strings.
        String token_type = "ARSS Signature";
        String lib_name = "";
        String lib_description = "Ellips ARSS Signature Token";
        String lib_version = "1.0";
        String lib_manufacturer = "Sellatec S.p.A.";
        String slot_description = "";
        String slot_manufacturer = "Sellatec S.p.A.";
        String token_model = "";
        String token_manufacturer = "Sellatec S.p.A.";
        return new String[]{token_type, lib_name, lib_description, lib_version, lib_manufacturer, slot_description, slot_manufacturer, token_model, token_manufacturer};
    }
    
    /**
     * return the library name
     *
     */
    public String getLibName() {
        return null;
    }
    
    /**
     * Tell if the token is inserted or not. Always true for this token.
     *
     * @return true
     */
    public boolean isTokenInserted() throws CapiException {
        return true;
    }
    
    /**
     * Not supported by this token.
     *
     */
    public String getLabel() throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support retrieving key's information",1004 );
    }
    
    /**
     * Get the token serial number
     *
     * @return A String containing the token serial number
     */
    public String getSerialNumber() throws CapiException {
        return SERIAL_NUMBER;
    }
    
    /**
     * Returns how much free space is available on the token. Some libraries
     * don't provide this information so they return -1
     *
     * @return The free space or -1 if not applicable
     */
    public int getFreeSpace() throws CapiException {
        return -1;
    }
    
    
    
    /**
     * Change the PIN. Not supported by this token.
     *
     * @param oldPin The PIN to be changed
     * @param newPin The new PIN
     */
    public void changePIN(String oldPin, String newPin) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support PIN changing",1004 );
    }
    
    
    /**
     * Change the PUK. Not supported by this token.
     *
     * @param oldPuk the PUK to be changed
     * @param newPuk the new PUK
     */
    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support PUK changing",1004 );
    }
    
    
    
    /**
     * Returns the maximum RSA key length the token can handle
     *
     */
    public int getMaxRSAKeyLength() throws CapiException {
        return MAX_RSA_KEY_LENGTH;
    }
    
    
    /**
     * Returns the minimum RSA key length the token can handle
     *
     */
    public int getMinRSAKeyLength() throws CapiException {
        return MIN_RSA_KEY_LENGTH;
    }
    
    /**
     * Unblock the PIN. Not supported by this token.
     *
     * @param PUK The PUK
     * @param newPin The new PIN
     */
    public void unblockPIN(String PUK, String newPin) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support unblocking",1004 );
    }
    
    //Informations about PINs

    /**
     * Get the maximum PIN length
     */
    public int getMaxPINLen() throws CapiException {
        return MAX_PIN_LENGHT;
    }
    
    /**
     * Get the minimum PIN length
     */
    public int getMinPINLen() throws CapiException {
        return MIN_PIN_LENGHT;
    }
    
    /**
     * Open a session using the given PIN as OTP. Without delegation a
     * remote session is also opened on the signature service.
     * <p>This method must be called in a synchronized mode.
     *
     * @param asSO ignored
     * @param pin the PIN (OTP)
     */
    public void openSession(boolean asSO, String pin) throws CapiException {
        
        // An open session is closed first, so if the new attempt fails no earlier OTP or session
        // id remains.
        if (isSessionOpen()) {
            closeSession();
        }
        
        try {
            // The request wraps the shared identity object, so setting the OTP on identity below
            // also changes what this request sends.
            TempPwdRequest req = new TempPwdRequest();
            req.setIdentity( identity);
            
            // identity keeps this PIN even when the method throws below; only session_otp is
            // cleared on error.
            identity.setOtpPwd(pin);
            
            // Assigned before the remote call so isSessionOpen is already true; each failure path
            // below sets it back to null.
            session_otp=pin;
            
            // Only identities without a delegated user open a remote session; with delegation the
            // session rests on the OTP alone and open_session stays null, so no session_id is sent
            // when signing.
            if (identity.getDelegated_user()==null || identity.getDelegated_user().equals("") ){
                
                // SOAP yields the text of the first return element and REST the response body as a
                // string; null means the SOAP answer had no return element or could not be parsed.
                open_session = opensession(selected_url, req);
                if (open_session == null) {
                    session_otp = null;
                    throw new CapiException("Network Error", -2147483136);
                } else if (open_session.startsWith("KO-0004") || open_session.startsWith("KO-0003")) {
                    open_session = null;
                }else if (open_session.startsWith("KO-")) {
                    String error = open_session;
                    open_session = null;
                    session_otp = null;
                    throw new CapiException("Error" + error, -2147483136);
                }
            }
            
        } catch (IOException ex) {
            // Transport failures also drop the OTP, so isSessionOpen answers false afterwards.
            logger.error(ex.getMessage(), ex);
            session_otp = null;
            throw new CapiException("Network Error", -2147483136);
        }
    }
    
    /**
     * Open a session on a given slot. Not supported by this token.
     *
     * @param asSO ignored
     * @param pin the PIN
     * @param slot the slot to be used
     */
    public void openSession(boolean asSO, String pin, int slot) throws CapiException {
        //not supported operation 
        throw new CapiException("openSession not supported with slot information",1004 );
    }
    
    /**
     * Open a session authenticating through the path supported by the
     * token (eg. fingerprint). Not supported by this token.
     */
    public void openSessionAuthPath(boolean asSO) throws CapiException {
        //not supported operation 
        throw new CapiException("authentication path not supported",1004 );
    }
    
    /**
     * Sets a local flag only; no service call is made and no OTP is stored.
     */
    public void openPublicSession() throws CapiException {
        public_session_open = true;
        return;
    }
    
    /**
     * Closes the session on the currently opened token
     * <p>This method must be called in a synchronized mode.
     */
    public void closeSession() throws CapiException {
        // Only local state is reset; no request is sent, and nothing here throws despite the
        // declared exception.
        logger.debug("Closing session");
        session_otp = null;
        open_session = null;
        public_session_open = false;
    }
    
    
    /**
     * Check if the session with the token is opened or not
     *
     * @return TRUE if the session is open, FALSE otherwise
     */
    public boolean isSessionOpen() throws CapiException {
        // An OTP from openSession or the public-session flag is enough; an open_session id is not
        // required.
        return session_otp != null ||  public_session_open;
    }
    
    
    /**
     * Get the data written into a data container. Not supported by this token.
     */
    public byte[] getData(String alias) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support exporting certificates",1004 );
    }
    
    /**
     * Adds a data file to the token. Not supported by this token.
     */
    public void setData(String alias, byte[] data, int mode) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support storing genric data",1004 );
    }
    
    
    
    /**
     * Get a base64 encoded DER certificate from the token. The alias
     * string is the certificate id returned by the service
     *
     * @return a String (containing a certificate in base64 format) if
     * certificate is found, or null otherwise
     */
    public String getCert(String alias) throws CapiException {
        // Exact match on the certificate id from the service list; the stored DER bytes are
        // returned Base64-encoded. Returns null before a successful initializeLib or when no id
        // matches.
        if (cert_resp!=null) {
            for (Certificato cert:cert_resp.getCertlist()) {
                if (cert.getId().equals(alias)) {
                    return new String(Base64.encode( cert.getContent() ));
                }
            }
        }
        return null;
    }
    
    /**
     * Install a base64 encoded DER certificate into the token. Not supported by this token.
     *
     */
    public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support setting certificates into the token",1004 );
    }
    
    
    /**
     * Find out if import from clear key/certificate is supported by the token
     *
     * @return TRUE if import is supported, FALSE otherwise
     */
    public boolean canImport() {
        return false;
    }
    
    
    /**
     * Find out if exporting clear keys from the token is supported
     *
     */
    public boolean canExport(String alias) {
        return false;
    }
    
    /**
     * Find out if PIN unblocking is supported by the token
     *
     * @return 1 if unblocking is supported, -1 if it is supported but SO
     * authentication is needed and 0 if it isn't supported
     */
    public int canUnblock() {
        return 0;
    }
    
    
    /**
     * Generates a keypair on the device. Not supported by this token.
     */
    public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support generating key pair",1004 );
    }
    
    /**
     * Imports credentials into the token. Not supported by this token.
     *
     */
    public String impCred(String alias, java.security.PrivateKey sk, int type, int mode) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support importing credentials",1004 );
    }
    
    
    
    /**
     * Exports a private key from the token. Not supported by this token.
     */
    public PrivateKey expCred(String alias) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support exporting a PrivateKey",1004 );
    }
    
    /**
     * Retrives the RSA public key with the given alias. Not supported by this token.
     */
    public java.security.PublicKey getPublicKey(String alias) throws CapiException {
        
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support retrieving public keys",1004 );
        
    }
    
    
    // Returns a key handle carrying the certificate's modulus; signing goes back through this token
    public java.security.PrivateKey getPrivateKey(String alias) throws CapiException {
        // Same lookup as getCert; the DER bytes are Base64-encoded by getCert and decoded again to
        // build a Certificate. Only the modulus is filled in, and the cast assumes the certificate
        // holds an RSA key.
        if (cert_resp!=null) {
            for (Certificato cert:cert_resp.getCertlist()) {
                if (cert.getId().equals(alias)) {
                    Sellatec_PrivateKey ret= new Sellatec_PrivateKey(alias);
                    Certificate certf=new Certificate(Base64.decode(getCert(alias)));
                    ret.setModulus( ((RSAPublicKey) certf.getInternalCert().getPublicKey() ).getModulus() );
                    ret.setCryptoDev(this);
                    return ret;
                }
            }
        }
        return null;
    }
    
    
    
    
    /**
     * Installs a x509 user certificate into the token. Not supported by this token.
     *
     */
    public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean ckapriv) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support installing certificates",1004 );
    }
    
    /**
     * Get the key usage of the private key associated with the certificate. Not supported by this token.
     */
    public int getKeyUsage(String alias, boolean testCert) throws CapiException  {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support retrieving key's information",1004 );
    }
    
    /**
     * Returns the length (in bits) of the modulus. Not supported by this token.
     *
     */
    public int getKeyLength(String alias) throws CapiException {
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support retrieving key's information",1004 );
    }
    
    /**
     * Signs the digest contained in a DER encoded DigestInfo through the remote signature service.
     *
     * @param digest the DER encoded DigestInfo we want to sign
     * @param alias the certificate id
     * @param mode ignored
     * @return the signature
     * @throws CapiException if the service didn't sign
     */
    public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException {
        // Signing round trip: parse the DigestInfo, send its bare digest with the current OTP and
        // session id to selected_url, then map the service return code to a result or an
        // exception.
        try {
            logger.debug("mode:"+mode);
            logger.debug("DigestInfo:"+new String( Base64.encode(digest) ));
            logger.debug("alias:"+alias);
            
            
            // The input must be a DER-encoded DigestInfo; other bytes make the parsing throw an
            // unchecked exception, which the IOException catch below does not handle.
            ASN1Sequence seq = ASN1Sequence.getInstance( digest );
            DigestInfo dinfo = new DigestInfo( seq );
            logger.debug("digest:"+new String( Base64.encode(dinfo.getDigest()) ));
            
            
            
            // Only the digest octets are sent and the algorithm identifier is dropped; both
            // request forms declare the hash type as SHA-256, so the DigestInfo is expected to
            // carry a SHA-256 digest.
            SignRequest req = new SignRequest();
            req.setIdentity( identity);
            // After closeSession session_otp is null, so the SOAP request then omits otpPwd and
            // the REST body carries a null OTP.
            identity.setOtpPwd(session_otp);
            
            req.setCertID(alias);
            req.setDataToSign( dinfo.getDigest() );
            // signop always returns an object; failures that are not IOExceptions show up as the
            // default "0001" code.
            SignResponse resp = signop(selected_url, req);
            
            logger.debug("return_code"+resp.getReturn_code());
            
            // "0000" returns the signature bytes and "0004" becomes code 2006 with an empty
            // message; any other code, including the "0001" default, falls through to the 1003
            // exception at the end.
            if (resp.getReturn_code().equals("0000")) {
                
                return resp.getSignData();
                
            }else if (resp.getReturn_code().equals("0004")) {
                throw new CapiException("",2006);
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new CapiException("Network Error", -2147483136);
        }
        throw new CapiException("Internal Errore", 1003);
    }
    
    
    
    /**
     * Decrypt with PKCS padding. Not supported by this token.
     *
     * @param digest the <u>encrypted</u> data
     * @param alias the key tag
     * @param mode ignored
     */
    public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException {
        
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support the Decrypt functionality",
                1004 );
    }
    
    /**
     * Returns an array of Strings containing the ids of the certificates satisfying
     * the search parameters. The expr parameter, if not null, represents a substring
     * searched in the id. The filter parameter is matched against the object type.
     *
     * @param expr the substring used for searching ( it can be null)
     * @param filter the type filter
     * @return An array of Strings with the ids of the found objects
     */
    public String[] listObjects(String expr, byte filter) throws CapiException {
        // Without the certificate list from initializeLib there is nothing to list, hence code
        // 10013.
        if (cert_resp == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            // Sized for the full list and compacted to the match count afterwards.
            String labels[] = new String[cert_resp.getCertlist().length ];
            int i = 0;
            if (cert_resp.getCertlist().length == 0) {
                return labels;
            }
            for (Certificato cert:cert_resp.getCertlist()) {
                String cert_name = cert.getId();
                // getObjectType returns 2 for everything, so a filter with bit 2 set (for example
                // 2 or 3) accepts every id and a filter such as 1 accepts none. A non-null expr
                // further keeps only ids containing it as a substring.
                if ((getObjectType(cert_name) & filter) != 0 && (expr == null || cert_name.indexOf(expr) >= 0)){
                    labels[i] = cert_name;
                    i++;
                }
            }
            // Copies the first i matches into an exactly sized array; no match gives an empty
            // array rather than null.
            if(i==0) return new String[0];
            String ret[] = new String[i];
            for(int j=0; j<i; j++) ret[j] = labels[j];
            return ret;
            
        }catch (Exception e) {
            logger.debug(null, e);
            throw new CapiException("Internal error", 10040);
        }
    }
    
    /**
     * Deletes an object located on the device. Not supported by this token.
     *
     */
    public void deleteObject(String alias) throws CapiException {
        
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support storing objects",1004 );
    }
    
    /**
     * Get the type of the object identified by the alias. Every object is a certificate.
     *
     * @param alias the label of the object we want to know the type
     * @return the type of the object
     */
    public byte getObjectType(String alias) throws CapiException {
        // Every object is reported as a certificate (type 2), which listObjects filters on and
        // exist relies on.
        return 2;
    }
    
    /**
     * Returns the ID of the object, which is the alias itself
     *
     * @param alias the label of the desired object
     * @return the ID of the object identified by alias
     */
    public String getObjectID(String alias) throws CapiException {
        return alias;
    }
    
    /**
     * Gets the size of an object stored in the token. Not supported by this token.
     *
     * @param alias the label of the desired object
     */
    public int getObjectSize(String alias) throws CapiException {
        
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support storing objects",1004 );
    }
    
    /**
     * Renames a data container. Not supported by this token.
     *
     * @param oldAlias the data container we want to be renamed
     * @param newAlias the new label
     * @param mode reset read/write locks
     */
    public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException {
        
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support storing objects",1004 );
    }
    
    // No-op for this token
    public void setCert(String alias, Certificate cert, int mode, byte[] id2, boolean ckapriv) throws CapiException {
        
    }
    // No-op for this token
    public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {
        
    }
    
    /**
     * Uses filter 2, which every id passes, so this is an exact-id search over the certificate
     * list; before initializeLib it throws code 10013 from listObjects.
     */
    public boolean exist(String alias) throws CapiException {
        String[] objects = listObjects(null, (byte) 2);
        for (String label : objects)
            if (alias.equals(label))
                return true;
        return false;
    }
    
    /**
     * Joins the user and domain arguments, e.g. args[3] "user1" and args[4] "dom1" give
     * "user1@dom1"; a missing entry appears as "null".
     */
    public String generateID(String[] args) {
        return argsResolver(args, 3)+"@"+argsResolver(args, 4);
    }
    
    /**
     * Null if the auth-methods call threw during the first initializeLib.
     */
    public String[] getAuth_methods() {
        return auth_methods;
    }
    
    public byte[] verifiedSignarute(byte[] digest, String alias) throws CapiException {
                
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality",
                1004 );
    }
    
    /**
     * Affects every instance: SOAP calls read it on each request, but REST calls pick it up only
     * at the next initializeLib.
     */
    public static void setDefaultNetworkConfig(NetworkConfig conf) {
        netConf=conf;
    }
    
    
    public String getSelected_url() {
        return selected_url;
    }
    
    /**
     * Every service operation dispatches on useRestService the same way: signop, certlistop,
     * auth_methods and opensession.
     */
    private SignResponse signop(String arss_url, SignRequest req) throws IOException {
        if (useRestService) {
            return signopRest(arss_url, req);
        } else {
            return signopSoap(arss_url, req);
        }
    }

    /**
     * Starts from return code "0001"; a RestException is logged but not rethrown, so a failed call
     * or a null response leaves "0001", which doSign turns into code 1003.
     */
    private SignResponse signopRest(String arss_url, SignRequest req) throws IOException {
        SignResponse objReturn;

        objReturn = new SignResponse();
        objReturn.setReturn_code("0001");

        SignHashRequest request = new SignHashRequest();
        SignHashInnerRequest innerRequest = new SignHashInnerRequest();
        innerRequest.setHashtype(SignHashRequest.TYPE_SHA256);
        innerRequest.setCertID(req.getCertID());
        innerRequest.setHash(new String( Base64.encode( req.getDataToSign() ) ));
        innerRequest.setRequirecert(false);

        // The session id is sent only when openSession obtained one.
        if (open_session != null) {
            innerRequest.setSession_id(open_session);
        }

        // The shared identity is converted field by field; see toARSSAuth for how domain and
        // typeOtpAuth are merged.
        it.sellatec.ellips.capi.rs.util.Auth auth = this.toARSSAuth(req.getIdentity());
        innerRequest.setIdentity(auth);
        request.setRequest(innerRequest);

        // Joins the endpoint name with exactly one slash: a base ending in "svc" becomes
        // "svc/signhash", and "svc/" becomes "svc/signhash" as well. The other REST methods build
        // their URLs the same way.
        String url = arss_url;
        if (url.endsWith("/")) {
            url = url + "signhash";
        } else {
            url = url + "/signhash";
        }

        try {
            SignHashReturn response = this.simplerest.post(url)
               .body(request, "application/json")
               .auth(this.cred)
               .asObject(SignHashReturn.class);

            // The service return code is copied as is; the Base64 signature is decoded, and a
            // missing one stays null.
            if (response != null) {
                objReturn.setReturn_code(response.getReturn_code());
                objReturn.setStatus(response.getStatus());
                objReturn.setSignData(response.getSignature() != null ? Base64.decode(response.getSignature()) : null);
                objReturn.setCert_id(response.getCertID());
                objReturn.setDescription(response.getDescription());
            }

        }catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
        }

        return objReturn;
    }

    /**
     * Unlike the REST form, success is judged by whether a signature element is present, not by a
     * return code in the response.
     */
    private SignResponse signopSoap(String arss_url, SignRequest req) throws IOException {
        SignResponse objReturn;
        
        objReturn = new SignResponse();
        objReturn.setReturn_code("0001");
        
        //Firma:
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"+
                "   <soapenv:Header/>\n"+
                "   <soapenv:Body>\n"+
                "      <arub:signhash>\n"+
                "         <SignHashRequest>\n"+
                "            <certID>"+escapeXml(req.getCertID())+"</certID>\n"+
                "            <hash>"+new String( Base64.encode( req.getDataToSign() ) )+"</hash>\n"+
                "            <hashtype>SHA256</hashtype>\n"+
                "           <identity>\n";
        // The otpPwd element is emitted only when an OTP is set; the same optional-field pattern
        // is repeated in every SOAP envelope of this class.
        if (req.getIdentity().getOtpPwd()!=null) {
            xml += "             \t<otpPwd>"+escapeXml(req.getIdentity().getOtpPwd())+"</otpPwd>\n";
        }
        // typeHSM is always sent with the same fixed value.
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        // The two conditions exclude each other, so at most one typeOtpAuth element is written,
        // and a non-null domain takes its place. For example, domain "d1" with typeOtpAuth "t1"
        // sends "d1".
        if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain()==null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(req.getIdentity().getTypeOtpAuth())+"</typeOtpAuth>\n";
        }
        if (req.getIdentity().getDomain() != null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(req.getIdentity().getDomain())+"</typeOtpAuth>\n";
        }
        // user is always emitted; a null user is written as the text "null" by escapeXml.
        xml += "          \t<user>"+escapeXml(req.getIdentity().getUser())+"</user>\n" ;
        
        if (req.getIdentity().getUserPWD()!=null) {
            xml=xml+"          \t<userPWD>"+escapeXml(req.getIdentity().getUserPWD())+"</userPWD>\n";
        }
        
        // Each delegated field is optional and emitted only when set, in the order domain,
        // password, user.
        if (req.getIdentity().getDelegated_domain()!=null) {
            xml += "          \t<delegated_domain>"+escapeXml(req.getIdentity().getDelegated_domain())+"</delegated_domain>\n";
        }
        if (req.getIdentity().getDelegated_password()!=null) {
            xml=xml+"          \t<delegated_password>"+escapeXml(req.getIdentity().getDelegated_password())+"</delegated_password>\n";
        }
        if (req.getIdentity().getDelegated_user()!=null) {
            xml=xml+"          \t<delegated_user>"+escapeXml(req.getIdentity().getDelegated_user())+"</delegated_user>\n";
        }
        
        xml=xml+                "         </identity>\n"+
                "            <requirecert>false</requirecert>\n";
                if (open_session != null) {
                    xml=xml+"            <session_id>"+escapeXml(open_session)+"</session_id>\n";
                }
        xml=xml+"         </SignHashRequest>\n" +
                "      </arub:signhash>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
    
        // The SOAPAction header value is an empty quoted string, and the trust store is chosen
        // from typeOtpAuth, not from the domain written into the envelope. An IOException from
        // sending propagates and doSign reports it as a network error.
        String xml_ret = SOAPConnection.sendXMLUrl2(arss_url, xml, netConf, "\"\"", cred, ArubaTrustStore.getTSRS(req.getIdentity().getTypeOtpAuth()), false);
        
        
        try {
            
            // Parse failures are logged and swallowed, leaving the "0001" default.
            DocumentBuilder db = df.newDocumentBuilder();
            // getBytes uses the platform default charset to turn the response back into bytes for
            // the parser.
            Document doc = db.parse(new  ByteArrayInputStream( xml_ret.getBytes()));
            NodeList nl=doc.getElementsByTagName("return");
            if (nl.getLength()>0) {
                
                NodeList nl2=doc.getElementsByTagName("return");
                if (nl2.getLength()>0) {

                // Only the first return element is read; signature and ide are searched among all
                // of its descendants, and only the first of each is used.
                Element objElStat=(Element) nl2.item(0);
                NodeList nl_signature=objElStat.getElementsByTagName("signature");
                NodeList nl_id=objElStat.getElementsByTagName("ide");
                String signature=null;
                String id=null;
                if (nl_signature.getLength()>0) {
                    signature=((Element) nl_signature.item(0)).getTextContent();
                }
                if (nl_id.getLength()>0) {
                    id=((Element) nl_id.item(0)).getTextContent();
                }
                
                // A signature element marks success with "0000"; without one the code stays
                // "0001".
                if (signature!=null) {
                    objReturn.setReturn_code("0000");
                    objReturn.setSignData(Base64.decode(signature) );
                    objReturn.setCert_id(id);
                }
                }
            }
        }catch (Exception ex) {
            logger.error(null,ex);
        }
        return objReturn;
    }

    private CertListResponse certlistop(String arss_url, CertsListRequest req) throws IOException {
        if (useRestService) {
            return certlistopRest(arss_url, req);
        } else {
            return certlistopSoap(arss_url, req);
        }
    }

    /**
     * A RestException becomes an IOException, which lets initializeLib try the other URL; a null
     * response instead yields a "0001" object that counts as an answer.
     */
    private CertListResponse certlistopRest(String arss_url, CertsListRequest req) throws IOException {
        CertListResponse objReturn;

        objReturn = new CertListResponse();
        objReturn.setReturn_code("0001");

        final BodyRequestListCert request = new BodyRequestListCert();
        request.setIdentity(this.toARSSAuth(req.getIdentity()));

        String url = arss_url;
        if (url.endsWith("/")) {
            url = url + "listCert";
        } else {
            url = url + "/listCert";
        }
        
        try {
            UserCertList response = this.simplerest.post(url)
               .body(request, "application/json")
               .auth(this.cred)
               .asObject(UserCertList.class);

            if (response != null) {
                byte[] value = null;
                String id = null;

                // Only the first certificate is kept, from app1 if present and otherwise from
                // app2; without one, the code stays "0001" and the certlist stays unset, which
                // initializeLib reports as code 10000.
                List<Cert> app1 = response.getApp1();
                List<Cert> app2 = response.getApp2();

                if (app1 != null && app1.size() > 0 && app1.get(0) != null) {
                    value = Base64.decode(app1.get(0).getValue());
                    id = app1.get(0).getId();
                } else if (app2 != null && app2.size() > 0 && app2.get(0) != null) {
                    value = Base64.decode(app2.get(0).getValue());
                    id = app2.get(0).getId();
                }

                if (value != null) {
                    objReturn.setReturn_code("0000");
                    Certificato[] cert = new Certificato[1];
                    cert[0] = new Certificato();
                    cert[0].setId(id);
                    cert[0].setContent(value);
                    objReturn.setCertlist(cert);
                }
            }
        }catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }

        return objReturn;
    }

    /**
     * Same result shape as the REST form: at most one certificate, from app1 before app2.
     */
    private CertListResponse certlistopSoap(String arss_url, CertsListRequest req) throws IOException {
        CertListResponse objReturn;
        
        objReturn = new CertListResponse();
        objReturn.setReturn_code("0001");
        
        String xml="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <arub:listCert>\n" +
                "         <Identity>\n";
        if (req.getIdentity().getOtpPwd()!=null) {
            xml+="             \t<otpPwd>"+escapeXml(req.getIdentity().getOtpPwd())+"</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain()==null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(req.getIdentity().getTypeOtpAuth())+"</typeOtpAuth>\n";
        }
        if (req.getIdentity().getDomain() != null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(req.getIdentity().getDomain())+"</typeOtpAuth>\n";
        }
        xml += "          \t<user>"+escapeXml(req.getIdentity().getUser())+"</user>\n" ;
        
        if (req.getIdentity().getUserPWD()!=null) {
            xml += "          \t<userPWD>"+escapeXml(req.getIdentity().getUserPWD())+"</userPWD>\n";
        }
        
        if (req.getIdentity().getDelegated_domain()!=null) {
            xml += "          \t<delegated_domain>"+
                    escapeXml(req.getIdentity().getDelegated_domain())+"</delegated_domain>\n";
        }
        if (req.getIdentity().getDelegated_password()!=null) {
            xml += "          \t<delegated_password>"+
                    escapeXml(req.getIdentity().getDelegated_password())+"</delegated_password>\n";
        }
        if (req.getIdentity().getDelegated_user()!=null) {
            xml += "          \t<delegated_user>"+
                    escapeXml(req.getIdentity().getDelegated_user())+"</delegated_user>\n";
        }
        
        xml+=        "         </Identity>\n" +
                "      </arub:listCert>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        String xml_ret = SOAPConnection.sendXMLUrl2(arss_url, xml, netConf, "\"\"", cred, ArubaTrustStore.getTSRS(req.getIdentity().getTypeOtpAuth()), false);
        
        try {
            
            DocumentBuilder db = df.newDocumentBuilder();
            Document doc = db.parse(new  ByteArrayInputStream( xml_ret.getBytes()));
            // Only the first return element is examined.
            NodeList nl=doc.getElementsByTagName("return");
            if (nl.getLength()>0) {
                
                NodeList nl2=doc.getElementsByTagName("return");
                if (nl2.getLength()>0) {
                    
                    Element objElStat=(Element) nl2.item(0);
                    NodeList nl_app1=objElStat.getElementsByTagName("app1");
                    
                    String value=null;
                    String id=null;
                    if (nl_app1.getLength()>0) {
                        
                        // Takes the first value and id descendants; if either is missing, item(0)
                        // is null, and the resulting NullPointerException is rethrown below as an
                        // IOException, which initializeLib treats like an unreachable URL.
                        value=((Element) nl_app1.item(0)).getElementsByTagName("value").item(0).getTextContent();
                        id=((Element) nl_app1.item(0)).getElementsByTagName("id").item(0).getTextContent();
                        
                    }else{
                        NodeList nl_app2=objElStat.getElementsByTagName("app2");
                        if (nl_app2.getLength()>0) {
                            
                            value=((Element) nl_app2.item(0)).getElementsByTagName("value").item(0).getTextContent();
                            id=((Element) nl_app2.item(0)).getElementsByTagName("id").item(0).getTextContent();
                            
                        }
                    }
                    
                    // No app1 or app2 element leaves code "0001" and no certificate list.
                    if (value!=null) {
                        objReturn.setReturn_code("0000");
                        Certificato[] cert=new Certificato[1];
                        cert[0]=new Certificato();
                        cert[0].setId(id);
                        cert[0].setContent(Base64.decode(value));
                        objReturn.setCertlist(cert);
                    }
                }
            }
        }catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }
        
        return objReturn;
    }

    /**
     * REST form of the credential request; success is read from the status field rather than
     * return_code. A null response or any status other than "0000" throws IOException. It posts to
     * selected_url, so it needs a completed initializeLib.
     */
    public void send_credentialRest(String type) throws IOException {
        final BodyRequestSendCredential request = new BodyRequestSendCredential();
        request.setIdentity(this.toARSSAuth(this.identity));
        // The type string must match a CredentialsType constant name.
        request.setType(CredentialsType.valueOf(type));

        String url = selected_url;
        if (url.endsWith("/")) {
            url = url + "sendCredential";
        } else {
            url = url + "/sendCredential";
        }

        try {
            ArssReturn response = this.simplerest.post(url)
               .body(request, "application/json")
               .auth(this.cred)
               .asObject(ArssReturn.class);

            if (response == null || response.getStatus() == null || !response.getStatus().equals("0000")) {
                throw new IOException("Internal Error");
            }
        }catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }
    }

    /**
     * SOAP form of the credential request; it does not dispatch on useRestService, so the caller
     * picks the form. It is sent to selected_url with the shared identity.
     */
    public void send_credential(String type) throws IOException{
        
        String xml="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <arub:sendCredential>\n" +
                "         <Identity>              \n";
                if (identity.getOtpPwd()!=null) {
                    xml+="             \t<otpPwd>"+escapeXml(identity.getOtpPwd())+"</otpPwd>\n";
                }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        if (identity.getTypeOtpAuth() != null && identity.getDomain()==null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(identity.getTypeOtpAuth())+"</typeOtpAuth>\n";
        }
        if (identity.getDomain() != null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(identity.getDomain())+"</typeOtpAuth>\n";
        }
        xml += "          \t<user>"+escapeXml(identity.getUser())+"</user>\n" ;
        
        if (identity.getUserPWD()!=null) {
            xml += "          \t<userPWD>"+escapeXml(identity.getUserPWD())+"</userPWD>\n";
        }
        
        if (identity.getDelegated_domain()!=null) {
            xml += "          \t<delegated_domain>"+escapeXml(identity.getDelegated_domain())+"</delegated_domain>\n";
        }
        if (identity.getDelegated_password()!=null) {
            xml += "          \t<delegated_password>"+escapeXml(identity.getDelegated_password())+"</delegated_password>\n";
        }
        if (identity.getDelegated_user()!=null) {
            xml += "          \t<delegated_user>"+escapeXml(identity.getDelegated_user())+"</delegated_user>\n";
        }
        
        // The credential type is escaped like the identity fields.
        xml+=        "         </Identity>\n" +
                "         <type>"+escapeXml(type)+"</type>\n"+
                "      </arub:sendCredential>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        String xml_ret = SOAPConnection.sendXMLUrl2(selected_url, xml, netConf, "\"\"", cred, ArubaTrustStore.getTSRS(identity.getTypeOtpAuth()), false);
        try {

            DocumentBuilder db = df.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));
            // A return_code other than "0000" throws a CapiException inside the try, which the
            // catch wraps into an IOException; a response without any return_code element counts
            // as success.
            NodeList nl = doc.getElementsByTagName("return_code");
            if (nl.getLength() > 0) {

                String return_code = nl.item(0).getTextContent();

                if (!return_code.equals("0000")) {
                    throw new CapiException("Internal Errore", 1003);
                }
            }
        } catch (Exception ex) {
            logger.error(null,ex);
            throw new IOException(ex);
        }
    }
            
    private String[] auth_methods(String arss_url, Auth identity) throws IOException {
        if (useRestService) {
            return auth_methodsRest(arss_url, identity);
        } else {
            return auth_methodsSoap(arss_url, identity);
        }
    }
    
    /**
     * A return code other than "0000", a null response or a RestException all become IOExceptions;
     * null entries in the method list are skipped.
     */
    private String[] auth_methodsRest(String arss_url, Auth identity) throws IOException {
        List<String> arrReturn = new ArrayList<String>();

        final BodyRequestAuthMethod request = new BodyRequestAuthMethod();
        request.setIdentity(this.toARSSAuth(identity));
        String url = arss_url;
        if (url.endsWith("/")) {
            url = url + "authMethods";
        } else {
            url = url + "/authMethods";
        }

        try {
            AuthMethodsReturn response = this.simplerest.post(url)
               .body(request, "application/json")
               .auth(this.cred)
               .asObject(AuthMethodsReturn.class);

            if (response == null || response.getReturn_code() == null || !response.getReturn_code().equals("0000")) {
                throw new IOException("Internal Error");
            }

            if (response.getMethods() != null) {
                for (String method: response.getMethods()) {
                    if (method != null) {
                        arrReturn.add(method);
                    }
                }
            }

        }catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }

        return arrReturn.toArray(new String[arrReturn.size()]);
    }

    /**
     * Errors are only logged and whatever was collected is returned: a non-"0000" code throws
     * before anything is added, so it yields an empty array, as does a response without
     * return_code. An IOException from sending still propagates.
     */
    private String[] auth_methodsSoap(String arss_url, Auth identity) throws IOException {
        List<String> arrReturn = new ArrayList<String>();
        
        String xml="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <arub:auth_methods>\n" +
                "             <identity>\n";
        if (identity.getOtpPwd()!=null) {
            xml+="             \t<otpPwd>"+escapeXml(identity.getOtpPwd())+"</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        if (identity.getTypeOtpAuth() != null && identity.getDomain()==null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(identity.getTypeOtpAuth())+"</typeOtpAuth>\n";
        }
        if (identity.getDomain() != null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(identity.getDomain())+"</typeOtpAuth>\n";
        }
        xml += "          \t<user>"+escapeXml(identity.getUser())+"</user>\n" ;
        
        if (identity.getUserPWD()!=null) {
            xml += "          \t<userPWD>"+escapeXml(identity.getUserPWD())+"</userPWD>\n";
        }
        
        if (identity.getDelegated_domain()!=null) {
            xml += "          \t<delegated_domain>"+escapeXml(identity.getDelegated_domain())+"</delegated_domain>\n";
        }
        if (identity.getDelegated_password()!=null) {
            xml += "          \t<delegated_password>"+escapeXml(identity.getDelegated_password())+"</delegated_password>\n";
        }
        if (identity.getDelegated_user()!=null) {
            xml += "          \t<delegated_user>"+escapeXml(identity.getDelegated_user())+"</delegated_user>\n";
        }
        
        
        xml+=        "         </identity>\n" +
                "    </arub:auth_methods>\n"+
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        
        String xml_ret = SOAPConnection.sendXMLUrl2(arss_url, xml, netConf, "\"\"", cred, ArubaTrustStore.getTSRS(identity.getTypeOtpAuth()), false);
        try {
            
            DocumentBuilder db = df.newDocumentBuilder();
            Document doc = db.parse(new  ByteArrayInputStream( xml_ret.getBytes()));
            NodeList nl=doc.getElementsByTagName("return_code");
            if (nl.getLength()>0) {
                
                String return_code=nl.item(0).getTextContent();
                
                if (!return_code.equals("0000")) {
                    throw new CapiException("Internal Errore",1003  );
                }
                
                
                
                // The text of every methods element in the response is collected, in document
                // order.
                NodeList nl2=doc.getElementsByTagName("methods");
                for (int i=0; i<nl2.getLength(); i++) {
                    arrReturn.add(nl2.item(i).getTextContent());
                }
            }
        }catch (Exception ex) {
            logger.error(null,ex);
        }
        return arrReturn.toArray(new String[arrReturn.size()]);
    }
    
    private String opensession(String arss_url, TempPwdRequest req) throws IOException {
        if (useRestService) {
            return opensessionRest(arss_url, req);
        } else {
            return opensessionSoap(arss_url, req);
        }
    }

    /**
     * Posts to selected_url rather than the arss_url parameter; openSession passes the same value.
     * The body is returned as a plain string, which may begin with "KO-" and is interpreted by
     * openSession.
     */
    private String opensessionRest(String arss_url, TempPwdRequest req) throws IOException {
        final BodyRequestOpenSession request = new BodyRequestOpenSession();
        request.setIdentity(this.toARSSAuth(req.getIdentity()));

        String url = selected_url;
        if (url.endsWith("/")) {
            url = url + "opensession";
        } else {
            url = url + "/opensession";
        }

        String ret = null;
        try {
            ret = this.simplerest.post(url)
                .body(request, "application/json")
                .auth(this.cred)
                .asObject(String.class);

        }catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }

        return ret;
    }

    /**
     * Returns the text of the first return element, including the text of all its descendants;
     * null when there is no such element or the response cannot be parsed. An IOException from
     * sending propagates to openSession.
     */
    private String opensessionSoap(String arss_url, TempPwdRequest req) throws IOException {
        
        String xml="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <arub:opensession>\n" +
                "         <Identity>\n";
                if (req.getIdentity().getOtpPwd()!=null) {
                    xml+="             \t<otpPwd>"+escapeXml(req.getIdentity().getOtpPwd())+"</otpPwd>\n";
                }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain()==null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(req.getIdentity().getTypeOtpAuth())+"</typeOtpAuth>\n";
        }
        if (req.getIdentity().getDomain() != null) {
            xml += "          \t<typeOtpAuth>"+escapeXml(req.getIdentity().getDomain())+"</typeOtpAuth>\n";
        }
        
        xml += "          \t<user>"+escapeXml(req.getIdentity().getUser())+"</user>\n" ;
        
        if (req.getIdentity().getUserPWD()!=null) {
            xml += "          \t<userPWD>"+escapeXml(req.getIdentity().getUserPWD())+"</userPWD>\n";
        }
        
        if (req.getIdentity().getDelegated_domain()!=null) {
            xml += "          \t<delegated_domain>"+escapeXml(req.getIdentity().getDelegated_domain())+"</delegated_domain>\n";
        }
        if (req.getIdentity().getDelegated_password()!=null) {
            xml += "          \t<delegated_password>"+escapeXml(req.getIdentity().getDelegated_password())+"</delegated_password>\n";
        }
        if (req.getIdentity().getDelegated_user()!=null) {
            xml += "          \t<delegated_user>"+escapeXml(req.getIdentity().getDelegated_user())+"</delegated_user>\n";
        }
        
        
        xml+=        "         </Identity>\n" +
                "      </arub:opensession>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        String xml_ret = SOAPConnection.sendXMLUrl2(arss_url, xml, netConf, "\"\"", cred, ArubaTrustStore.getTSRS(req.getIdentity().getTypeOtpAuth()), false);
        try {
            
            DocumentBuilder db = df.newDocumentBuilder();
            Document doc = db.parse(new  ByteArrayInputStream( xml_ret.getBytes()));
            NodeList nl=doc.getElementsByTagName("return");
            if (nl.getLength()>0) {
                
                NodeList nl2=doc.getElementsByTagName("return");
                Element objElStat=(Element) nl2.item(0);
                return objElStat.getTextContent();
                
            }else{
                return null;
            }
        } catch (Exception ex) {
            logger.error(null,ex);
            return null;
        }
        
        
    }
    
    public byte[] xmlVerifiedSignarute(byte[] digest, String alias) throws CapiException {
        
        //not supported operation 
        throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality",
                1004 );
    }
    
    /**
     * One certificate entry: the service id used as alias and the DER bytes decoded from Base64.
     * Being a non-static inner class, each instance belongs to one token.
     */
    private class Certificato {
        private String id;
        private byte[] content;
        
        public String getId() {
            return id;
        }
        
        public void setId(String id) {
            this.id = id;
        }
        
        public byte[] getContent() {
            return content;
        }
        
        public void setContent(byte[] content) {
            this.content = content;
        }
    }
    
    /**
     * Parsed certificate-list answer: certslist stays null unless a certificate was found, and
     * return_code is "0000" only in that case.
     */
    private class CertListResponse {
        private Certificato[] certslist;
        private String return_code;
        
        public Certificato[] getCertlist() {
            return certslist;
        }
        
        public void setCertlist(Certificato[] certslist) {
            this.certslist = certslist;
        }
        
        public String getReturn_code() {
            return return_code;
        }
        
        public void setReturn_code(String return_code) {
            this.return_code = return_code;
        }
    }

    /**
     * Null input gives null. The domain, when non-null, replaces typeOtpAuth just as in the SOAP
     * envelopes, e.g. domain "d1" and typeOtpAuth "t1" give "d1", and typeHSM gets the same fixed
     * value.
     */
    private it.sellatec.ellips.capi.rs.util.Auth toARSSAuth(Auth auth) {
        if (auth == null) {
            return null;
        }

        it.sellatec.ellips.capi.rs.util.Auth arssAuth = new it.sellatec.ellips.capi.rs.util.Auth();
        arssAuth.setDelegated_domain(auth.getDelegated_domain());
        arssAuth.setDelegated_password(auth.getDelegated_password());
        arssAuth.setDelegated_user(auth.getDelegated_user());
        arssAuth.setOtpPwd(auth.getOtpPwd());
        arssAuth.setTypeHSM("COSIGN");
        arssAuth.setTypeOtpAuth(auth.getDomain() != null ? auth.getDomain() : auth.getTypeOtpAuth());
        arssAuth.setUser(auth.getUser());
        arssAuth.setUserPWD(auth.getUserPWD());

        return arssAuth;
    }

    /**
     * These certificate-request operations throw an unchecked UnsupportedOperationException rather
     * than a CapiException, so callers catching only CapiException will not intercept it.
     */
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key, PrivateKey signingKey) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String certReq(String alias, X500Name subject) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
