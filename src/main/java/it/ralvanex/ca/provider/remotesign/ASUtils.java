/*
 * Calls a remote-signature gateway through GwClientI. Each public static method builds a client
 * from the ConfigParameter, fills an Auth identity (user, domain, password, optional delegation
 * and application credentials) and sends one request type. It then turns the reply into a return
 * code, string, object or ACPException. Most methods order getServerAS and getServerAS2 at random
 * and call the second server only after the first fails. The certificate, credential and query
 * methods use getASMUSTURL alone when it is set, while createSession, closeSession and retrivePin
 * target a single URL. The only shared state is the static logger and the Random that orders the
 * servers; no method keeps results between calls.
 */
package it.ralvanex.ca.provider.remotesign;

import zalmeno.asb.gw.GwClient;
import zalmeno.asb.gw.GwClientI;

import it.ralvanex.urlutils.ArubaTrustStore;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CertsListRequestAuth;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.CredentialListReturn;
import it.ralvanex.signservice.GWReturn;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.signservice.TestCredential;

import java.io.IOException;
import java.net.URL;
import java.util.Random;

import org.slf4j.Logger;

public class ASUtils {
    /**
     * Shared logger passed to every GwClient.getInstance call and also used for this class's own
     * error and warning lines.
     */
    private static Logger logger = PellaVelLogger.get();
    /**
     * One Random shared by all methods. Each call draws nextInt(2), so over many calls roughly
     * half start with getServerAS and half with getServerAS2.
     */
    static Random generator = null;
    static
    {
        // Created once when the class loads, before any method can run, so generator is never null
        // inside the methods.
        generator = new Random();
    }
    
    /**
     * Checks a password for the configured gateway user with a certificate-list request. It
     * returns 0 when a reply has status OK, -1 when a reply arrived but was not OK, and -4 when
     * the guard fails or neither server gave a reply. The two servers are tried in random order
     * inside a loop that stops at the first OK.
     */
    public static int checkPassword(ConfigParameter conf,String password)
    {
        // -4 is kept when the guard fails or when both calls throw or return null; for example,
        // both servers unreachable gives -4.
        int intReturn = -4;
        // Guard: conf and a non-empty getUserNameAS are required. password must be non-null
        // because equals is called on it, and an empty password returns -4 with no network call.
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("") && !password.equals(""))
        {
            String strUrl1 = "";
            String strUrl2 = "";
            // nextInt(2) yields 0 or 1. With 0, getServerAS is tried first and getServerAS2 is the
            // fallback; with 1 the order is reversed.
            if(generator.nextInt(2) == 0)
            {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            }
            else
            {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            } 
            // The UrlClient carries the network settings from getNetConf and is handed to
            // GwClient.getInstance below.
            UrlClient objClient = new UrlClient(conf.getNetConf());
            // Enforce mode is on when getEnforceMode is null or exactly "S". Any other value, such
            // as "N" or a lower-case "s", turns it off because equals is case-sensitive.
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            // Basic-auth credentials are built only when both the user and the password are
            // non-null and non-empty; otherwise null is passed to getInstance.
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            // Builds the gateway client from the trust store that getTSRS returns for the user's
            // domain, the optional basic-auth credentials, the enforce flag and the gateway user
            // name. The false argument is passed unchanged in every method of this class.
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            
            CertsListRequest request = new CertsListRequest();
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            // The password checked here is the caller's argument. retriveTempPin, sendCred and
            // verifyPin use getPasswordAS instead.
            id.setUserPWD(password);
            CertListResponse response = null;
            // Application credentials are attached to the identity only when both the application
            // user name and password are non-null and non-empty; if only one of them is set, both
            // are ignored.
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername()))
                    && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            request.setIdentity(id);
            
            // Two trials: nTrial 0 uses strUrl1 and nTrial 1 uses strUrl2. response is not reset
            // between them, so if the first server answers non-OK and the second throws, the first
            // reply still counts and the result is -1.
            for(int nTrial = 0;nTrial < 2;nTrial++)
            {
                String toUrl = strUrl1;
                if(nTrial == 1)
                {
                    toUrl = strUrl2;
                }
                try {            
                    // Any exception, not only I/O ones, is caught and logged with the URL, and the
                    // loop moves on to the next trial.
                    response =  client.certlistop(toUrl, request);
                    
                }catch(Exception ex)
                {
                    logger.error(toUrl +": " + ex.getMessage());         
                }
                // A reply with any status other than OK sets -1 and lets the loop continue, so a
                // later OK from the other server can still turn the result into 0.
                if(response != null)
                {
                    intReturn = -1;
                    if(response.getStatus().equals("OK"))
                    {
                        intReturn = 0;
                        break;
                    }
                }
                // Reached by every trial that did not break on OK, so a complete failure logs two
                // warnings, one for each URL.
                logger.warn(toUrl+": fail!");
            }    
        }
        return intReturn;
    }
    
    
    /**
     * Asks the gateway for the user's certificate list and converts its return code into an
     * ACPException. The method returns normally only for the code "0000". It reports every other
     * outcome by throwing, including a failed guard or a missing reply, which both end in
     * "Connection Error".
     */
    public static void userStatus(ConfigParameter conf, String passsword) throws ACPException
    {
        // Stays null when the guard fails, when both servers fail, or when the reply carries a
        // null return code. All three cases reach the Connection Error exception.
        String strReturn = null;
        // Either a non-empty passsword or a non-empty delegated password from conf passes the
        // guard, so a delegated login can pass a null or empty passsword.
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("") && ((passsword != null && !passsword.equals(""))|| 
                (conf.getAs_delegated_password() != null && !conf.getAs_delegated_password().equals(""))))
        {
            String strUrl1 = "";
            String strUrl2 = "";
            if(generator.nextInt(2) == 0)
            {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            }
            else
            {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            
            CertsListRequest request = new CertsListRequest();
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            id.setUserPWD(passsword);
            // Delegation fields are filled only when a delegated user is configured. The delegated
            // password and domain are copied as they are, even when null.
            if(conf.getAs_delegated_user()!= null && !conf.getAs_delegated_user().equals(""))
            {
                id.setDelegated_user(conf.getAs_delegated_user());
                id.setDelegated_password(conf.getAs_delegated_password());
                id.setDelegated_domain(conf.getAs_delegated_domain());
            }
            conf.getASMUSTURL();
            CertListResponse response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) 
                    && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            request.setIdentity(id);
            // new URL parses strUrl1 before the call. A malformed value throws
            // MalformedURLException, which is an IOException, so it also falls through to the
            // second server.
            try {
                URL url = new URL(strUrl1);
                // Only the host part of strUrl1 is logged, next to the computed enforce flag and
                // the raw configured value. For example, an unset value logs true and null.
                logger.info("URL {}", url.getHost());
                logger.info("Enforce Mode {}",enforce_mode);
                logger.info("Enforce Mode value {}",conf.getEnforceMode());
                // Only IOException leads to the second server. An unchecked exception from
                // certlistop leaves this method and reaches the caller unchanged.
                response =  client.certlistop(strUrl1, request);
                
            }catch(IOException ex)
            {
                // Logs a fixed marker line, then the exception itself with a null message text.
                logger.error("Errore Primario");
                logger.error(null, ex);
                try {
                    // If the second server also throws, response stays null and the method ends
                    // with Connection Error.
                    response =  client.certlistop(strUrl2, request);
                }catch(IOException ex1)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex1);
                }
                    
            }
            // Only the return code is read from the reply; its status field is not looked at here.
            if(response != null)
            {
                strReturn = response.getReturn_code();
                
            }
             
        }
        if(strReturn != null)
        {
            // Every code other than "0000" throws. Codes 0001 to 0009, 0011 and 0015 each get
            // their own message and error code. Any other value, for example "0010" or "0012",
            // falls through to UNKNOW ERROR with GENERIC.
            if(!strReturn.equals("0000"))
            {
                if(strReturn.equals("0001"))
                {
                    throw new ACPException("Invalid User",ACPException.INVALID_USER);
                }
                else
                    if(strReturn.equals("0002"))
                    {
                        throw new ACPException("Invalid Password",ACPException.INVALIDPASSWORD);
                    }
                    else
                        if(strReturn.equals("0003"))
                        {
                            throw new ACPException("Invalid OTP",ACPException.INVALIDOTPPIN);
                        }
                        else
                            if(strReturn.equals("0004"))
                            {
                                throw new ACPException("Invalid Delegating User",ACPException.INVALIDDELEGATINGUSER);
                            }
                            else
                                if(strReturn.equals("0005"))
                                {
                                    throw new ACPException("Invalid Delegating Password",ACPException.INVALIDDELEGATINGPASSWORD);
                                }
                                else
                                    if(strReturn.equals("0006"))
                                    {
                                        throw new ACPException("User Cert Change",ACPException.CERTCHANGE);
                                    }
                                    else
                                        if(strReturn.equals("0007"))
                                        {
                                            throw new ACPException("User Lock",ACPException.USERLOCK);
                                        }
                                        else
                                            if(strReturn.equals("0008"))
                                            {
                                                throw new ACPException("Delegating User Lock",ACPException.DELEGATINGUSERLOCK);
                                            }
                                            else
                                                if(strReturn.equals("0009"))
                                                {
                                                    throw new ACPException("Invalid User Status",ACPException.IVALIDUSERSTATUS);
                                                }
                                                else
                                                    if(strReturn.equals("0011"))
                                                    {
                                                        throw new ACPException("User Cert Not Valid",ACPException.CERTNOTVALID);
                                                    }
                                                    else
                                                        if(strReturn.equals("0015"))
                                                        {
                                                            // This is the only branch that passes the raw code
                                                            // string "0015" instead of an ACPException constant.
                                                            throw new ACPException("Application Cannot use this domain","0015");
                                                        }
                                                        else
                                                        {
                                                            throw new ACPException("UNKNOW ERROR",ACPException.GENERIC);
                                                        }
                
            }
        }
        else
            {
                // Thrown for a null return code, which covers the failed guard, an unreachable
                // gateway and a reply without a code.
                throw new ACPException("Connection Error",ACPException.GENERIC);
            }

        
        
    }
    
    /**
     * Opens a session on the caller-given strURL with the configured user's identity and returns
     * whatever create_session returns. There is no second server. "KO" means the guard failed.
     * "KO-" plus the exception message means the call threw: a message "Read timed out" gives
     * "KO-Read timed out", and a null message gives "KO-null" through string concatenation.
     */
    public static String createSession(String strURL,ConfigParameter conf, String passsword)
    {
        String strReturn = "KO";
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("") &&((passsword != null && !passsword.equals("")) || 
                (conf.getAs_delegated_password() != null && !conf.getAs_delegated_password().equals(""))))
        {
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            
            // No delegation fields are set here, even when the guard passed only because of the
            // delegated password.
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            id.setUserPWD(passsword);
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            try {
                // The identity is passed directly to create_session, with no request wrapper
                // around it.
                strReturn =  client.create_session(strURL, id);
                
            }catch(Exception ex)
            {
                // The exception text is folded into the returned string, so callers see the
                // failure reason without reading the log.
                strReturn = "KO-" +  ex.getMessage();
                logger.error(null,ex);
            }
        }
        
        return strReturn;
    }

    /**
     * Closes the session whose id is given in session, sent with an identity built the same way as
     * in createSession. Results follow createSession: the gateway's string, "KO" on a failed
     * guard, or "KO-" plus the exception message.
     */
    public static String closeSession(String strURL,ConfigParameter conf, String passsword, String session)
    {
        String strReturn = "KO";
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("") &&((passsword != null && !passsword.equals("")) || 
                (conf.getAs_delegated_password() != null && !conf.getAs_delegated_password().equals(""))))
        {
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            
            CloseSessionRequest req = new CloseSessionRequest();
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            id.setUserPWD(passsword);
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            req.setIdentity(id);
            // session is copied into the request without a check, so a null or empty id is sent as
            // it is.
            req.setSession_id(session);
            
            try {
                strReturn =  client.close_session(strURL, req);
                
            }catch(Exception ex)
            {
                strReturn = "KO-" +  ex.getMessage();
                logger.error(null,ex);
            }
        }
        
        return strReturn;
    }
    
    
    /**
     * Reads the key field of a certificate-list reply for the configured user, adding delegation
     * fields when a delegated user is configured. The request goes to getServerAS only, with no
     * second server. The method returns null when the guard fails, the call throws or returns
     * null, or the status is not OK.
     */
    public static String retrivePin(String strURL,ConfigParameter conf, String passsword)
    {
        String strReturn = null;
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("") && ((passsword != null && !passsword.equals(""))|| 
                (conf.getAs_delegated_password() != null && !conf.getAs_delegated_password().equals(""))))
        {
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            CertsListRequest request = new CertsListRequest();
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            id.setUserPWD(passsword);
            if(conf.getAs_delegated_user()!= null && !conf.getAs_delegated_user().equals(""))
            {
                id.setDelegated_user(conf.getAs_delegated_user());
                id.setDelegated_password(conf.getAs_delegated_password());
                id.setDelegated_domain(conf.getAs_delegated_domain());
            }
            conf.getASMUSTURL();
            CertListResponse response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            request.setIdentity(id);
            try {
                // An exception is logged with the fixed marker only, without its stack trace, and
                // the method continues with a null response.
                response =  client.certlistop(conf.getServerAS(), request);
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
            }
            if(response != null)
            {
                // On status OK the reply's key is returned as it is, which may itself be null.
                if(response.getStatus().equals("OK"))
                {
                    strReturn = response.getKey();
                }
            }
             
        }
        
        return strReturn;
    }
    
    
    /**
     * Requests a temporary password with the configured password plus an OTP pin. It returns the
     * temporary password when the status is OK and the status string itself when it is not. It
     * returns "KO" when the guard fails or neither server answered.
     */
    public static String retriveTempPin(ConfigParameter conf, String pin)
    {
        String strReturn = "KO";
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("") && pin != null &&!pin.equals(""))
        {
            String strUrl1 = "";
            String strUrl2 = "";
            if(generator.nextInt(2) == 0)
            {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            }
            else
            {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            TempPwdRequest request = new TempPwdRequest();
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            // The user password comes from getPasswordAS, not from an argument; the caller
            // supplies only the OTP.
            id.setUserPWD(conf.getPasswordAS());
            id.setOtpPwd(pin);
            conf.getASMUSTURL();
            TempPwdResponse response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            request.setIdentity(id);
            // retry is set when the first server throws or answers null. The second server is
            // called at most once, and its result, even null, is final.
            boolean retry = false;
            try {
                response =  client.temppwd(strUrl1, request);
                if(response == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
                logger.error(null, ex);
                // The exception is logged in full before the fallback, unlike in retrivePin.
                retry = true;
            }
            if(retry)
            {
                try {
                    response =  client.temppwd(strUrl2, request);
                    
                }catch(Exception ex)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            if(response != null)
            {
                // A non-OK reply returns its status, so callers must tell a temporary password
                // apart from a status value. An OK reply with a null tmppwd returns null.
                strReturn = response.getStatus().equals("OK") ? response.getTmppwd():response.getStatus();
                
            }
             
        }
        
        return strReturn;
    }

    /**
     * Asks the gateway to send a credential of the given type to the configured user,
     * authenticated with getPasswordAS. It returns the gateway's reply string, or "KO" when the
     * guard fails or neither server gave a non-null reply. type must be non-null because equals is
     * called on it, and an empty type returns "KO" without any call.
     */
    public static String sendCred(ConfigParameter conf, String type)
    {
        String strReturn = "KO";
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("") && !type.equals(""))
        {
            String strUrl1 = "";
            String strUrl2 = "";
            if(generator.nextInt(2) == 0)
            {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            }
            else
            {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            SendCredential request = new SendCredential();
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            id.setUserPWD(conf.getPasswordAS());
            conf.getASMUSTURL();
            String response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }   
            request.setIdentity(id);
            // type is used as the request's typeAuth without any check of its value.
            request.setTypeAuth(type);
            boolean retry = false;
            try {
                // Same failover as retriveTempPin: the second server is called only after an
                // exception or a null reply from the first.
                response =  client.send_credential(strUrl1, request);
                if(response == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
                logger.error(null, ex);
                // Any exception type triggers the fallback here, not only IOException as in
                // userStatus.
                retry = true;
            }
            if(retry)
            {
                try {
                    response =  client.send_credential(strUrl2, request);
                    
                }catch(Exception ex)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            if(response != null)
            {
                // The reply string is returned without parsing. A gateway answer of "KO" therefore
                // looks the same as the local failure value.
                strReturn = response;
                
            }
             
        }
        
        return strReturn;
    }

    /**
     * Verifies an OTP pin for the configured user with typeAuth fixed to OTP. It returns the
     * gateway's reply string, or "KO" when the guard fails or no server answered. A null pin and
     * an empty pin both skip the network.
     */
    public static String verifyPin(ConfigParameter conf, String pin)
    {
        String strReturn = "KO";
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("") && pin != null &&!pin.equals(""))
        {
            String strUrl1 = "";
            String strUrl2 = "";
            if(generator.nextInt(2) == 0)
            {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            }
            else
            {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            StrongCredential request = new StrongCredential();
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            id.setUserPWD(conf.getPasswordAS());
            // The pin goes into the identity's OTP field, and the StrongCredential request wraps
            // that identity.
            id.setOtpPwd(pin);
            conf.getASMUSTURL();
            String response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            request.setIdentity(id);
            request.setTypeAuth("OTP");
            boolean retry = false;
            try {
                // The first URL in random order receives the pin. A null reply or any exception
                // sends the same request object to the other server.
                response =  client.verify_otp(strUrl1, request);
                if(response == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
                logger.error(null, ex);
                retry = true;
            }
            if(retry)
            {
                try {
                    response =  client.verify_otp(strUrl2, request);
                    
                }catch(Exception ex)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            if(response != null)
            {
                strReturn = response;
                
            }
             
        }
        
        return strReturn;
    }

    /**
     * Opens a session from the pkcs7 bytes for an explicit user and domain, with typeAuth CNS2.
     * The result is always a CNSSession. Error code 0 comes with the session and temporary OTP on
     * OK, and 1 to 4 stand for the statuses KO-0001 to KO-0004. Every other case gives -4,
     * including an empty blob, no reply, or another status such as KO-0005.
     */
    public static CNSSession openCNSSession(ConfigParameter conf, String username,String domain, byte[] pkcs7)
    {
        CNSSession objReturn = new CNSSession();
        // -4 is the default for every path that does not reach a matching status.
        objReturn.setError_code(-4);
        
        // Only the blob is tested. conf must be non-null because it is read without a test.
        if(pkcs7 != null && pkcs7.length > 0)
        {
            String strUrl1 = "";
            String strUrl2 = "";
            if(generator.nextInt(2) == 0)
            {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            }
            else
            {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            // The client is still keyed to conf's user name and to the trust store of conf's
            // domain, while the identity below uses the username and domain arguments.
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            TempPwdRequestEx request = new TempPwdRequestEx();
            Auth id = new Auth();
            id.setDomain(domain);
            id.setUser(username);
            conf.getASMUSTURL();
            TempPwdResponseEx response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            request.setIdentity(id);
            // The request carries typeAuth CNS2 and the raw pkcs7 bytes; no password is set on the
            // identity.
            request.setTypeAuth("CNS2");
            request.setBlobvalue(pkcs7);
            
            boolean retry = false;
            try {
                response =  client.temppwd_ext(strUrl1, request);
                if(response == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
                logger.error(null, ex);
                retry = true;
            }
            if(retry)
            {
                try {
                    response =  client.temppwd_ext(strUrl2, request);
                    
                }catch(Exception ex)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            // A null response after both tries leaves the default object with code -4.
            if(response != null)
            {
                if(response.getStatus().equals("OK"))
                {
                    // A fresh CNSSession replaces the default. The reply's cns_session goes into
                    // tmp_password and its tmppwd into tmp_otp, so the field names differ between
                    // the reply and the result.
                    objReturn = new CNSSession();
                    objReturn.setTmp_password(response.getCns_session());
                    objReturn.setTmp_otp(response.getTmppwd());
                    objReturn.setUser_name(username);
                    objReturn.setDomain(domain);
                    objReturn.setError_code(0);
                    
                }
                else
                {
                    // Statuses are matched exactly: "KO-0004" gives code 4, while "ko-0004" or
                    // "KO-4" leaves -4.
                    if(response.getStatus().equals("KO-0001"))
                    {
                        objReturn.setError_code(1);
                    }
                    else 
                        if(response.getStatus().equals("KO-0002"))
                        {
                            objReturn.setError_code(2);
                        }
                        else 
                            if(response.getStatus().equals("KO-0003"))
                            {
                                objReturn.setError_code(3);
                            }
                            else
                            if(response.getStatus().equals("KO-0004"))
                            {
                                objReturn.setError_code(4);
                            }
                }
                
            }
             
        }
        return objReturn;
    }
    
    /**
     * Same flow as the blob variant, but for the configured user and domain, with typeAuth CNS and
     * the pin's bytes as the blob. There is no guard here: conf and pin must be non-null, and an
     * empty pin is still sent.
     */
    public static CNSSession openCNSSession(ConfigParameter conf, String pin)
    {
        CNSSession objReturn = new CNSSession();
        objReturn.setError_code(-4);
        
        

            String strUrl1 = "";
            String strUrl2 = "";
            if(generator.nextInt(2) == 0)
            {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            }
            else
            {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            TempPwdRequestEx request = new TempPwdRequestEx();
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            conf.getASMUSTURL();
            TempPwdResponseEx response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            request.setIdentity(id);
            request.setTypeAuth("CNS");
            // getBytes uses the platform default charset, so the bytes sent for non-ASCII pins
            // depend on the JVM setting.
            request.setBlobvalue(pin.getBytes());
            
            boolean retry = false;
            try {
                response =  client.temppwd_ext(strUrl1, request);
                if(response == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
                logger.error(null, ex);
                retry = true;
            }
            if(retry)
            {
                try {
                    response =  client.temppwd_ext(strUrl2, request);
                    
                }catch(Exception ex)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            // Result mapping is identical to the other overload: 0 on OK, 1 to 4 for KO-0001 to
            // KO-0004, and -4 for everything else.
            if(response != null)
            {
                if(response.getStatus().equals("OK"))
                {
                    objReturn = new CNSSession();
                    objReturn.setTmp_password(response.getCns_session());
                    objReturn.setTmp_otp(response.getTmppwd());
                    // The user name and domain in the result come from conf, matching the identity
                    // that was sent.
                    objReturn.setUser_name(conf.getUserNameAS());
                    objReturn.setDomain(conf.getUserDomainAS());
                    objReturn.setError_code(0);
                    
                }
                else
                {
                    if(response.getStatus().equals("KO-0001"))
                    {
                        objReturn.setError_code(1);
                    }
                    else 
                        if(response.getStatus().equals("KO-0002"))
                        {
                            objReturn.setError_code(2);
                        }
                        else 
                            if(response.getStatus().equals("KO-0003"))
                            {
                                objReturn.setError_code(3);
                            }
                            else
                            if(response.getStatus().equals("KO-0004"))
                            {
                                objReturn.setError_code(4);
                            }
                }
                
            }
             
        
        return objReturn;
    }
    
    /**
     * Sends a certificate-list request built by the caller. On status OK it copies the reply, plus
     * the URL that answered, into a CertListResponseInfo. Every other outcome returns null. When
     * getASMUSTURL is set, only that URL is used and there is no second attempt.
     */
    public static CertListResponseInfo certList(ConfigParameter conf, CertsListRequest request)
    {
        CertListResponseInfo objReturn= null;
        String serviceurl = null;
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals(""))
        {
            String strUrl1 = "";
            String strUrl2 = "";

            // With getASMUSTURL set, strUrl2 stays "" and retry is never set, so the empty string
            // is never called.
            if(conf.getASMUSTURL() != null)
            {
                strUrl1 = conf.getASMUSTURL();
            }
            else 
                if(generator.nextInt(2) == 0)
                {
                    strUrl1 = conf.getServerAS();
                    strUrl2 = conf.getServerAS2();
                }
                else
                {
                    strUrl1 = conf.getServerAS2();
                    strUrl2 = conf.getServerAS();
                }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            // The client is keyed to the user inside the request's identity rather than conf's
            // user, so request.getIdentity() must be non-null.
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,request.getIdentity().getUser());

            CertListResponse response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                // The caller's Auth object is changed in place, so the application credentials
                // stay on it after this method returns.
                Auth id = request.getIdentity();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
                request.setIdentity(id);
            }
            boolean retry = false;
            try {
                response =  client.certlistop(strUrl1, request);
                // serviceurl is set only after certlistop returns, so it names the server that
                // produced the reply. If strUrl1 returns null and the retry then answers,
                // serviceurl is overwritten with strUrl2.
                serviceurl=strUrl1;
                // A retry needs both a null reply and no fixed URL. With getASMUSTURL set, a null
                // reply ends the call with null.
                if(response == null && conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
                logger.error(null, ex);
                if(conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
            }
            if(retry)
            {
                try {
                    response =  client.certlistop(strUrl2, request);
                    serviceurl=strUrl2;
                }catch(Exception ex)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            if(response != null)
            {
                // Only an OK status produces a result object. Any other status is dropped and null
                // is returned, so its return code and description never reach the caller.
                if(response.getStatus().equals("OK"))
                {
                    objReturn = new CertListResponseInfo();
                    objReturn.setCertlist((response.getCertlist()));
                    objReturn.setDescription( response.getDescription());
                    objReturn.setKey( response.getKey());
                    objReturn.setReturn_code( response.getReturn_code());
                    objReturn.setStatus( response.getStatus());
                    // Callers can read which server served the list; for example, it is
                    // getServerAS2 when the random order put that server first and it answered.
                    objReturn.setServiceurl(serviceurl);
                }
                
            }
             
        }
        return objReturn;
    }

    /**
     * Same flow as certList for a CertsListRequestAuth sent through certlistopauth. The client is
     * keyed to request.getUsername(), and the application credentials are set directly on the
     * request rather than on an Auth identity.
     */
    public static CertListResponseInfo certListAuth(ConfigParameter conf, CertsListRequestAuth request)
    {
        CertListResponseInfo objReturn= null;
        String serviceurl = null;
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals(""))
        {
            String strUrl1 = "";
            String strUrl2 = "";

            if(conf.getASMUSTURL() != null)
            {
                strUrl1 = conf.getASMUSTURL();
            }
            else 
                if(generator.nextInt(2) == 0)
                {
                    strUrl1 = conf.getServerAS();
                    strUrl2 = conf.getServerAS2();
                }
                else
                {
                    strUrl1 = conf.getServerAS2();
                    strUrl2 = conf.getServerAS();
                }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,request.getUsername());

            CertListResponse response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                // This replaces whatever identity the caller put on the request, and does so only
                // when both application fields are configured.
                request.setIdentity(appauth);
            }
            boolean retry = false;
            try {
                // The fallback rules are the same as in certList: a second try happens only
                // without getASMUSTURL, after a null reply or any exception.
                response =  client.certlistopauth(strUrl1, request);
                serviceurl=strUrl1;
                if(response == null && conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
                logger.error(null, ex);
                if(conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
            }
            if(retry)
            {
                try {
                    response =  client.certlistopauth(strUrl2, request);
                    serviceurl=strUrl2;
                }catch(Exception ex)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            if(response != null)
            {
                if(response.getStatus().equals("OK"))
                {
                    objReturn = new CertListResponseInfo();
                    objReturn.setCertlist((response.getCertlist()));
                    objReturn.setDescription( response.getDescription());
                    objReturn.setKey( response.getKey());
                    objReturn.setReturn_code( response.getReturn_code());
                    objReturn.setStatus( response.getStatus());
                    objReturn.setServiceurl(serviceurl);
                }
                
            }
             
        }
        return objReturn;
    }
    
    /**
     * Fetches the authentication methods available to the configured user as a string array,
     * sending an identity built from conf with getPasswordAS. It returns null when the guard fails
     * or no reply came. A getASMUSTURL value disables the second attempt, as in certList.
     */
    public static String[] auth_methods(ConfigParameter conf)
    {
        String[] objReturn= null;
        
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals(""))
        {
            // The identity is built before the URL choice because it does not depend on which
            // server is used.
            Auth id = new Auth();
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            id.setUserPWD(conf.getPasswordAS());
        
            String strUrl1 = "";
            String strUrl2 = "";

            if(conf.getASMUSTURL() != null)
            {
                strUrl1 = conf.getASMUSTURL();
            }
            else 
                if(generator.nextInt(2) == 0)
                {
                    strUrl1 = conf.getServerAS();
                    strUrl2 = conf.getServerAS2();
                }
                else
                {
                    strUrl1 = conf.getServerAS2();
                    strUrl2 = conf.getServerAS();
                }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,conf.getUserNameAS());
            
            String[] response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
            }
            boolean retry = false;
            try {
                // The Auth object itself is the request body; no wrapper type is used for this
                // call.
                response =  client.auth_methods(strUrl1, id);
                if(response == null && conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
                logger.error(null, ex);
                if(conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
            }
            if(retry)
            {
                try {
                    response =  client.auth_methods(strUrl2, id);
                    
                }catch(Exception ex)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            if(response != null)
            {
                // The array is returned exactly as received, so an empty array reaches the caller
                // as an empty result rather than null.
                objReturn=response;
                
            }
             
        }
        return objReturn;
    }
    
    
    /**
     * Passes a caller-built RetriveCredential to the gateway and returns its reply object
     * unchanged. It returns null when the guard fails or no reply came. The status is not checked,
     * so a reply with a failing status is returned as it is.
     */
    public static RetriveCredentialReturn retrive_credential(ConfigParameter conf, RetriveCredential request)
    {
        RetriveCredentialReturn objReturn = null;
        
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals(""))
        {
          
            String strUrl1 = "";
            String strUrl2 = "";

            if(conf.getASMUSTURL() != null)
            {
                strUrl1 = conf.getASMUSTURL();
            }
            else 
                if(generator.nextInt(2) == 0)
                {
                    strUrl1 = conf.getServerAS();
                    strUrl2 = conf.getServerAS2();
                }
                else
                {
                    strUrl1 = conf.getServerAS2();
                    strUrl2 = conf.getServerAS();
                }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            // Keyed to the user in the request's identity, which must be non-null.
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,request.getIdentity().getUser());

            RetriveCredentialReturn response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                // Application credentials are added to the caller's own Auth, so the request
                // object is changed in place.
                Auth id = request.getIdentity();
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                id.setAppidentity(appauth);
                request.setIdentity(id);
            }
            boolean retry = false;
            try {
                // With no getASMUSTURL, a null reply or any exception sends the same request to
                // the other server once.
                response =  client.retrive_credential(strUrl1, request);
                if(response == null && conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                logger.error("Errore Primario");
                logger.error(null, ex);
                if(conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
            }
            if(retry)
            {
                try {
                    response =  client.retrive_credential(strUrl2, request);
                    
                }catch(Exception ex)
                {
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            if(response != null)
            {
                
                objReturn = response;
                
            }
             
        }
        return objReturn;
    }    
    
    
    /**
     * Sends a TestCredential and returns the gateway's GWReturn. The fallback object is a new
     * GWReturn. This code marks it status KO with description Errore server only when a call
     * threw. A null reply without an exception, or a failed guard, returns it as constructed.
     */
    public static GWReturn test_otp(ConfigParameter conf,TestCredential request)
    {
        GWReturn objReturn = new GWReturn();
        
        if(conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals(""))
        {
          
            String strUrl1 = "";
            String strUrl2 = "";

            if(conf.getASMUSTURL() != null)
            {
                strUrl1 = conf.getASMUSTURL();
            }
            else 
                if(generator.nextInt(2) == 0)
                {
                    strUrl1 = conf.getServerAS();
                    strUrl2 = conf.getServerAS2();
                }
                else
                {
                    strUrl1 = conf.getServerAS2();
                    strUrl2 = conf.getServerAS();
                }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            // Unlike the per-user methods, the client gets null as its user name argument.
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,null);

            GWReturn response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                // The request's existing ApplicationAuth is reused and its fields are overwritten.
                // The request must already carry one when application credentials are configured.
                ApplicationAuth appauth = request.getAppidentity();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                request.setAppidentity(appauth);
            }
            boolean retry = false;
            try {
                // A null reply triggers a retry but sets no KO marker, so "no answer from either
                // server" and "no exception" return an object without a status set by this code.
                response =  client.test_otp(strUrl1, request);
                if(response == null && conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                // The KO marker is set on the local default before the retry. If the second server
                // then answers, its reply replaces this object; if it also fails, KO stays.
                objReturn.setStatus("KO");
                objReturn.setDescription("Errore server");
                logger.error("Errore Primario");
                logger.error(null, ex);
                if(conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
            }
            if(retry)
            {
                try {
                    response =  client.test_otp(strUrl2, request);
                    
                }catch(Exception ex)
                {
                    objReturn.setStatus("KO");
                    objReturn.setDescription("Errore server");
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            if(response != null)
            {
                
                // A non-null reply always replaces the local object, including any KO marker set
                // after an earlier failure.
                objReturn = response;
                
            }
             
        }
        return objReturn;
    } 

    
    /**
     * Same flow as test_otp for a CredentialListQuery. Its guard only needs conf to be non-null,
     * so it runs even without a configured gateway user name.
     */
    public static CredentialListReturn credentials_query(ConfigParameter conf,CredentialListQuery request)
    {
        CredentialListReturn objReturn = new CredentialListReturn();
        
        if(conf != null)
        {
          
            String strUrl1 = "";
            String strUrl2 = "";

            if(conf.getASMUSTURL() != null)
            {
                strUrl1 = conf.getASMUSTURL();
            }
            else 
                if(generator.nextInt(2) == 0)
                {
                    strUrl1 = conf.getServerAS();
                    strUrl2 = conf.getServerAS2();
                }
                else
                {
                    strUrl1 = conf.getServerAS2();
                    strUrl2 = conf.getServerAS();
                }
            UrlClient objClient = new UrlClient(conf.getNetConf());
            boolean enforce_mode = (conf.getEnforceMode() == null|| conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!= null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty())
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            // The user name argument is null, as in test_otp, because the query is not tied to a
            // single user.
            GwClientI client = GwClient.getInstance(objClient,logger,creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()),false,enforce_mode,null);

            CredentialListReturn response = null;
            if (!(conf.getApplicationusername() == null || "".equals(conf.getApplicationusername())) && !(conf.getApplicationpassword() == null || "".equals(conf.getApplicationpassword())))
            {
                // As in test_otp, the query must already hold an ApplicationAuth, whose fields are
                // replaced with the configured values.
                ApplicationAuth appauth = request.getAppidentity();
                appauth.setApplicationuser(conf.getApplicationusername());
                appauth.setApplicationpassword(conf.getApplicationpassword());
                request.setAppidentity(appauth);
            }
            boolean retry = false;
            try {
                response =  client.credentials_query(strUrl1, request);
                if(response == null && conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
                
            }catch(Exception ex)
            {
                // For example, if the first server throws and the second returns a list, the KO
                // set here is discarded at the end. If both throw, the caller gets a
                // CredentialListReturn with status KO and description Errore server.
                objReturn.setStatus("KO");
                objReturn.setDescription("Errore server");
                logger.error("Errore Primario");
                logger.error(null, ex);
                if(conf.getASMUSTURL() == null)
                {
                    retry = true;
                }
            }
            if(retry)
            {
                try {
                    response =  client.credentials_query(strUrl2, request);
                    
                }catch(Exception ex)
                {
                    objReturn.setStatus("KO");
                    objReturn.setDescription("Errore server");
                    logger.error("Errore Secondario");
                    logger.error(null, ex);
                }
                    
            }
            if(response != null)
            {
                
                // The gateway's reply is returned unchanged; its own status is not inspected here.
                objReturn = response;
                
            }
             
        }
        return objReturn;
    } 

}
