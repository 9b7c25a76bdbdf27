/*
 * Adapts a remote signing service to the generic token interface, so callers can sign through a
 * gateway client instead of holding the private keys locally. Either initializeLib or the full
 * constructor sets up the shared state: the Auth identity, the gateway client, the chosen endpoint
 * in selected_url and the certificate list in cert_resp. openSession, or overrideSessionPin, then
 * stores a temporary password in session_resp. doSign and the two verified-signature methods send
 * that password to the same endpoint, so the order is initialize, open the session, then sign.
 * Most key-management and storage operations are not supported and throw CapiException with code
 * 1004.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.asb.gw.GwClient;
import zalmeno.asb.gw.GwClientI;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.ralvanex.urlutils.ArubaTrustStore;
import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.Certificato;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * Token object for a Remote Signature Server.
 */

public class RemoteSignatureToken extends TokenSpi
		implements VerifiedSignatureToken {

	/**
	 * logger instance
	 */
	private static Logger logger = Trace.getLogger("ASToken");;

	public static final String TOKEN_RS = "RemoteSignatureToken";

	/**
	 * PIN and RSA length limits are only reported through their getters; openSession does not
	 * check the pin against them.
	 */
	private static final int MAX_PIN_LENGHT = 100;
	private static final int MIN_PIN_LENGHT = 0;
	private static final int MAX_RSA_KEY_LENGTH = 2048;
	private static final int MIN_RSA_KEY_LENGTH = 768;

	/**
	 * Every instance reports this same serial number.
	 */
	private static final String SERIAL_NUMBER = "0";

	/**
	 * Set by openPublicSession and overrideSessionPin, it makes isSessionOpen true even when there
	 * is no OK temporary-password response.
	 */
	private boolean public_session_open = false;

	/**
	 * Primary and secondary endpoints from args[0] and args[1]; initializeLib uses them only while
	 * it fetches the certificate list.
	 */
	private String app1_url = "";
	private String app2_url = "";

	/**
	 * Endpoint for every call after initialization: either the forced URL, the endpoint whose
	 * certificate-list call succeeded, or a value set through setSelected_url.
	 */
	private String selected_url = "";
	private String user;
	private String domain;
	private String password;
	private String cns_otp;
	private String delegated_user;
	private String delegated_domain;
	private String delegated_password;
	private String application_user;
	private String application_password;
	/**
	 * Its only use is the coin flip in initializeLib that decides which endpoint is tried first.
	 */
	Random rand = new Random();

	/**
	 * Default network configuration used for new clients
	 */
	private static NetworkConfig netConf = new NetworkConfig();
	private UrlClient net_client = null;

	/**
	 * Gateway client that performs every remote operation; it is null until the full constructor
	 * or initializeLib has run.
	 */
	private GwClientI client = null;
	/**
	 * Certificate list that getCert, getPrivateKey, listObjects and exist read; a null value means
	 * initialization has not fetched one.
	 */
	private CertListResponse cert_resp = null;
	/**
	 * Temporary-password response from openSession; null means no signing session, and the signing
	 * methods read its password.
	 */
	private TempPwdResponse session_resp = null;
	private String[] auth_methods = null;
	/**
	 * One Auth object is reused by every request and changed in place: openSession writes the pin
	 * into its OTP field, and each signing call overwrites that field with the temporary password.
	 */
	private Auth identity = null;
	private ApplicationAuth  appidentity = null;
	private boolean enforce_mode = true;

	/**
	 * Leaves client, identity and cert_resp null, so initializeLib must run before any method that
	 * talks to the server.
	 */
	public RemoteSignatureToken() {

	}

	/**
	 * Builds the same state as initializeLib without any network call. It creates a one-entry
	 * certificate list that holds the given cert under the given alias, so getCert and
	 * getPrivateKey work at once. Unlike initializeLib, it throws nothing when both the password
	 * and the delegation are missing.
	 */
	public RemoteSignatureToken(String user, String domain,
			String password, String cns_otp, String delegated_user,
			String delegated_domain, String delegated_password,
			String selected_url, byte[] cert, String alias, boolean enforce_mode, String applicationusername,
			String applicationpassword,String basicAuthUser, String basicAuthPwd) {

		this.user = user;
		this.domain = domain;
		this.password = password;
		this.cns_otp = cns_otp;

		this.delegated_user = delegated_user;
		this.delegated_domain = delegated_domain;
		this.delegated_password = delegated_password;
		this.selected_url = selected_url;
		this.enforce_mode = enforce_mode;
		application_user = applicationusername;
		application_password = applicationpassword;
		
		// Only the status of the built list is set; its return code is never filled in here.
		cert_resp = new CertListResponse();
		cert_resp.setStatus("OK");
		Certificato[] certl = new Certificato[1];
		Certificato c = new Certificato();
		c.setContent(cert);
		c.setId(alias);
		certl[0] = c;
		cert_resp.setCertlist(certl);
		identity = new Auth();
		identity.setDomain(domain);
		identity.setUser(user);
		if (cns_otp != null)
			identity.setOtpPwd(cns_otp);

		// A non-empty password takes precedence, and the delegated triple is attached only when no
		// usable password exists and delegated_password is non-null.
		if ((password != null) && (!password.equals(""))) {
			identity.setUserPWD(password);
		} else {
			if (delegated_password != null) { // I put the optional delegated
												// user/delegated_domain

				identity.setDelegated_user(delegated_user);
				identity.setDelegated_domain(delegated_domain);
				identity.setDelegated_password(delegated_password);
			}
		}
		
		// The static default config is read at construction, so a later setDefaultNetworkConfig
		// call does not affect this client.
		net_client = new UrlClient(RemoteSignatureToken.netConf);
		URLCredentials creds = null;
		if (basicAuthUser != null && !basicAuthUser.isEmpty() && basicAuthPwd != null && !basicAuthPwd.isEmpty())
			creds = new URLCredentials(basicAuthUser, basicAuthPwd, null, null);
		// Basic-auth credentials are passed only when both user and password are non-empty; the
		// trust store is chosen by the domain value.
		client = GwClient.getInstance(net_client, logger, creds, ArubaTrustStore.getTSRS(domain),false, enforce_mode,user);

	}

	/**
	 * Utility method to resolve parameters.<br>
	 * If the array has the specified length and the element at the specified
	 * position is not null returns it, otherwise returns null
	 * 
	 * @param args
	 *            the arguments array
	 * @param index
	 *            the element index
	 * @return the corresponding element or null if no element exist
	 */
	private String argsResolver(String args[], int index) {
		// Tolerates short arrays: with a five-element args array, index 7 yields null instead of
		// an out-of-bounds error.
		if (args.length < index + 1 || args[index] == null)
			return null;
		else
			return args[index];
	}

	/**
	 * Parses the fifteen positional arguments, validates the URLs, builds the identity, fetches
	 * the certificate list from an endpoint that answers, then loads the available auth methods
	 * and maps a failed list return code to a CapiException.
	 */
	@Override
	public void initializeLib(String[] args) throws CapiException {
		initProviders(this);
		net_client = new UrlClient(RemoteSignatureToken.netConf);

		// args[0] -> app1 url
		// args[1] -> app2 url (optional)
		// args[2] -> forced url (optional)
		// args[3] -> user
		// args[4] -> domain
		// args[5] -> password
		// args[6] -> cns_otp
		// args[7] -> delegated_user
		// args[8] -> delegated_domain
		// args[9] -> delegated_password
		// args[10] -> enforce_mode ("S")
		// args[11] -> application user
		// args[12] -> application password
		// args[13] -> basic auth user
		// args[14] -> basic auth password
		if ((args == null) || (args.length < 5) || (args[0] == null) || (args[1] == null) || (args[3] == null)
				|| (args[4] == null) 
				|| (
						argsResolver(args, 5) == null 
						&& ( 
								(argsResolver(args, 7) == null) || argsResolver(args, 8) == null ||  argsResolver(args, 9)==null						
						)
				)
		) {
			// Rejected with 1001 when there are fewer than five arguments, when args[0], args[1],
			// args[3] or args[4] is null, or when the password is null and any of the three
			// delegated values is missing. Example: a null password with only the delegated user
			// and domain fails here.
			throw new CapiException("Wrong args", 1001);
		}

		try {

			// The primary URL is required and a blank value gives 1002. The URL object is built
			// only to check the syntax and is then discarded.
			app1_url = argsResolver(args, 0);
			if ((app1_url == null) || app1_url.trim().equals(""))
				throw new CapiException("Not valid URL: \"" + app1_url + "\"", 1002);

			new URL(app1_url);
			logger.debug("App1 url: " + app1_url);

		} catch (MalformedURLException e) {
			throw new CapiException("Not valid URL: \"" + app1_url + "\"", 1002);
		}

		try {

			// Optional: a null or blank secondary URL skips validation, and only a malformed
			// non-blank value is rejected.
			app2_url = argsResolver(args, 1);
			if (app2_url != null && !app2_url.trim().equals("")) {
				new URL(app2_url);
				logger.debug("App2 url: " + app2_url);

			}
		} catch (MalformedURLException e) {
			throw new CapiException("Not valid URL: \"" + app2_url + "\"", 1002);
		}

		try {

			// A non-blank forced URL later bypasses endpoint selection entirely.
			selected_url = argsResolver(args, 2);
			if (selected_url != null && !selected_url.trim().equals("")) {
				new URL(selected_url);
				logger.debug("Forced url: " + selected_url);

			}
		} catch (MalformedURLException e) {
			throw new CapiException("Not valid URL: \"" + args[2] + "\"", 1002);
		}

		user = argsResolver(args, 3);
		domain = argsResolver(args, 4);
		password = argsResolver(args, 5);
		cns_otp = argsResolver(args, 6);
		// Defaults to true when the argument is absent; any present value other than "S", for
		// example "N", turns it off.
		enforce_mode = argsResolver(args, 10) == null || argsResolver(args, 10).equals("S");

		String basicAuthUser = argsResolver(args, 13);
		String basicAuthPwd = argsResolver(args, 14);

		URLCredentials creds = null;
		if (basicAuthUser != null && !basicAuthUser.isEmpty() && basicAuthPwd != null && !basicAuthPwd.isEmpty())
			creds = new URLCredentials(basicAuthUser, basicAuthPwd, null, null);
		
		// The gateway client is created here, before the delegated and application fields below
		// are read, and receives only the user and domain-based trust store.
		client = GwClient.getInstance(net_client, logger, creds, ArubaTrustStore.getTSRS(domain),false, enforce_mode,user);
		// serve per utilizzare la temppwd utilizzando un user delegato
		delegated_user = argsResolver(args, 7);
		delegated_domain = argsResolver(args, 8);
		delegated_password = argsResolver(args, 9);

		// user per la gestione del token server,
		application_user = argsResolver(args, 11);

		// password per la gestione del token server,
		application_password = argsResolver(args, 12);

		// The identity is rebuilt from scratch, so a second initializeLib call does not carry over
		// any earlier credentials.
		CertsListRequest req = new CertsListRequest();
		identity = new Auth();
		identity.setDomain(domain);
		identity.setUser(user);
		if (cns_otp != null)
			identity.setOtpPwd(cns_otp);

		if ((password != null) && (!password.equals(""))) {
			identity.setUserPWD(password);
		} else {
			if (delegated_password != null) { // I put the optional delegated
												// user/delegated_domain
				identity.setDelegated_user(delegated_user);
				identity.setDelegated_domain(delegated_domain);
				identity.setDelegated_password(delegated_password);
			} else {
				// Reached when the password is an empty string, which passes the earlier null
				// check, and delegated_password is null; this gives 1002.
				throw new CapiException("Wrong Password", 1002);
			}

		}
		// Application credentials are attached only when both the user and the password are
		// non-empty.
		if (application_user != null && !"".equals(application_user) && application_password != null
				&& !"".equals(application_password)) {
			appidentity = new ApplicationAuth();
			appidentity.setApplicationuser(application_user);
			appidentity.setApplicationpassword(application_password);
			identity.setAppidentity(appidentity);
		}
		req.setIdentity(identity);
		// A forced URL is tried alone: a null response or an IOException is fatal, with no
		// fallback.
		if (selected_url != null && !selected_url.trim().equals("")) {

			try {
				cert_resp = client.certlistop(selected_url, req);
				if (cert_resp == null) {
					throw new CapiException("Network Error", -2147483136);
				}
			} catch (IOException ex) {
				throw new CapiException("Network Error", -2147483136);
			}
		} else if (rand.nextInt() % 2 != 0 && app2_url != null && !app2_url.trim().equals("")) {
			try {
				cert_resp = client.certlistop(app2_url, req);
			} catch (IOException ex) {
				// The first failure is only logged, so cert_resp stays null and the fallback to
				// the other endpoint runs.
				logger.error(ex.getMessage(), ex);
			}
			if (cert_resp == null) {
				try {
					cert_resp = client.certlistop(app1_url, req);
					if (cert_resp == null) {
						throw new CapiException("Network Error", -2147483136);
					}
					// selected_url changes only after a call returns a non-null list, so it always
					// names the endpoint that answered.
					selected_url = app1_url;
				} catch (IOException ex) {
					throw new CapiException("Network Error", -2147483136);

				}
			} else {
				selected_url = app2_url;
			}

		} else {
			// This branch tries the primary endpoint first. The secondary one is used as a
			// fallback only when app2_url is non-null, and a failure there is fatal.
			try {
				cert_resp = client.certlistop(app1_url, req);
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
			if (cert_resp == null) {

				if (app2_url != null) {
					try {
						cert_resp = client.certlistop(app2_url, req);
						if (cert_resp == null) {
							throw new CapiException("Network Error", -2147483136);
						}
						selected_url = app2_url;
					} catch (IOException ex) {
						throw new CapiException("Network Error", -2147483136);
					}
				}
			} else {
				selected_url = app1_url;
			}
		}

		logger.debug("Selezionato URL :" + selected_url);

		try {
			// The auth methods are queried at the endpoint just selected. An IOException is only
			// logged, so getAuth_methods can return null afterwards.
			auth_methods = client.auth_methods(selected_url, identity);

			if (auth_methods != null) {

				for (String method : auth_methods) {
					logger.debug("Method enable :" + method);
				}
			}
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		}

		// Any return code other than "0000" aborts initialization: "0002" gives 2016, "0021" gives
		// 2017, and every other code gives 2013. A null cert_resp skips this check.
		if ((cert_resp != null) && (!cert_resp.getReturn_code().equals("0000"))) {
			if (cert_resp.getReturn_code().equals("0002")) {
				throw new CapiException("Invalid Password", 2016);
			} else {

				if (cert_resp.getReturn_code().equals("0021")) {
					throw new CapiException("Password Expired", 2017);
				} else {
					throw new CapiException("Invalid User", 2013);
				}

			}
		}

	}

	/**
	 * The tokenSoftSia flag is ignored; the call simply delegates to initializeLib(args).
	 */
	public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
		logger.debug("initializeLib() with tokenSoftSia parameter");
		initializeLib(args);
	}

	@Override
	public void finalizeLib() {

		// Only clears the local session state; the gateway client and the certificate list stay in
		// place.
		try {
			closeSession();
		} catch (CapiException e) {
			logger.debug("Error closing session: " + e.getMessage());

		}
	}

	@Override
	public String[] getLibInfo() {

		// Nine fixed entries in this order: token type, library name, description, version,
		// library manufacturer, slot description, slot manufacturer, token model, token
		// manufacturer.
		String[] info = new String[9];
		String tokenType = "Remote Signature";
		String libraryName = "";
		String libraryDescription = "Ellips Remote Signature Token";
		String libraryVersion = "1.0";
		String libraryManufacturer = "Sellatec S.p.A.";
		String slotDescription = "";
		String slotManufacturer = "Sellatec S.p.A.";
		String tokenModel = "";
		String tokenManufacturer = "Sellatec S.p.A.";

		info[0] = tokenType;
		info[1] = libraryName;
		info[2] = libraryDescription;
		info[3] = libraryVersion;
		info[4] = libraryManufacturer;
		info[5] = slotDescription;
		info[6] = slotManufacturer;
		info[7] = tokenModel;
		info[8] = tokenManufacturer;
		return info;

	}

	@Override
	public String getLibName() {
		return null;
	}

	@Override
	public boolean isTokenInserted() throws CapiException {
		// The remote token has no physical presence to check, so it always reports as inserted.
		return true;
	}

	@Override
	public String getLabel() throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving key's information",
				1004);
	}

	@Override
	public String getSerialNumber() throws CapiException {
		return SERIAL_NUMBER;
	}

	@Override
	public int getFreeSpace() throws CapiException {
		// -1 signals that free space is not applicable.
		return -1;
	}

	@Override
	public void changePIN(String oldPin, String newPin) throws CapiException {
		throw new CapiException("Remote Signature doesn't support PIN changing",
				1004);
	}

	@Override
	public void changePUK(String oldPuk, String newPuk) throws CapiException {
		throw new CapiException("Remote Signature doesn't support PUK changing",
				1004);
	}

	@Override
	public int getMaxRSAKeyLength() throws CapiException {
		return MAX_RSA_KEY_LENGTH;
	}

	@Override
	public int getMinRSAKeyLength() throws CapiException {
		return MIN_RSA_KEY_LENGTH;
	}

	@Override
	public void unblockPIN(String PUK, String newPin) throws CapiException {
		throw new CapiException("Remote Signature doesn't support unblocking",
				1004);
	}

	@Override
	public int getMaxPINLen() throws CapiException {
		return MAX_PIN_LENGHT;
	}

	@Override
	public int getMinPINLen() throws CapiException {
		return MIN_PIN_LENGHT;
	}

	// L'openSession corrisponde alla richiesta di temppwd

	@Override
	public void openSession(boolean asSO, String pin) throws CapiException {

		// Reopening discards the previous temporary password before a new one is requested.
		if (isSessionOpen()) {
			closeSession();
		}
		try {
			TempPwdRequest req = new TempPwdRequest();
			// The application identity is rebuilt on each call, so changes made through the
			// application credential setters take effect on the next session.
			appidentity = null;
			if (application_user != null && !"".equals(application_user) && application_password != null
					&& !"".equals(application_password)) {
				appidentity = new ApplicationAuth();
				appidentity.setApplicationuser(application_user);
				appidentity.setApplicationpassword(application_password);
			}
			identity.setAppidentity(appidentity);
			// The pin is sent as the OTP and replaces any cns_otp set during initialization.
			identity.setOtpPwd(pin);
			req.setIdentity(identity);
			session_resp = client.temppwd(selected_url, req);
			if (session_resp == null) {
				throw new CapiException("Network Error", -2147483136);
			} else {
				// The specific prefixes are tested before the generic "KO". For example "KO-3"
				// gives 2014, "KO-10" matches "KO-1" and gives 2013, and "KO-9" gives 1003. Other
				// statuses do not throw, but isSessionOpen counts the session as open only when
				// the status starts with "OK".
				if (session_resp.getStatus().startsWith("KO-2")) {
					throw new CapiException("Invalid Password", 2012);
				} else if (session_resp.getStatus().startsWith("KO-3")) {
					throw new CapiException("Invalid Otp", 2014);
				} else if (session_resp.getStatus().startsWith("KO-1")) {
					throw new CapiException("Invalid User", 2013);
				} else if (session_resp.getStatus().startsWith("KO")) {
					throw new CapiException("Errore interno :" + session_resp.getStatus(),
							1003);
				}
			}

		} catch (IOException ex) {
			throw new CapiException("Network Error", -2147483136);
		}

	}

	@Override
	public void openSession(boolean asSO, String pin, int slot) throws CapiException {
		throw new CapiException("openSession not supported with slot information",
				1004);
	}

	public void openSessionAuthPath(boolean asSO) throws CapiException {
		throw new CapiException("authentication path not supported", 1004);
	}

	public void openPublicSession() throws CapiException {

		// Only sets a local flag; nothing is sent to the server.
		public_session_open = true;
	}

	@Override
	public void closeSession() throws CapiException {
		logger.debug("Closing session");
		// No server call is made: dropping the response ends signing until a new temporary
		// password is obtained.
		session_resp = null;
		public_session_open = false;

	}

	@Override
	public boolean isSessionOpen() throws CapiException {
		// True for an OK temporary-password response, or when the public flag was set by
		// openPublicSession or overrideSessionPin.
		return (session_resp != null && session_resp.getStatus().startsWith("OK")) || public_session_open;
	}

	@Override
	public byte[] getData(String alias) throws CapiException {
		throw new CapiException("Remote Signature doesn't support exporting certificates",
				1004);
	}

	@Override
	public void setData(String alias, byte[] data, int mode) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing genric data",
				1004);
	}

	@Override
	public String getCert(String alias) throws CapiException {
		// Returns the matching certificate's content as Base64 text, or null when there is no list
		// or no id equals the alias.
		if (cert_resp != null) {
			for (Certificato cert : cert_resp.getCertlist()) {

				if (cert.getId().equals(alias))
					return new String(Base64.encode(cert.getContent()));
			}
		}

		return null;
	}

	@Override
	public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException {
		throw new CapiException("Remote Signature doesn't support setting certificates into the token",
				1004);
	}

	@Override
	public boolean canImport() {
		return false;
	}

	@Override
	public boolean canExport(String alias) {
		return false;
	}

	@Override
	public int canUnblock() {
		return 0;
	}

	@Override
	public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException {
		throw new CapiException("Remote Signature doesn't support generating key pair",
				1004);
	}

	@Override
	public String impCred(String alias, PrivateKey sk, int type, int mode) throws CapiException {
		throw new CapiException("Remote Signature doesn't support importing credentials",
				1004);
	}

	@Override
	public PrivateKey expCred(String alias) throws CapiException {

		throw new CapiException("Remote Signature doesn't support exporting a PrivateKey",
				1004);
	}

	@Override
	public PublicKey getPublicKey(String alias) throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving public keys",
				1004);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) throws CapiException {
		// Returns a key handle that holds no key material. It carries the alias, the RSA modulus
		// taken from the certificate, and a link to this token; the cast assumes the certificate
		// holds an RSA public key.
		if (cert_resp != null) {
			for (Certificato cert : cert_resp.getCertlist()) {

				if (cert.getId().equals(alias)) {

					Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);
					// The DER bytes go through getCert's Base64 encoding and are decoded again to
					// build the Certificate.
					Certificate certf = new Certificate(Base64.decode(getCert(alias)));
					ret.setModulus(((RSAPublicKey) certf.getInternalCert().getPublicKey()).getModulus());
					ret.setCryptoDev(this);
					return ret;

				}
			}

		}

		return null;
	}

	@Override
	public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean ckapriv) throws CapiException {
		throw new CapiException("Remote Signature doesn't support installing certificates",
				1004);
	}

	@Override
	public int getKeyUsage(String alias, boolean testCert) throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving key's information",
				1004);
	}

	@Override
	public int getKeyLength(String alias) throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving key's information",
				1004);
	}

	/**
	 * The input must be a DER DigestInfo. Only its hash bytes are sent, without the algorithm
	 * identifier, and they are signed with the temporary password from openSession or
	 * overrideSessionPin.
	 */
	@Override
	public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException {

		try {
			logger.debug("mode:" + mode);
			logger.debug("DigestInfo:" + new String(Base64.encode(digest)));
			logger.debug("alias:" + alias);
			ASN1Sequence seq = ASN1Sequence.getInstance(digest);
			DigestInfo dinfo = new DigestInfo(seq);
			logger.debug("digest:" + new String(Base64.encode(dinfo.getDigest())));

			SignRequest req = new SignRequest();
			appidentity = null;
			if (application_user != null && !"".equals(application_user) && application_password != null
					&& !"".equals(application_password)) {
				appidentity = new ApplicationAuth();
				appidentity.setApplicationuser(application_user);
				appidentity.setApplicationpassword(application_password);
			}
			identity.setAppidentity(appidentity);
			identity.setOtpPwd(session_resp.getTmppwd());
			req.setIdentity(identity);
			req.setCertID(alias);
			req.setDataToSign(dinfo.getDigest());
			SignResponse resp = client.signop(selected_url, req);
			logger.debug("return_code" + resp.getReturn_code());

			// The response codes are read from one of two tables, chosen by whether the client
			// reports a middleware info URL. Codes not listed, such as "0001" in the first table,
			// fall through to the 1003 error below.
			if ((client.getInfoMiddlewareUrl() == null) || "".equals(client.getInfoMiddlewareUrl())) {
				if (resp.getReturn_code().equals("0000")) {
					return resp.getSignData();
				} else if (resp.getReturn_code().equals("0003")) {
					throw new CapiError("Invalid OTP", 2014);
				} else if (resp.getReturn_code().equals("0019")) {
					throw new CapiError("Signature Timeout", 2020);
				} else if (resp.getReturn_code().equals("0020")) {
					throw new CapiError("Max Request Exceeded", 2021);
				} else if (resp.getReturn_code().equals("0021")) {
					throw new CapiException("Password Expired", 2017);
				}
			} else {
				if (resp.getReturn_code().equals("0000")) {
					return resp.getSignData();
				} else if (resp.getReturn_code().equals("0001")) {
					throw new CapiError("Invalid User", 2013);
				} else if (resp.getReturn_code().equals("0002")) {
					throw new CapiError("Invalid Password", 2012);
				} else if (resp.getReturn_code().equals("0003")) {
					throw new CapiError("Invalid OTP", 2014);
				} else if (resp.getReturn_code().equals("0021")) {
					throw new CapiException("Password Expired", 2017);
				}
			}
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Network Error", -2147483136);
		}
		// Reached only when the return code matched no handled case.
		throw new CapiException("Errore interno", 1003);
	}

	@Override
	public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException {
		throw new CapiException("Remote Signature doesn't support the Decrypt functionality",
				1004);
	}

	@Override
	public String[] listObjects(String expr, byte filter) throws CapiException {
		// Needs a certificate list from initialization or the constructor; without one it throws
		// 10013.
		if (cert_resp == null)
			throw new CapiException("Session not opened", 10013);

		try {
			String[] labels = new String[cert_resp.getCertlist().length];
			if (cert_resp.getCertlist().length == 0)
				return labels;
			int i = 0;
			for (Certificato cert : cert_resp.getCertlist()) {
				String label = cert.getId();
				// getObjectType returns 2 for every alias, so a filter with that bit set keeps
				// every id and any other filter keeps none. expr is a substring test: ids "a1" and
				// "b2" with expr "a" give just "a1".
				if ((getObjectType(label) & filter) != 0 && (expr == null || label.indexOf(expr) >= 0)) {
					labels[i] = label;
					i++;
				}
			}
			if (i == 0)
				return new String[0];
			// Only the matched prefix of the oversized array is copied, so the result never
			// contains null slots.
			String[] res = new String[i];
			for (int j = 0; j < i; j++)
				res[j] = labels[j];

			return res;
		} catch (Exception e) {
			// Any failure, including a CapiException from getObjectType, is logged and rethrown as
			// code 10040.
			logger.debug(null, e);
			throw new CapiException("Internal error", 10040);

		}
	}

	@Override
	public void deleteObject(String alias) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing objects",
				1004);
	}

	@Override
	public byte getObjectType(String alias) throws CapiException {
		// Every listed object is reported as type 2, which is the type listObjects and exist
		// filter on.
		return 2;
	}

	@Override
	public String getObjectID(String alias) throws CapiException {
		return alias;
	}

	@Override
	public int getObjectSize(String alias) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing objects",
				1004);
	}

	@Override
	public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing objects",
				1004);
	}

	/**
	 * Accepts the call and does nothing, so callers do not get an error.
	 */
	@Override
	public void setCert(String alias, Certificate cert, int mode, byte[] id2, boolean ckapriv) throws CapiException {

	}

	@Override
	public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {

	}

	@Override
	public boolean exist(String alias) throws CapiException {
		// Uses filter 2, so every certificate id qualifies; it throws 10013 when there is no
		// certificate list.
		for (String id : listObjects(null, (byte) 2)) {
			if (alias.equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String generateID(String[] args) {

		// Builds "user@domain" from args[3] and args[4]; for example "u1" and "d1" give "u1@d1",
		// and missing entries become "null" through string concatenation.
		return argsResolver(args, 3) + "@" + argsResolver(args, 4);
	}

	public String[] getAuth_methods() {
		return auth_methods;
	}

	@Override

	public byte[] verifiedSignarute(byte[] digest, String alias) throws CapiException {
		// Sends the whole input as signer info with mechanism P7M_SINFO. Unlike doSign, it does
		// not rebuild the application identity, so the identity keeps whatever was attached last.
		// Only "0000" and "0003" are handled, and every other code ends in 1003.
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("signerinfo:" + new String(Base64.encode(digest)));
			}

			SignRequest req = new SignRequest();
			identity.setOtpPwd(session_resp.getTmppwd());
			req.setIdentity(identity);
			req.setCertID(alias);
			req.setDataToSign(digest);
			req.setSignMech("P7M_SINFO");
			SignResponse resp = client.signop(selected_url, req);
			logger.debug("return_code" + resp.getReturn_code());
			if (resp.getReturn_code().equals("0000")) {
				return resp.getSignData();
			} else if (resp.getReturn_code().equals("0003")) {
				throw new CapiError("Invalid OTP", 2014);
			}
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Network Error", -2147483136);
		}
		throw new CapiException("Errore interno", 1003);
	}

	public static void setDefaultNetworkConfig(NetworkConfig conf) {
		// Affects only tokens constructed or initialized afterwards, because each of those builds
		// its client from this config at that moment.
		netConf = conf;
	}

	public String getSelected_url() {
		return selected_url;
	}

	@Override
	public byte[] xmlVerifiedSignarute(byte[] input, String alias) throws CapiException {
		// Same flow as verifiedSignarute, but with mechanism XML_SINFO, so the server receives XML
		// signer info.
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("xml_sinfo:" + new String(Base64.encode(input)));
			}

			SignRequest req = new SignRequest();
			identity.setOtpPwd(session_resp.getTmppwd());
			req.setIdentity(identity);
			req.setCertID(alias);
			req.setDataToSign(input);
			req.setSignMech("XML_SINFO");
			SignResponse resp = client.signop(selected_url, req);
			logger.debug("return_code" + resp.getReturn_code());
			if (resp.getReturn_code().equals("0000")) {
				return resp.getSignData();
			} else if (resp.getReturn_code().equals("0003")) {
				throw new CapiError("Invalid OTP", 2014);
			}
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Network Error", -2147483136);
		}
		throw new CapiException("Errore interno", 1003);
	}

	// Sets the temporary password, creating an open session if none exists
	public void overrideSessionPin(String pin) {
		// Without a prior session, it builds a local OK response so isSessionOpen is true and the
		// signing calls use the given pin as the temporary password. With an existing session,
		// only the password is replaced. Ending it needs closeSession, which clears both the
		// response and the public flag.
		if (session_resp == null) {
			session_resp = new TempPwdResponse();
			session_resp.setStatus("OK");
			session_resp.setDescription("Success");
			public_session_open = true;

		}
		session_resp.setTmppwd(pin);
	}

	public void setSelected_url(String selected_url) {
		// Redirects every later openSession and signing call to this endpoint without any
		// validation.
		this.selected_url = selected_url;
	}

	@Override
	public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key,
			PrivateKey signingKey) throws Exception {
		// Certificate requests cannot be produced by this token; all three variants throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname)
			throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String certReq(String alias, X500Name subject) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public String getApplication_user() {
		// The application credentials are read again at each openSession and doSign, so the
		// setters take effect from the next request.
		return application_user;
	}

	public void setApplication_user(String application_user) {
		this.application_user = application_user;
	}

	public String getApplication_password() {
		return application_password;
	}

	public void setApplication_password(String application_password) {
		this.application_password = application_password;
	}
	
	

}
