/*
 * Static helpers send authentication and session requests to a remote signing service through a
 * gateway client, then turn the replies into return codes, strings, exceptions or value objects.
 * Most methods first require a configuration with a non-empty user name. Each call builds a new
 * UrlClient and GwClient from the network settings and trust store, fills an Auth identity and
 * makes one gateway call. Most calls pick one of two configured servers at random and retry once
 * on the other when the first throws IOException. The exceptions are these: retrivePin uses only
 * the primary server, createSession and closeSession pass no server, and certList prefers a
 * configured override URL. Only the Random and the logger persist between calls.
 */
package it.ralvanex.ca.provider.remotesign;

import zalmeno.asb.gw.GwClient;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.urlutils.ArubaTrustStore;
import it.ralvanex.urlutils.UrlClient;

import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

/**
 * This class provides utility methods for interacting with the Pellavel
 * middleware.
 * It includes methods for password checking, creating and closing sessions,
 * opening CNS sessions, retrieving certificate lists, managing PINs, and
 * interacting with the Pellavel middleware through the gateway client.
 * 
 */
public class ASUtilsRs {

	
	/**
	 * Passed into every GwClient and used for the primary and secondary error logs. createSession
	 * and closeSession log through java.util.logging instead.
	 */
	private static final org.slf4j.Logger logger = PellaVelLogger.get();

	/**
	 * Shared by all methods. nextInt(2) yields 0 or 1 with equal chance, so about half of the
	 * calls try getServerAS2 first and use getServerAS as the fallback.
	 */
	private static Random random = null; // randomizza l'accesso ai server ASM
	
	/**
	 * Runs once when the class loads, before any static method can run, so random is never null
	 * when a method reads it.
	 */
	static
	{
	      DocumentBuilderFactory.newInstance();
	      random = new Random();
	}
	
	/**
	 * Checks the password for the remote signature
	 * 
	 * @param configParameters
	 * @param password
         * @return 0 if the password is accepted, -1 if it is rejected, -4 otherwise
	 */
	public static int checkPassword(ConfigParameter configParameters, String password){
		
		// Stays -4 when the configuration or user name is missing, when the password is empty, or
		// when both servers throw IOException.
		int out = -4;
		String server = null;
		String server2 = null;
		// RandomPuò cominciare da S1 o S2 e passa al successivo in caso di errore
		if ((configParameters != null) && (configParameters.getUserNameAS() != null) && (!configParameters.getUserNameAS().equals(""))) {
			// The password is dereferenced without a null check here, unlike the later methods, so
			// callers must pass a non-null value. An empty string skips the request and keeps -4.
			if(!password.equals("")){
				// Example: if nextInt(2) returns 1, ServerAS2 is tried first and ServerAS is the
				// fallback.
				if((random.nextInt(2))==0)
				{
					server = configParameters.getServerAS();
					server2 = configParameters.getServerAS2();
				}else{
					server = configParameters.getServerAS2();
					server2 = configParameters.getServerAS();
				}
				UrlClient urlClient = new UrlClient(configParameters.getNetConf());
				// The last constructor argument is true only when the enforce mode equals "S". All
				// other values, including lower-case "s", give false.
				GwClient gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(), false, (configParameters.getEnforceMode().equals("S") ? true : false));
				// The password is tested by requesting the certificate list with these
				// credentials. The reply status is the verdict.
				CertsListRequest certlistRequest = new CertsListRequest();
				Auth auth = new Auth();
				auth.setDomain(configParameters.getUserDomainAS());
				auth.setUser(configParameters.getUserNameAS());
				auth.setUserPWD(password);
				certlistRequest.setIdentity(auth);
				configParameters.getASMUSTURL();
				CertListResponse esito = null;
				try {
					// Only IOException triggers the fallback. If the second server also fails,
					// esito stays null and the method returns -4.
					esito = gwClient.certlistop(server, certlistRequest);
				} catch (IOException e) {
					logger.error("Errore Primario");
					logger.error(null, e);
					// Se purtroppo fallisce facciamo il secondo server.
					try{
						esito = gwClient.certlistop(server2, certlistRequest);
					} catch (IOException e2) {
						logger.error("Errore Secondario");
						logger.error(null, e2);
					}
				}
				
				// Separates a service-side rejection (-1, any status other than "OK") from a
				// connection failure (-4).
				if(esito != null){
					if(esito.getStatus().equals("OK")){
						out = 0;
					}else{
						out = -1;
					}
				}	
			}		
		}
		return out;
	}	
	
	@SneakyThrows
	public static void userStatus(ConfigParameter configParameters, String password) {
		
		String esito = null;
		String server = null;
		String server2 = null;
		// random può cominciare da S1 o S2 e passa al successivo in caso di errore
		if ((configParameters != null) && (configParameters.getUserNameAS() != null) && (!configParameters.getUserNameAS().equals(""))) {
			// A request is sent when either a user password or a delegated password is present.
			// getAs_delegated_password must therefore not return null once the user name check
			// passes.
			if((password != null && !password.equals("")) || (!configParameters.getAs_delegated_password().equals(""))){
				if((random.nextInt(2))==0)
				{
					server = configParameters.getServerAS();
					server2 = configParameters.getServerAS2();
				}else{
					server = configParameters.getServerAS2();
					server2 = configParameters.getServerAS();
				}
				UrlClient urlClient = new UrlClient(configParameters.getNetConf());
				GwClient gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(), false, (configParameters.getEnforceMode().equals("S") ? true : false));
				CertsListRequest certlistRequest = new CertsListRequest();
				Auth auth = new Auth();
				auth.setDomain(configParameters.getUserDomainAS());
				auth.setUser(configParameters.getUserNameAS());
				auth.setUserPWD(password);
				// Delegated credentials are attached only when a delegated user is configured.
				// Otherwise only the primary identity is sent.
				if((configParameters.getAs_delegated_user() != null) && (!configParameters.getAs_delegated_user().equals(""))){
					auth.setDelegated_user(configParameters.getAs_delegated_user());
					auth.setDelegated_password(configParameters.getAs_delegated_password());
					auth.setDelegated_domain(configParameters.getAs_delegated_domain());
				}
				certlistRequest.setIdentity(auth);
				configParameters.getASMUSTURL();
				CertListResponse resp = null;
				try {
					resp = gwClient.certlistop(server, certlistRequest);
				} catch (IOException e) {
					logger.error("Errore Primario");
					logger.error(null, e);
					// Se purtroppo fallisce facciamo il secondo server.
					try{
						resp = gwClient.certlistop(server2, certlistRequest);
					} catch (IOException e2) {
						logger.error("Errore Secondario");
						logger.error(null, e2);
					}
				}
				
				if(resp != null){
					// Unlike checkPassword, this reads the detailed return code rather than the
					// OK/KO status.
					esito = resp.getReturn_code();
				}	
			}
		}
		// Each mapped code is passed to the exception as its own code. For example, "0002" becomes
		// "Invalid Password" with code "0002". An unmapped code such as "0010" becomes "UNKNOW
		// ERROR" with "FFFF".
		if (esito != null) {
			if (esito.equals("0000")) {
				return;
			} else if (esito.equals("0001")) {
				throw new ACPException("Invalid User", "0001");
			} else if (esito.equals("0002")) {
				throw new ACPException("Invalid Password", "0002");
			} else if (esito.equals("0003")) {
				throw new ACPException("Invalid OTP", "0003");
			} else if (esito.equals("0004")) {
				throw new ACPException("Invalid Delegating User", "0004");
			} else if (esito.equals("0005")) {
				throw new ACPException("Invalid Delegating Password", "0005");
			} else if (esito.equals("0006")) {
				throw new ACPException("User Cert Change", "0006");
			} else if (esito.equals("0007")) {
				throw new ACPException("User Lock", "0007");
			} else if (esito.equals("0008")) {
				throw new ACPException("Delegating User Lock", "0008");
			} else if (esito.equals("0009")) {
				throw new ACPException("Invalid User Status", "0009");
			} else if (esito.equals("0011")) {
				throw new ACPException("User Cert Not Valid", "0011");
			} else {
				throw new ACPException("UNKNOW ERROR", "FFFF");
			}
		}
		// Reached when the guards skipped the request or both servers failed. It shares code
		// "FFFF" with unknown errors, so only the message tells the two apart.
		throw new ACPException("Connection Error", "FFFF");
	}		
		
	public static String createSession(String requestor, ConfigParameter configParameters, String password) {
		
		// Returns "KO" when the guards fail. An IOException gives "KO-" plus its message, for
		// example "KO-timeout". Otherwise the method returns the gateway's reply unchanged.
		String out = "KO";
		if ((configParameters != null) && (configParameters.getUserNameAS() != null) && (!configParameters.getUserNameAS().equals(""))) {
			if((password != null && !password.equals("")) || (!configParameters.getAs_delegated_password().equals(""))){				
				UrlClient urlClient = new UrlClient(configParameters.getNetConf());
				// No server is chosen here: create_session receives only the requestor and
				// identity, so no two-server fallback applies.
				GwClient gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(), false, (configParameters.getEnforceMode().equals("S") ? true : false));
				Auth auth = new Auth();
				auth.setDomain(configParameters.getUserDomainAS());
				auth.setUser(configParameters.getUserNameAS());
				auth.setUserPWD(password);
				try {
					out = gwClient.create_session(requestor, auth);				
				} catch (IOException ex) {
					out =  "KO-"+ex.getMessage();
					// Logged through java.util.logging, not the shared slf4j logger, so this error
					// shows up in a different log than the certificate list failures.
					Logger.getLogger(ASUtilsRs.class.getName()).log(Level.SEVERE,null,ex);
				}
			}
		}
		return out;
	}		
	
	public static String closeSession(String requestor, ConfigParameter configParameters, String password, String session_id) {
		
		// Uses the same result convention as createSession: "KO", "KO-" plus the exception
		// message, or the gateway's reply.
		String out = "KO";
		if ((configParameters != null) && (configParameters.getUserNameAS() != null) && (!configParameters.getUserNameAS().equals(""))) {
			if((password != null && !password.equals("")) || (!configParameters.getAs_delegated_password().equals(""))){
				UrlClient urlClient = new UrlClient(configParameters.getNetConf());
				GwClient gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(), false, (configParameters.getEnforceMode().equals("S") ? true : false));
				CloseSessionRequest closeSessReq = new CloseSessionRequest();
				Auth auth = new Auth();
				auth.setDomain(configParameters.getUserDomainAS());
				auth.setUser(configParameters.getUserNameAS());
				auth.setUserPWD(password);
				closeSessReq.setIdentity(auth);
				// The session id is sent as given, with no check for null or empty.
				closeSessReq.setSession_id(session_id);
				try {
					out = gwClient.close_session(requestor, closeSessReq);				
				} catch (IOException ex) {
					out =  "KO-"+ex.getMessage();
					Logger.getLogger(ASUtilsRs.class.getName()).log(Level.SEVERE,null,ex);
				}
			}
		}
		return out;		
	}		
	
	
	/**
	 * This method returns the key from the certificate list of the user
	 * 
	 * @param Session_Id
	 * @param configParameters
	 * @param password
         * @return the key, or null if it could not be retrieved
	 */
	public static String retrivePin(String Session_Id, ConfigParameter configParameters, String password){
		// Null means any failure: missing configuration, empty credentials, a connection error or
		// a non-OK status.
		String out = null;
		String server = null;
		if ((configParameters != null)
				&& (configParameters.getUserNameAS() != null)
				&& (!configParameters.getUserNameAS().equals(""))) {
			if ((password != null && !password.equals(""))
					|| (!configParameters.getAs_delegated_password().equals(
							""))) {
				// solo il server primario
				server = configParameters.getServerAS();
				UrlClient urlClient = new UrlClient(
						configParameters.getNetConf());
				GwClient gwClient = new GwClient(urlClient, logger, null,
						ArubaTrustStore.getTSRS(), false,
						(configParameters.getEnforceMode().equals("S") ? true
								: false));
				CertsListRequest certlistRequest = new CertsListRequest();
				Auth auth = new Auth();
				auth.setDomain(configParameters.getUserDomainAS());
				auth.setUser(configParameters.getUserNameAS());
				auth.setUserPWD(password);
				if ((configParameters.getAs_delegated_user() != null)
						&& (!configParameters.getAs_delegated_user().equals(""))) {
					auth.setDelegated_user(configParameters
							.getAs_delegated_user());
					auth.setDelegated_password(configParameters
							.getAs_delegated_password());
					auth.setDelegated_domain(configParameters
							.getAs_delegated_domain());
				}
				certlistRequest.setIdentity(auth);
				configParameters.getASMUSTURL();
				CertListResponse resp = null;
				try {
					resp = gwClient.certlistop(server, certlistRequest);
				} catch (IOException e) {
					logger.error("Errore Primario");
				}
				if (resp != null) {
					if (resp.getStatus().equals("OK")) {

						// The key comes from the same certificate list reply that checkPassword
						// and certList read.
						out = resp.getKey();
					}
				}
			}
		}
		return out;
	}	
		
	public static String retriveTempPin(ConfigParameter configParameters, String otp){
		
		
		// Returns "KO" when skipped or when both servers fail. On "OK" it returns the temporary
		// password. Otherwise it returns the non-OK status string itself, so callers must tell a
		// password apart from a status.
		String out = "KO";
		String server = null;
		String server2 = null;
		// random può cominciare da S1 o S2 e passa al successivo in caso di errore
		if ((configParameters != null) && (configParameters.getUserNameAS() != null) && (!configParameters.getUserNameAS().equals(""))) {
			// The otp must be non-null. An empty otp skips the request.
			if(!otp.equals("")){
				if((random.nextInt(2))==0)
				{
					server = configParameters.getServerAS();
					server2 = configParameters.getServerAS2();
				}else{
					server = configParameters.getServerAS2();
					server2 = configParameters.getServerAS();
				}
				UrlClient urlClient = new UrlClient(configParameters.getNetConf());
				GwClient gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(), false, (configParameters.getEnforceMode().equals("S") ? true : false));
				TempPwdRequest tmpPwdRequest = new TempPwdRequest();
				Auth auth = new Auth();
				auth.setDomain(configParameters.getUserDomainAS());
				auth.setUser(configParameters.getUserNameAS());
				// Authenticates with the password stored in the configuration plus the caller's
				// otp, not with a caller-supplied password.
				auth.setUserPWD(configParameters.getPasswordAS());
				auth.setOtpPwd(otp);
				tmpPwdRequest.setIdentity(auth);
				configParameters.getASMUSTURL();
				TempPwdResponse resp = null;
				try {
					resp = gwClient.temppwd(server, tmpPwdRequest);
				} catch (IOException e) {
					logger.error("Errore Primario");
					logger.error(null, e);
					// Se purtroppo fallisce facciamo il secondo server.
					try{
						resp = gwClient.temppwd(server2, tmpPwdRequest);
					} catch (IOException e2) {
						logger.error("Errore Secondario");
						logger.error(null, e2);
					}
				}
				
				if(resp != null){
					if(resp.getStatus().equals("OK")){
						out = resp.getTmppwd();

					}else{
						out = resp.getStatus();
					}
				}
			}
		}
		
		return out;		
	}
	
	public static String sendCred(ConfigParameter configParameters, String typeAuth){
		
		
		// Returns "KO" when skipped or when both servers fail. Otherwise it returns the raw
		// send_credential reply without checking it.
		String out = "KO";
		String server = null;
		String server2 = null;
		// random può cominciare da S1 o S2 e passa al successivo in caso di errore
		if ((configParameters != null) && (configParameters.getUserNameAS() != null) && (!configParameters.getUserNameAS().equals(""))) {
			// typeAuth is forwarded as the credential type and must be non-null. An empty value
			// skips the request.
			if(!typeAuth.equals("")){
				if((random.nextInt(2))==0)
				{
					server = configParameters.getServerAS();
					server2 = configParameters.getServerAS2();
				}else{
					server = configParameters.getServerAS2();
					server2 = configParameters.getServerAS();
				}
				UrlClient urlClient = new UrlClient(configParameters.getNetConf());
				GwClient gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(), false, (configParameters.getEnforceMode().equals("S") ? true : false));
				SendCredential send_credential_req = new SendCredential();
				Auth auth = new Auth();
				auth.setDomain(configParameters.getUserDomainAS());
				auth.setUser(configParameters.getUserNameAS());
				auth.setUserPWD(configParameters.getPasswordAS());
				send_credential_req.setIdentity(auth);
				send_credential_req.setTypeAuth(typeAuth);
				configParameters.getASMUSTURL();
				String resp = null;
				try {
					resp = gwClient.send_credential(server, send_credential_req);
					} catch (IOException e) {
					logger.error("Errore Primario");
					logger.error(null, e);
					// Se purtroppo fallisce facciamo il secondo server.
					try{
						resp = gwClient.send_credential(server2, send_credential_req);
					} catch (IOException e2) {
						logger.error("Errore Secondario");
						logger.error(null, e2);
					}
				}
				
				if(resp != null){
						out = resp;
				}
			}
		}
		
		return out;		
	}		
		
	public static String verifyPin(ConfigParameter configParameters, String otp){
		// Same contract as sendCred: "KO" or the raw verify_otp reply, returned unchecked.
		String out = "KO";
		String server = null;
		String server2 = null;
		// random può cominciare da S1 o S2 e passa al successivo in caso di errore
		if ((configParameters != null) && (configParameters.getUserNameAS() != null) && (!configParameters.getUserNameAS().equals(""))) {
			if(!otp.equals("")){
				if((random.nextInt(2))==0)
				{
					server = configParameters.getServerAS();
					server2 = configParameters.getServerAS2();
				}else{
					server = configParameters.getServerAS2();
					server2 = configParameters.getServerAS();
				}
				UrlClient urlClient = new UrlClient(configParameters.getNetConf());
				GwClient gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(), false, (configParameters.getEnforceMode().equals("S") ? true : false));
				// The stored configuration password and the caller's otp go in a StrongCredential
				// request, not a TempPwdRequest as in retriveTempPin.
				StrongCredential strg_credential_req = new StrongCredential();
				Auth auth = new Auth();
				auth.setDomain(configParameters.getUserDomainAS());
				auth.setUser(configParameters.getUserNameAS());
				auth.setUserPWD(configParameters.getPasswordAS());
				auth.setOtpPwd(otp);
				strg_credential_req.setIdentity(auth);
				configParameters.getASMUSTURL();
				String resp = null;
				try {
					resp = gwClient.verify_otp(server, strg_credential_req);
					} catch (IOException e) {
					logger.error("Errore Primario");
					logger.error(null, e);
					// Se purtroppo fallisce facciamo il secondo server.
					try{
						resp = gwClient.verify_otp(server2, strg_credential_req);
					} catch (IOException e2) {
						logger.error("Errore Secondario");
						logger.error(null, e2);
					}
				}
				
				if(resp != null){
						out = resp;
				}
			}
		}
		
		return out;
	}
		
	public static CNSSession openCNSSession(ConfigParameter configParameters, String userName, String domain, byte[] blob){
		
		// Error code -4 is the default. It remains when the blob is null or empty, when both
		// servers fail, or when the status is neither "OK" nor one of the four mapped KO codes.
		CNSSession out = new CNSSession();
 		out.setError_code(-4);
 		String server = null;
		String server2 = null;
		// random può cominciare da S1 o S2 e passa al successivo in caso di errore
		if ((blob != null) && (blob.length > 0))
		{
			if((random.nextInt(2))==0)
			{
				server = configParameters.getServerAS();
				server2 = configParameters.getServerAS2();
			}else{
				server = configParameters.getServerAS2();
				server2 = configParameters.getServerAS();
			}
			UrlClient urlClient = new UrlClient(configParameters.getNetConf());
			GwClient gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(), false, (configParameters.getEnforceMode().equals("S") ? true : false));
			TempPwdRequestEx tmpPwdRequest = new TempPwdRequestEx();
			Auth auth = new Auth();
			auth.setDomain(configParameters.getUserDomainAS());
			// The identity uses the configured user and domain. The userName and domain parameters
			// are never sent and only get copied into the result.
			auth.setUser(configParameters.getUserNameAS());			
			tmpPwdRequest.setIdentity(auth);
			// The credential type is fixed to "CNS2" and the blob travels as the credential. No
			// password or otp is set.
			tmpPwdRequest.setTypeAuth("CNS2");
			tmpPwdRequest.setBlobvalue(blob);
			configParameters.getASMUSTURL();
			TempPwdResponseEx resp = null;
			try {
				resp = gwClient.temppwd_ext(server, tmpPwdRequest);
			} catch (IOException e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				// Se purtroppo fallisce facciamo il secondo server.
				try{
					resp = gwClient.temppwd_ext(server2, tmpPwdRequest);
				} catch (IOException e2) {
					logger.error("Errore Secondario");
					logger.error(null, e2);
				}
			}
			
			if(resp != null){
				if((resp != null) && (resp.getStatus().equals("OK"))){
					// A fresh object replaces the default. The service's cns_session goes into
					// tmp_password and its tmppwd into tmp_otp, with error code 0.
					out = new CNSSession();
					out.setTmp_password(resp.getCns_session());
					out.setTmp_otp(resp.getTmppwd());
					out.setUser_name(userName);
					out.setDomain(domain);
					out.setError_code(0);
				}else{
					// Example: status "KO-0003" sets error code 3. Any other status keeps -4.
					if(resp != null)
						if(resp.getStatus().equals("KO-0001"))
							out.setError_code(1);
						else if(resp.getStatus().equals("KO-0002"))
							out.setError_code(2);
						else if(resp.getStatus().equals("KO-0003"))
							out.setError_code(3);
						else if(resp.getStatus().equals("KO-0004"))
							out.setError_code(4);
				}	
			}				
		
		}
		return out;		
	}	

	public static CertListResponseInfo certList(ConfigParameter configParameters, CertsListRequest certListRequest){

		// Stays null unless a server answers with status "OK". The caller's request object is sent
		// as is, including its identity.
		CertListResponseInfo out = null;
		CertListResponse resp = null;
		String serverFinal = null;
		String server = null;
		String server2 = null;
		// random può cominciare da S1 o S2 e passa al successivo in caso di errore
		if ((configParameters != null) && (configParameters.getUserNameAS() != null) && (!configParameters.getUserNameAS().equals(""))) {		
				// When an override URL is configured, only that URL is tried and server2 stays
				// null. Otherwise the two servers are ordered at random as in the other methods.
				if(configParameters.getASMUSTURL() != null)
					server = configParameters.getASMUSTURL();
				else{
					if((random.nextInt(2))==0)
					{
						server = configParameters.getServerAS();
						server2 = configParameters.getServerAS2();
					}else{
						server = configParameters.getServerAS2();
						server2 = configParameters.getServerAS();
					}	
				}
				UrlClient urlClient = new UrlClient(configParameters.getNetConf());
				GwClient gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(), false, (configParameters.getEnforceMode().equals("S") ? true : false));
								
				try {
					resp = gwClient.certlistop(server, certListRequest);
					// Assigned only after certlistop returns, so serverFinal always names the
					// server that actually answered.
					serverFinal = server;
					} catch (IOException e) {
					logger.error("Errore Primario");
					logger.error(null, e);
					// Se fallisce e non è specificato un URL ASM facciamo il secondo server.
					if(configParameters.getASMUSTURL() == null){
						try{
							resp = gwClient.certlistop(server2, certListRequest);
							serverFinal = server2;
						} catch (IOException e2) {
							logger.error("Errore Secondario");
							logger.error(null, e2);
						}	
					}
				}
				if(resp != null){
					if(resp.getStatus().equals("OK")){
						// Copies every response field into the subclass so that the caller also
						// learns which service URL answered.
						out = new CertListResponseInfo();
						out.setCertlist(resp.getCertlist());
						out.setDescription(resp.getDescription());
						out.setKey(resp.getKey());
						out.setReturn_code(resp.getReturn_code());
						out.setStatus(resp.getStatus());
						out.setServiceurl(serverFinal);
						
					}
				}				
		
		}
		return out;		
	}	

}
