package it.ralvanex.ca.driver.sellatec2;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;
import it.ralvanex.ca.driver.CADriver;
import it.ralvanex.ca.driver.CaCertFind;
import it.ralvanex.ca.driver.CaUserFind;
import it.ralvanex.ca.driver.CertInfo;
import it.ralvanex.ca.driver.CertRequest;
import it.ralvanex.ca.driver.CertResponse;
import it.ralvanex.ca.driver.LCMRequest;
import it.ralvanex.ca.driver.LCMRequestType;
import it.ralvanex.ca.driver.LCMResponse;
import it.ralvanex.ca.driver.PortalArubaDriver;
import it.ralvanex.ca.driver.UserData;
import it.ralvanex.ca.driver.Utils;
import it.ralvanex.ca.driver.sellatec2.model.CertificateFields;
import it.ralvanex.ca.driver.sellatec2.model.CertificateInfo;
import it.ralvanex.ca.driver.sellatec2.model.SearchResult;
import it.ralvanex.ca.driver.sellatec2.model.UserInfo;
import it.ralvanex.ca.driver.sellatec2.utils.PortalSellatec2Utils;
import it.ralvanex.ca.driver.exception.CADriverException;
import it.ralvanex.ca.driver.result.CADriverResultEnum;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.pkcs.PKCS10CertificationRequestHolder;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalSellatec2Driver implements CADriver {

	// *** Constants for rest requests URLs. ***

	/**
	 * Path to search users by FC, country and HCRP or get user data by its ID.
	 */
	public final static String RA_USERS_PATH = "users";

	/**
	 * Path to get or update user data.
	 */
	public final static String RA_USER_PATH = "users/%s";

	/**
	 * Path to get a list of certificates belonging to an user.
	 */
	public final static String RA_USER_CERTS_PATH = "certs?pageNumber=%s&userId=%s";

	/**
	 * Path to authorize a certificate.
	 */
	public final static String RA_CERTS_PATH = "certs";

	/**
	 * Path to get details about a certificate.
	 */
	public final static String RA_CERT_PATH = "certs/%s";

	/**
	 * Path to retrieve info about a certificate.
	 */
	public final static String RA_CERT_INFO_PATH = "certs/%s/info";

	/**
	 * Path to retrieve fields about a certificate.
	 */
	public final static String RA_CERT_FIELDS_PATH = "certs/%s/fields";

	/**
	 * Path to suspend a certificate.
	 */
	public final static String CA_SUSPEND = "ca/suspend";

	/**
	 * Path to revoke a certificate.
	 */
	public final static String CA_REVOKE = "ca/revoke";

	/**
	 * Path to resume a certificate.
	 */
	public final static String CA_RESUME = "ca/resume";

	/**
	 * Path to request a certificate already authorized.
	 */
	public final static String CA_REQUEST_HCRP = "ca/requestHcrp";

	/**
	 * Path to request emission of an authorized certificate by its id.
	 */
	public final static String CA_REQUEST_CERTID = "ca/request/%s";

	/**
	 * Path to get info of an emitted certificate.
	 */
	public final static String CA_RETRIEVE = "ca/retrieve";

	/**
	 * Path to delete a certificate.
	 */
	public final static String CA_CERTS_DELETE = "certs/%S";

	// Constants regarding data formats.
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	public final static String JSONUTF8 = "application/json;charset=utf-8";
	public final static String ENCODINGUTF8 = "UTF-8";

	/**
	 * Logger.
	 */
	private static Logger logger = LoggerFactory.getLogger(PortalSellatec2Driver.class);

	/**
	 * Base url to call. Usually has format protocol://hostname[:port]/path/.
	 */
	private String baseUrl = null;

	/**
	 * Keystore which contains client certificate.
	 */
	private KeyStore pkcs12 = null;

	/**
	 * Trust manager factory use to check server certificate.
	 */
	private static HashMap<String, TrustManagerFactory> trustManagerFactorys = new HashMap<String, TrustManagerFactory>();

	/**
	 * Key manager factory used to perform client authentication.
	 */
	private static HashMap<String, KeyManagerFactory> keyManagerFactorys = new HashMap<String, KeyManagerFactory>();

	/**
	 * HTTP client used for the REST calls.
	 */
	private UrlClient client = null;

	private NetworkConfig conf = null;

	private URLCredentials creds = null;

	/**
	 * Class for JSON parsing.
	 */
	private Gson gson = new Gson();

	/**
	 * Indicates if CA user is logged in Portale Aruba.
	 */
	private boolean isLogged = false;

	/**
	 * Factory for certificate and CRL parsing.
	 */
	private static CertificateFactory cf = null;

	/**
	 * Format for dates returned from CA as literal (ex.: not input for CA
	 * methods).
	 */
	private static SimpleDateFormat sdfcerts = null;

	/**
	 * Initializes CA format for dates and the certificate and CRL factory
	 * 
	 */
	static {
		sdfcerts = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			cf = CertificateFactory.getInstance("X509");
		} catch (Throwable t) {
			logger.warn(t.getMessage(), t);
		}
	}

	/**
	 * Resets internal attributes of this Sellatec 2 driver
	 */
	private void reset() {

		pkcs12 = null;
		client = null;
		isLogged = false;

		logger.debug("Sellatec CA v. 2, has been reset.");
	}

	/**
	 * Performs an authorization request to CA.
	 * 
	 * @param userData
	 *            certificate information of user for which the certificate
	 *            should be authorized
	 * @param req
	 *            certificate information for which the certificate should be
	 *            authorized
	 * @param certificateId
	 *            id of an existing certificate whose fields should be used,
	 *            may be <code>null</code> or empty
	 * @throws CADriverException
	 */
	void authCert(UserData userData, CertRequest req, String certificateId) throws CADriverException {
		// Log auth certificate.
		logger.info("Try to authorize cert for user with id " + userData.getUID() + ".");

		// Construct cert request.
		CertRequest certReq = new CertRequest();
		Utils.copyCertRequest(req, certReq);

		certReq.setUid(userData.getUID());

		certReq.setAuthcode(userData.getHcrp());

		// create structure to send information
		CertificateFields certFields = new CertificateFields();

		// Copy user data.
		PortalSellatec2Utils.copyUserData(userData, certFields);

		// Copy req data.
		PortalSellatec2Utils.copyCertificateRequest(certReq, certFields);

		if ((certificateId != null) && (!certificateId.isEmpty())) {
			certFields = getCertificateFields(certificateId);
		}

		// verifica se il formato del codice fiscale è corretto o meno
		certFields.setUserIdentifiedByTIN(true);
		String cfCode = userData.getCF();
		if ((cfCode != null) && (!cfCode.isEmpty())) {
			Pattern r = Pattern.compile("^([PAS|IDC]{3}[a-zA-Z]{2}-.{3,})$");
			Matcher m = r.matcher(cfCode);
			if (m.find()) {
				certFields.setUserIdentifiedByTIN(false);
			}
		}

		// Log and save initial time for performance test.
		logger.info("Start actual certificate authorization NOW.");
		long start = System.currentTimeMillis();

		// Create HTTP call.
		String url = null;
		UrlReturn resCertId = null;

		try {
			if (certFields.isUserIdentifiedByTIN() == false) {
				// checking if documentType has been populated
				if ((userData.getDocumentType() == null) || (userData.getDocumentType().isEmpty())) {
					throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
							.withMsgArgs("documentType must be provided").build();
				}
				// checking if documentCode has been populated
				if ((userData.getDocumentCode() == null) || (userData.getDocumentCode().isEmpty())) {
					throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
							.withMsgArgs("documentCode must be provided").build();
				}
			}
			// certificates of this profile already waiting for authorization
			// (AUT status) are deleted first
			List<CertificateInfo> certs = findUserCertificates(certReq.getUid(), certReq.getProfile());

			List<CertificateInfo> toUnauthorize = new ArrayList();

			for (CertificateInfo cert : certs) {
				if ((cert.getStatus() != null) && (cert.getStatus().equalsIgnoreCase("aut"))) {
					toUnauthorize.add(cert);
				}
			}

			logger.info("Founded {} certificte waiting for authorization with profile {}", toUnauthorize.size(),
					certReq.getProfile());

			for (CertificateInfo cert : toUnauthorize) {
				url = createUrl(baseUrl, String.format(CA_CERTS_DELETE, cert.getCertificateId()));
				RequestData rdate = new RequestData(JSONUTF8);
				rdate.setType("JSON");
				resCertId = client.urlRequest(url, "DELETE", rdate, creds);

				// Critical errors here, should halt all.
				throwOnCAErrorIfNecessary(resCertId);
				if (resCertId.getStatus_code() == 404) {
					logger.error("Unable to delete authorized certificate.");
					throw CADriverException.getBuilder().withResult(CADriverResultEnum.CERT_NOT_FOUND).build();
				}
				logger.info("User with id " + userData.getUID() + ": deleted authorized certificate with id "
						+ gson.fromJson(new String(resCertId.getData()), String.class) + ".");
			}

			// Authorize certificate.
			url = createUrl(baseUrl, RA_CERTS_PATH);
			RequestData rdate = new RequestData(JSONUTF8);
			try {
				rdate.setType("JSON");
				rdate.setPostdata(gson.toJson(certFields).getBytes(ENCODINGUTF8));
			} catch (Exception ex) {
				if (ex instanceof java.io.UnsupportedEncodingException) {
					rdate.setType("JSON");
					rdate.setPostdata(gson.toJson(certFields).getBytes());
				}
			}
			resCertId = client.urlRequest(url, "POST", rdate, creds);

			// Critical errors here, should halt all.
			throwOnCAErrorIfNecessary(resCertId);
		} catch (Throwable t) {
			// Pass forward any previously thrown exception.
			throw t;
		}

		logger.info("Certificate authorization ended NOW. Authorized in {} ms.",
				System.currentTimeMillis() - start);

		// Errors which should halt authorization.
		if (resCertId.getStatus_code() == 404) {
			logger.error("Unable to get user for which the certificate should be authorized.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.USER_NOT_FOUND).build();
		}

		userData.setCertificateId(gson.fromJson(new String(resCertId.getData()), String.class));

		// Conclude.
		logger.info("User with id " + userData.getUID() + ": authorized certificate with id "
				+ gson.fromJson(new String(resCertId.getData()), String.class) + ".");

	}

	/**
	 * Helper method to create from a url and path a string.
	 * 
	 * @param base
	 *            the base url
	 * @param path
	 *            the path
	 * @return the full url with the specified <code>path</code>.
	 */
	private String createUrl(String base, String path) {
		if (base.endsWith("/")) {
			return base + path;
		} else {
			return base + "/" + path;
		}
	}

	/**
	 * Performs emission of an authorized certificate to CA.
	 * 
	 * @param userData
	 *            certificate information of user for which the certificate
	 *            should be emitted
	 * @param certReq
	 *            certificate information of the certificate which should be
	 *            emitted
	 * @return the reference number of the emitted certificate
	 * @throws CADriverException
	 */
	String emitCert(UserData userData, CertRequest certReq) throws CADriverException {
		// Log and save initial time for performance test.
		logger.info("Start actual certificate emission NOW.");

		logger.debug("Emetti Richiesta authword --> {} ", certReq.getProfile());
		logger.debug("Emetti Richiesta CF --> {} ", userData.getCF());
		logger.debug("Emetti Richiesta HCRP --> {} ", "****");

		String retval = "";

		// Save initial time for performance test.
		long start = System.currentTimeMillis();

		// Create url for REST call.

		try {
			try {
				String url = createUrl(baseUrl, CA_REQUEST_HCRP) + "?authword=";
				url += URLEncoder.encode(certReq.getProfile(), ENCODINGUTF8);
				url += "&fiscalnumber=" + URLEncoder.encode(userData.getCF(), ENCODINGUTF8);
				url += "&hcrp=" + URLEncoder.encode(certReq.getAuthcode(), ENCODINGUTF8);
				url += "&pkcs10=" + URLEncoder.encode(certReq.getRequest(), ENCODINGUTF8);

				if ((userData.getCertificateId() != null) && (!userData.getCertificateId().isEmpty())) {
					url = createUrl(baseUrl, String.format(CA_REQUEST_CERTID, userData.getCertificateId())
							+ "?pkcs10=" + URLEncoder.encode(certReq.getRequest(), ENCODINGUTF8));
				}

				if ((certReq.getNotAfter() != null)) {
					url += "&notAfter=" + URLEncoder.encode(DATE_FORMAT.format(certReq.getNotAfter()), ENCODINGUTF8);
				}
				if ((certReq.getSerialeDispositivo() != null) && (!certReq.getSerialeDispositivo().isEmpty())) {
					url += "&cardSerialNumber=" + URLEncoder.encode(certReq.getSerialeDispositivo(), ENCODINGUTF8);
				}

				// Emit certificate and get its reference number.
				UrlReturn resEmitCert = null;
				RequestData rdate = new RequestData(JSONUTF8);
				rdate.setType("JSON");
				resEmitCert = client.urlRequest(url, "GET", rdate, creds);

				// Log and return test results.
				logger.info("Certificate emission ended NOW. Emitted in {} ms.",
						System.currentTimeMillis() - start);
				throwOnCAErrorIfNecessary(resEmitCert);

				retval = gson.fromJson(new String(resEmitCert.getData()), String.class);

				return retval;
			} catch (CADriverException ex) {
				if (ex.getMessage().contains("PKCS10")) {
					logger.error("PKCS10 --> {}" + certReq.getRequest());
					logger.error("end point rest base url: " + baseUrl + " request: " + CA_REQUEST_HCRP
							+ " parametri: ");
					logger.error("authword " + certReq.getProfile());
					logger.error("fiscalnumber " + userData.getCF());
					logger.error("hcrp " + "****");
					logger.error("pkcs10 " + "...");
				}
				throw ex;
			} catch (java.io.UnsupportedEncodingException ex) {

				// non dovrebbe succedere (dovrebbero essere equivalenti),
				// ma per chiarezza gestiscilo

				throw CADriverException.getBuilder().withCause(ex)
						.withMsgArgs(ex.getMessage()).build();
			}

		} finally {

		}

	}

	/**
	 * Performs recovery of an emitted certificate to CA.
	 * 
	 * @param userData
	 *            certificate information of user for which the certificate
	 *            should be emitted
	 * @param certReq
	 *            certificate information of the certificate which should be
	 *            emitted
	 * @param certRefNum
	 *            certificate referenceNumber returned at emission of a
	 *            certificate
	 * @throws CADriverException
	 * 
	 * @return an object representing certificate info
	 */
	CertificateInfo retrieveCert(UserData userData, CertRequest certReq, String certRefNum)
			throws CADriverException {
		// Log and save initial time for performance test.
		logger.info("Start actual certificate retrieval NOW.");

		CertificateInfo retval = new CertificateInfo();

		long start = System.currentTimeMillis();

		// Create url for REST call.

		UrlReturn resRetrieveCert = null;

		try {
			try {
				String url = createUrl(baseUrl, CA_RETRIEVE) + "?authword=";
				url += URLEncoder.encode(certReq.getProfile(), ENCODINGUTF8);
				url += "&referenceNumber=" + URLEncoder.encode(certRefNum, ENCODINGUTF8);
				url += "&userId=" + URLEncoder.encode(userData.getUID(), ENCODINGUTF8);

				// Retrieve the emitted certificate.

				RequestData rdate = new RequestData(JSONUTF8);
				rdate.setType("JSON");
				resRetrieveCert = client.urlRequest(url, "GET", rdate, creds);
				retval = gson.fromJson(new String(resRetrieveCert.getData()), CertificateInfo.class);

				// Log and return test results.
				logger.info("Certificate retrieval ended NOW. Retrieved in {} ms.",
						System.currentTimeMillis() - start);
				throwOnCAErrorIfNecessary(resRetrieveCert);

				return retval;
			} catch (java.io.UnsupportedEncodingException ex) {

				// non dovrebbe succedere (dovrebbero essere equivalenti),
				// ma per chiarezza gestiscilo

				throw CADriverException.getBuilder().withCause(ex)
						.withMsgArgs(ex.getMessage()).build();
			}
		} finally {

		}

	}

	/**
	 * Checks if CA driver is already logged in CA.
	 * 
	 * @throws CADriverException
	 *             if CA driver is not logged in CA
	 */
	private void checkLogin() throws CADriverException {

		if (!isLogged) {
			logger.error("CA app user is not logged in, unable to perform the call.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.NOT_LOGGED_IN).build();
		}

	}

	/**
	 * Get certificate fields.
	 * 
	 * @param certId
	 *            id of the certificate.
	 * @return the info of the certificate.
	 * @throws CADriverException
	 */
	CertificateFields getCertificateFields(String certId) throws CADriverException {

		CertificateFields retval = new CertificateFields();
		String url;
		UrlReturn resCertFields = null;

		url = createUrl(baseUrl, String.format(RA_CERT_FIELDS_PATH, certId));
		RequestData rdate = new RequestData(JSONUTF8);
		rdate.setType("JSON");
		resCertFields = client.urlRequest(url, "GET", rdate, creds);

		// Critical errors here, should halt all.
		throwOnCAErrorIfNecessary(resCertFields);

		// Errors which should halt retrieval.
		if (resCertFields.getStatus_code() == 404) {
			logger.error("Unable to find certificate with id " + certId);
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.CERT_NOT_FOUND).build();
		}

		retval = gson.fromJson(new String(resCertFields.getData()), CertificateFields.class);

		return retval;
	}

	private void printCsrIfNecessary(UrlReturn res, CertRequest certReq) throws CADriverException {
		if (res.getStatus_code() == 400) {

			String err = gson.fromJson(new String(res.getErrordata()), String.class);
			if (err.contains("PKCS10 doesn't match any certificate")) {
				// Unable to fine certificate with that CSR
				// Stop
				logger.error("PKCS10 --> {}" + certReq.getRequest());
			}
		}
	}

	/**
	 * Check if a call to CA caused a critical error and should, consequently be
	 * stopped. The error code will be mapped to a Portale Aruba Driver
	 * internal one.
	 * 
	 * @param res
	 *            the <code>UrlReturn</code> object returned from CA after a
	 *            call.
	 * @param doNotThrownOn
	 *            HTTP status codes which, if returned, should not cause a
	 *            critical error
	 * @throws CADriverException
	 *             if a critical error occurs, with internal error code set
	 *             according to the error.
	 */
	private void throwOnCAErrorIfNecessary(UrlReturn res, Integer... doNotThrownOn) throws CADriverException {

		// HTTP status codes which should not cause a critical error and halt
		// everything.
		List<Integer> doNotThrownOnList = Arrays.asList(doNotThrownOn);

		// HTTP status code 401 means that the authentication provided is
		// wrong or missing
		if ((res.getStatus_code() == 401) && (!doNotThrownOnList.contains(401))) {
			logger.error("Request to Sellatec 2 CA with bad/no authentication: ");
			logger.error(new String(res.getErrordata()));
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.WRONG_AUTHENTICATION).build();
		}

		// HTTP status code 503 means that CA is temporarly not available.
		if ((res.getStatus_code() == 503) && (!doNotThrownOnList.contains(503))) {
			logger.error("Sellatec 2 CA temporary unavailable.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.CA_TEMP_UNAVAILABLE)
					.build();
		}
		// HTTP status code 400 means that an error occurred on foreign CA
		if ((res.getStatus_code() == 400) && (!doNotThrownOnList.contains(400))) {
			logger.error("Malformed request to Sellatec 2 CA:");
			String err = new String(res.getErrordata());
			logger.error(err);

			throw CADriverException.fromCAException(err);
		}
		// Errors which halt everything.
		if ((res.getStatus_code() == 500) && (!doNotThrownOnList.contains(500))) {
			logger.error("Internal server error on request to Sellatec 2 CA:");
			String err = new String(res.getErrordata());
			logger.error(err);

			throw CADriverException.fromCAException(err);
		}
		if (!res.getStatus().equals("OK")) {
			logger.error("Return Status : {}", res.getStatus());

			if (res.getErrordata() != null) {
				String err = new String(res.getErrordata());
				logger.error(err);
			}
			if (res.getErrordata() != null) {
				String err = new String(res.getErrordata());
				logger.error(err);
			} else {
				logger.error("error data null");
			}
			if (res.getStatusMessage() != null) {
				logger.error(res.getStatusMessage());
			}
			logger.error("getStatus_code " + res.getStatus_code());
			// 404 is left to the callers, which tell what was not found
			if ((res.getStatus_code() != 404) && (!doNotThrownOnList.contains(res.getStatus_code()))) {
				throw CADriverException.fromCAException(res.getErrordata() != null ? new String(res.getErrordata()) : res.getStatusMessage());
			}
		}
	}

	/**
	 * Sets properties for the CA driver.
	 * 
	 * <p>
	 * In particular sets the custom logger (if <code>logger</code> is not
	 * <code>null</code>) and configures the <code>lstParameters</code>.
	 * </p>
	 * 
	 * @param lstParameters
	 *            the map of parameters as <code>(key, value)</code>, in
	 *            particular for <code>lstParameters.get(key)</code> <code>key
	 *            </code> is a <code>String</code> representing the name of the
	 *            parameter and <code>value</code> its
	 *            <code>String</code> representation
	 * @param logger
	 *            Custom client logger
	 * @throws CADriverException
	 *             if <code>lstParameters</code> is <code>null</code>
	 */
	@Override
	public void setCAParameters(HashMap<String, String> lstParameters, Logger logger) throws CADriverException {
		// Change the logger factory if one is provided.
		if (logger != null) {
			PortalSellatec2Driver.logger = logger;
		} else {
			logger = PortalSellatec2Driver.logger;
		}

		logger.info("Initializing Sellatec CA v. 2 driver.");

		// If no parameter as been provided then log an error and stop.
		if (lstParameters == null) {
			logger.error("null lstParameters passed for Sellatec CA v. 2, unable to initialize driver!");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.INVALID_ARGS)
					.withMsgArgs("lstParameters cannot be null").build();
		}

		if (isLogged) {
			logger.info("Sellatec CA v. 2 already initialized.");
			return;
		}

		try {

			// Get parameters first.
			baseUrl = lstParameters.get("baseUrl");
			baseUrl = baseUrl + ((baseUrl.endsWith("/")) ? "" : "/");

			logger.debug("Configurazione Drive");

			// Instantiate network configuration.
			conf = new NetworkConfig(null, false);

			// Parameters necessary to reach proxy.
			conf.setProxy(lstParameters.get("proxy"));
			if (lstParameters.get("proxy") != null) {
				logger.debug("Configurazione Proxy " + lstParameters.get("proxy"));
			}
			conf.setAutomaticProxyDiscovery(false);
			conf.setProxyPort(lstParameters.get("proxyport"));
			if (lstParameters.get("proxyport") != null) {
				logger.debug(
						"Configurazione Proxy port" + lstParameters.get("proxyport"));
			}
			conf.setUserProxy(lstParameters.get("proxyuser"));
			conf.setPasswordProxy(lstParameters.get("proxypassword"));
			conf.setPreferBasic(true);

			conf.setReadTimeOut("80000");
			conf.setConnectionTimeOut("25000");

			if (System.getProperty("zalmeno.urlutils.defaultprovider") != null) {
				conf.setProvidername("ApacheHttpClientProvider");
				System.setProperty("http.auth.preference", "BASIC");
			}

			KeyStore ks = KeyStore.getInstance("PKCS12");

			logger.debug("path certificato autenticazione :{}",
					lstParameters.get("KeyStore"));
			ks.load(new FileInputStream(lstParameters.get("KeyStore")),
					lstParameters.get("KeyPwd").toCharArray());
			creds = new URLCredentials(null, null, ks, lstParameters.get("KeyPwd"));
			client = new UrlClient(conf, logger);
		} catch (Exception ex) {
			java.util.logging.Logger.getLogger(PortalArubaDriver.class.getName())
					.log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Logs in CA user to the Sellatec CA v. 2 service.
	 * 
	 * @return <code>true</code> if login to Sellatec CA v. 2 succeeds or the
	 *         driver is already logged in, <code>false</code> otherwise
	 * @throws CADriverException
	 *             if an error occurred at call, in particular the exception
	 *             contains the internal error code set according to the error
	 */
	@Override
	public boolean login() throws CADriverException {

		logger.info("Trying to login to Sellatec CA v. 2 service.");

		boolean ret = isLogged;

		// If not already logged.
		if (!isLogged) {
			UrlReturn res = null;

			try {
				try {
					// Create the call to login.
					String url = createUrl(baseUrl, RA_USERS_PATH);
					url += "?userId=" + URLEncoder.encode("0", ENCODINGUTF8);
					RequestData rdate = new RequestData(JSONUTF8);
					rdate.setType("JSON");
					res = client.urlRequest(url, "GET", rdate, creds);

					throwOnCAErrorIfNecessary(res);
					if (res.getStatus().equals("OK")) {
						// If connections succeeds,
						// then login to CA seems to be successful.
						logger.info("Successfull login to Sellatec CA v. 2 service.");
						isLogged = true;
						ret = true;
					}

				} catch (CADriverException ex) {
					logger.error("Unable to login to Sellatec CA v. 2 service: ", ex);
					ret = false;
				} catch (Exception ex) {
					logger.error("Unable to login to Sellatec CA v. 2 service: ", ex);
					ret = false;
				}
			} finally {

			}
		} else {
			logger.info("Already logged in to Sellatec CA v. 2 service.");
		}

		return ret;
	}

	/**
	 * Logs out CA user from the Sellatec CA v. 2 service.
	 * 
	 * @return always <code>true</code>
	 * @throws CADriverException
	 *             if an error occurred at call, in particular the exception
	 *             contains the internal error code set according to the error
	 */
	@Override
	public boolean logout() throws CADriverException {

		logger.info("Trying to logout from Sellatec CA v. 2 service.");

		// Basically put everything to null. Despite this is not good there also
		// is no other way...
		reset();

		logger.info("Successfull logout from Sellatec CA v. 2 service.");

		return true;
	}

	/**
	 * Searches user data by CF and HCRP or its ID.
	 * 
	 * <p>
	 * {@inheritDoc PortalSellatec2Driver#userData}
	 * </p>
	 * <p>
	 * If the user without HCRP is found, also associates an HCRP to that user.
	 * </p>
	 * <p>
	 * If the user is found, fills also the data of one of his certificates
	 * with profile <code>caid.profile</code>: the one with
	 * <code>caid.certId</code> or <code>caid.certSerial</code> if given,
	 * otherwise one chosen among those with that profile.
	 * </p>
	 * 
	 * @see #userData(CaUserFind)
	 * @throws CADriverException
	 *             {@inheritDoc PortalSellatec2Driver#userData(CaUserFind)}
	 */
	@Override
	public UserData userData(CaUserFind caid) throws CADriverException {

		// Log.
		checkLogin();
		logger.info("Trying to get user data:");
		logger.info("  - user id: " + caid.getUid());
		logger.info("  - profile: " + caid.getProfile());
		logger.info("  - CF: " + caid.getCf());
		logger.info("  - HCRP: " + (caid.getHcrp() != null ? "****" : null));
		logger.info("  - certId: " + caid.getCertId());
		logger.info("  - certSerial: " + caid.getCertSerial());

		// Init user info object.
		UserInfo userInfo = null;
		// Init url for request, and request data objects.
		String url = "";
		// Init variables to get responses from CA.
		UrlReturn resUserInfo;
		SearchResult<UserInfo> usersInfo;
		RequestData rdate;

		boolean isCFSearchCompatible = (caid.getProfile() != null) && (caid.getCf() != null) && (caid.getHcrp() != null);

		if ((caid.getUid() == null) && (!isCFSearchCompatible)) {
			// Stop if no enough arguments.
			logger.error(
					"Missing args to search user data: at least user id or (profile, CF, hcrp) must be provided.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
					.withMsgArgs("at least user id or (profile, CF, hcrp) must be provided").build();

		} else {
			// Else seach user.

			// If the CF is provided, then try to search users by CF.
			if (isCFSearchCompatible) {
				// Contruct url to search user by CF and HCRP.
				url = createUrl(baseUrl, RA_USERS_PATH);
				try {
					url += "?fiscalnumber=" + URLEncoder.encode(caid.getCf(), ENCODINGUTF8);
					url += "&hcrp=" + URLEncoder.encode(caid.getHcrp(), ENCODINGUTF8);
					try {
						resUserInfo = null;
						usersInfo = null;
						rdate = new RequestData(JSONUTF8);
						rdate.setType("JSON");
						resUserInfo = client.urlRequest(url, "GET", rdate, creds);

						// Critical errors here, should halt all.
						throwOnCAErrorIfNecessary(resUserInfo);

						System.out.println("" + new String(resUserInfo.getData()));
						Type typeOfT = new TypeToken<SearchResult<UserInfo>>() {
						}.getType();
						usersInfo = gson.fromJson(new String(resUserInfo.getData()), typeOfT);
					} finally {

					}
				} catch (java.io.UnsupportedEncodingException ex) {

					// non dovrebbe succedere (dovrebbero essere equivalenti),
					// ma per chiarezza gestiscilo

					throw CADriverException.getBuilder().withCause(ex)
							.withMsgArgs(ex.getMessage()).build();
				}
				if (usersInfo.getElements().size() == 1) {
					// If only one user has been found, assume that is user to
					// register
					logger.debug("User found by CF.");
					userInfo = usersInfo.getElements().get(0);

				} else {

					if ((usersInfo.getElements().size() <= 0) && (caid.getUid() != null)) {
						// Else if no user has been found then...
						// update user data and assign HCRP.

						logger.debug("User not found by CF, trying to reset HCRP.");
						UserInfo modUI = new UserInfo();
						// assign the given HCRP
						modUI.setHcrp(caid.getHcrp());
						UrlReturn modUserInfo = null;
						url = createUrl(baseUrl, String.format(RA_USER_PATH, caid.getUid()));
						rdate = new RequestData(JSONUTF8);
						try {
							rdate.setType("JSON");
							rdate.setPostdata(gson.toJson(modUI).getBytes(ENCODINGUTF8));
						} catch (Exception ex) {
							if (ex instanceof java.io.UnsupportedEncodingException) {
								rdate.setType("JSON");
								rdate.setPostdata(gson.toJson(modUI).getBytes());
							}
						}

						modUserInfo = client.urlRequest(url, "PUT", rdate, creds);

						// Critical errors here, should halt all.
						throwOnCAErrorIfNecessary(modUserInfo);

						logger.debug("HCRP reset successfull.");

						logger.debug("HCRP --> {}", "****");

						gson.fromJson(new String(modUserInfo.getData()), String.class);
					}
				}
			}
			if (userInfo == null && caid.getUid() != null && caid.getHcrp() == null) {
				// Else if no user has been found then...
				// update user data and assign HCRP.

				UserInfo modUI = new UserInfo();
				String newHcrp = Utils.genHcrp("CADRIVE");
				modUI.setHcrp(newHcrp);
				UrlReturn modUserInfo = null;
				url = createUrl(baseUrl, String.format(RA_USER_PATH, caid.getUid()));
				rdate = new RequestData(JSONUTF8);
				try {
					rdate.setType("JSON");
					rdate.setPostdata(gson.toJson(modUI).getBytes(ENCODINGUTF8));
				} catch (Exception ex) {
					if (ex instanceof java.io.UnsupportedEncodingException) {
						rdate.setType("JSON");
						rdate.setPostdata(gson.toJson(modUI).getBytes());
					}
				}

				modUserInfo = client.urlRequest(url, "PUT", rdate, creds);

				// Critical errors here, should halt all.
				throwOnCAErrorIfNecessary(modUserInfo);

				if (modUserInfo.getStatus().equals("OK")) {

					logger.debug("HCRP reset successfull.");

					logger.debug("HCRP --> {}", "****");

					gson.fromJson(new String(modUserInfo.getData()), String.class);
					caid.setHcrp(newHcrp);
				}
			}

			// If no user is found by CF, try to find it by its ID.
			if ((userInfo == null) && (caid.getUid() != null)) {
				resUserInfo = null;
				url = createUrl(baseUrl, String.format(RA_USER_PATH, caid.getUid()));
				rdate = new RequestData(JSONUTF8);
				rdate.setType("JSON");
				resUserInfo = client.urlRequest(url, "GET", rdate, creds);

				// Critical errors here, should halt all.
				throwOnCAErrorIfNecessary(resUserInfo);

				if (resUserInfo.getStatus().equals("OK")) {

					logger.debug("User found by id.");

					userInfo = gson.fromJson(new String(resUserInfo.getData()), UserInfo.class);
				}
			}

			if (userInfo == null) {
				logger.error("User not found neither by CF nor id.");
				throw CADriverException.getBuilder().withResult(CADriverResultEnum.USER_NOT_FOUND)
						.build();
			}
		}
		UserData userData = new UserData();
		PortalSellatec2Utils.copyUserInfo(userInfo, userData);
		int certIndex;
		// retrive certs to fill userdata about certificate for server
		// we need the list of the certificates
		List<CertificateInfo> userCerts = findUserCertificates(userData.getUID(), null);

		String chosenCertId = null;
		int chosenCertIndex = -1;
		String chosenCertStatus = null;
		if (userCerts.size() <= 0) {
			logger.error("User without certs, unable to fill necessary user data.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.USER_WITHOUT_CERTS)
					.build();
		}

		boolean findCertFromPreviousData = false;

		if (caid.getProfile() != null) {

			for (CertificateInfo certInfo : userCerts) {
				if (caid.getProfile().equals(certInfo.getAuthword())) {
					String certStatus = certInfo.getStatus();
					certIndex = Integer.parseInt(certInfo.getCertificateId());

					// if find a certificate respondig to certId parameter
					// return that certificate, also if is revoked
					if ((caid.getCertId() != null) && (!caid.getCertId().isEmpty())) {
						if (certInfo.getCertificateId().equalsIgnoreCase(caid.getCertId())) {
							// if certificateId is present we need to find
							// specific certificate

							chosenCertId = certInfo.getCertificateId();
							chosenCertIndex = certIndex;
							chosenCertStatus = certStatus;
							findCertFromPreviousData = true;
							break;
						}
					}
					if ((caid.getCertSerial() != null) && (!caid.getCertSerial().isEmpty())) {
						if (formatCaSerial(certInfo.getSerialNumber()).equalsIgnoreCase(caid.getCertSerial())) {
							// if serialNumber is present we need to find
							// specific certificate

							chosenCertId = certInfo.getCertificateId();
							chosenCertIndex = certIndex;
							chosenCertStatus = certStatus;
							findCertFromPreviousData = true;

							break;
						}
					}

					// otherwise keep a certificate with a higher id, or one
					// waiting for authorization over one that is not
					if (chosenCertId == null || (!"AUT".equals(chosenCertStatus) && "AUT".equals(certStatus))
							|| certIndex > chosenCertIndex) {
						chosenCertId = certInfo.getCertificateId();
						chosenCertIndex = certIndex;
						chosenCertStatus = certStatus;
					}

				}
			}
		}

		// Fill certificate data when no specific certificate was requested or
		// the requested one was found
		if ((chosenCertId != null) && (((caid.getCertId() == null) || (caid.getCertId().isEmpty())) && ((caid.getCertSerial() == null) || (caid.getCertSerial().isEmpty())) || findCertFromPreviousData)) {

			CertificateFields certFields = getCertificateFields(chosenCertId);

			PortalSellatec2Utils.copyCertFields(certFields, userData);
			// The address seems to require the following fields which maybe do
			// not exist if saved in CA
			if (userData.getCountryOfResidence() == null) {
				userData.setCountryOfResidence("IT");
			}
			userData.setAutorized("AUT".equals(chosenCertStatus));
			if (((caid.getCertId() != null) && (!caid.getCertId().isEmpty()))
					|| ((caid.getCertSerial() != null) && (!caid.getCertSerial().isEmpty()))) {
				userData.setCertificateId(chosenCertId);
			}
			logger.info("Found user data with UID " + userData.getUID() + ".");
			return userData;
		}

		logger.error("User without certs, unable to fill necessary user data.");
		throw CADriverException.getBuilder().withResult(CADriverResultEnum.USER_WITHOUT_CERTS)
				.build();
	}

	/**
	 * List all profiles.
	 * 
	 * @throws CADriverException
	 *             {@inheritDoc PortalSellatec2Driver#profileList()}
	 */
	@Override
	public List<String> profileList() throws CADriverException {
		logger.error("profileList() method is not supported yet.");
		throw CADriverException.getBuilder().withResult(CADriverResultEnum.NOT_SUPPORTED).build();
	}

	/**
	 * Emits certificate for a CA user.
	 * 
	 * @param user
	 *            {@inheritDoc PortalSellatec2Driver#richiestaEmissioneCertificato(UserData,
	 *            CertRequest)}
	 * @param req
	 *            {@inheritDoc PortalSellatec2Driver#richiestaEmissioneCertificato(UserData,
	 *            CertRequest)}
	 * @return {@inheritDoc PortalSellatec2Driver#richiestaEmissioneCertificato(UserData,
	 *         CertRequest)}
	 * @throws CADriverException
	 *             {@inheritDoc PortalSellatec2Driver#richiestaEmissioneCertificato(UserData,
	 *             CertRequest)}
	 */
	@Override
	public CertResponse richiestaEmissioneCertificato(UserData user, CertRequest req) throws CADriverException {
		checkLogin();

		if (user == null) {
			logger.error("User data cannot be null.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
					.withMsgArgs("user data cannot be null").build();
		}
		if (req == null) {
			logger.error("Cert emission request cannot be null.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
					.withMsgArgs("cert request cannot be null").build();
		}

		logger.info("Trying to emit certificate for user with UID " + req.getUid() + ".");

		CertResponse ret = new CertResponse();

		// Look for user data.
		CaUserFind caid = new CaUserFind();
		caid.setCf(user.getCF());
		caid.setHcrp(req.getAuthcode());
		caid.setProfile(req.getProfile());
		caid.setUid(req.getUid());
		caid.setCertId(user.getCertificateId());
		caid.setCertSerial(user.getCertificateSerial());

		UserData userData = userData(caid);

		if ((req.getAuthcode() == null) || (!caid.getHcrp().equals(req.getAuthcode()))) {
			req.setAuthcode(caid.getHcrp());
		}

		// If the user is not already authorized then call authorizeCert.
		if (!userData.isAutorized()) {
			authCert(userData, req, userData.getCertificateId());
		}

		String certRefNum = "";
		String errmessage = "";

		try {
			certRefNum = emitCert(userData, req);
		} catch (CADriverException ex) {
			errmessage = ex.getMessage();
			if (!(errmessage.contains("errorCode=14507") || errmessage.contains("\"errorCode\":14507"))) {
				throw ex;
			}
		}
		// wait before retrieving the emitted certificate
		logger.info("Trying to get certificate just emitted.");
		try {
			Thread.sleep(2000);
		} catch (InterruptedException ex) {
			logger.error("Sleeping thread itnerrupted: ", ex);
		}
		CertificateInfo certInfo = null;
		String base64toparse = "";

		// errorCode 14507: keys in the CSR are already used, look for an
		// existing certificate with the same public key
		if ((!errmessage.isEmpty())
				&& (errmessage.contains("errorCode=14507") || errmessage.contains("\"errorCode\":14507"))) {
			boolean certfound = false;
			List<CertificateInfo> listacerts = findUserCertificates(req.getUid(), null);
			listacerts = filterUserCertificate(listacerts);
			for (CertificateInfo certinfoitem : listacerts) {
				PKCS10CertificationRequestHolder pkcs10 = null;

				try {

					pkcs10 = new PKCS10CertificationRequestHolder(Base64.decode(req.getRequest()));

					String referenceNumber = certinfoitem.getReferenceNumber();

					certInfo = retrieveCert(userData, req, referenceNumber);
					base64toparse = certInfo.getEeCertificate();
					base64toparse = base64toparse.replace("\r\n", "");
					base64toparse = base64toparse.replace("\n", "");
					base64toparse = base64toparse.replace("-----BEGIN CERTIFICATE-----", "");
					base64toparse = base64toparse.replace("-----END CERTIFICATE-----", "");
					X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(base64toparse)));

					if (!Arrays.equals(cert.getPublicKey().getEncoded(),
							pkcs10.getSubjectPublicKeyInfo().getEncoded())) {
						continue;
					} else {
						certfound = true;
						break;
					}
				} catch (IOException ioe) {
					logger.error(
							"CaDrive richiestaEmissioneCertificato errore in retrieveCert per certificato alternativo ",
							ioe);
				} catch (CADriverException dee) {
					logger.error(
							"CaDrive richiestaEmissioneCertificato errore in retrieveCert per certificato alternativo ",
							dee);
				} catch (Throwable ex) {
					logger.error(
							"CaDrive richiestaEmissioneCertificato errore in retrieveCert per certificato alternativo ",
							ex);
				}
			}
			if (!certfound) {
				throw CADriverException.getBuilder().withResult(CADriverResultEnum.CERT_NOT_FOUND)
						.withMsgArgs(
								"Keys in CSR are already used, no alternative certificate that match public key has been found")
						.build();
			}

		} else {

			certInfo = retrieveCert(userData, req, certRefNum);
			base64toparse = certInfo.getEeCertificate();
			base64toparse = base64toparse.replace("\r\n", "");
			base64toparse = base64toparse.replace("\n", "");
			base64toparse = base64toparse.replace("-----BEGIN CERTIFICATE-----", "");
			base64toparse = base64toparse.replace("-----END CERTIFICATE-----", "");
		}
		// Set the result.

		logger.info("Got certificate emitted.");

		ret.setCert(base64toparse);
		ret.setRevcode((certInfo != null ? certInfo.getRevocationCode() : ""));
		return ret;

	}

	/**
	 * Performs either a REVOKE, SUSPEND or RESUME on a certificate belonging to
	 * a CA user.
	 * 
	 * @param req
	 *            {@inheritDoc PortalSellatec2Driver#richiestaLcmCertificato(LCMRequest)}
	 * @return {@inheritDoc PortalSellatec2Driver#richiestaLcmCertificato(LCMRequest)}
	 * @throws CADriverException
	 *             {@inheritDoc PortalSellatec2Driver#richiestaLcmCertificato(LCMRequest)}
	 */
	@Override
	public LCMResponse richiestaLcmCertificato(LCMRequest req) throws CADriverException {

		checkLogin();

		if (req == null) {
			logger.error("LCM request cannot be null.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
					.withMsgArgs("LCM request cannot be null").build();
		}
		if (req.getType() == null) {
			logger.error("LCM request type cannot be null.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.INVALID_ARGS)
					.withMsgArgs("LCM request type cannot be null").build();
		}

		logger.info("Trying to " + req.getType().name() + " certificate with revocation code "
				+ req.getRevocation_code() + " and user with id " + req.getUser_id() + ".");

		LCMResponse ret = new LCMResponse();

		try {
			try {
				// Construct the URL to perform requested operation.
				String url = "";
				switch (req.getType()) {
				case RESUME:
					url = createUrl(baseUrl, CA_RESUME);
					break;
				case REVOKE:
					url = createUrl(baseUrl, CA_REVOKE);
					url += "?reason=" + URLEncoder.encode(req.getReason_code(), ENCODINGUTF8);
					break;
				case SUSPEND:
					url = createUrl(baseUrl, CA_SUSPEND);
					break;
				}

				// Perform operation.
				UrlReturn resLcmRequest = null;

				if (req.getType() == LCMRequestType.REVOKE) {
					url += "&authword=" + URLEncoder.encode(req.getCert_profile(), ENCODINGUTF8);
				} else {
					url += "?authword=" + URLEncoder.encode(req.getCert_profile(), ENCODINGUTF8);
				}
				url += "&userId=" + URLEncoder.encode(req.getUser_id(), ENCODINGUTF8);
				url += "&revocationCode=" + URLEncoder.encode(req.getRevocation_code(), ENCODINGUTF8);
				// Perform REST call.
				RequestData rdate = new RequestData(JSONUTF8);
				rdate.setType("JSON");
				resLcmRequest = client.urlRequest(url, "GET", rdate, creds);
				// Critical errors here, should halt all.
				throwOnCAErrorIfNecessary(resLcmRequest);

				// Error which causes the immediate stop of execution.
				if (resLcmRequest.getStatus_code() == 404) {
					String err = "";
					try {
						err = gson.fromJson(new String(resLcmRequest.getErrordata()), String.class);
						throw CADriverException.fromCAException(err);
					} catch (JsonSyntaxException jex) {
						throw CADriverException
								.fromCAException(new String(resLcmRequest.getErrordata()));
					}
				}
			} catch (java.io.UnsupportedEncodingException ex) {

				// non dovrebbe succedere (dovrebbero essere equivalenti),
				// ma per chiarezza gestiscilo

				throw CADriverException.getBuilder().withCause(ex)
						.withMsgArgs(ex.getMessage()).build();
			}

		} finally {

		}

		// Log.
		logger.info("LCM operation succeeded.");
		ret.setErrorCode("0000");
		ret.setErrorMsg("OK");

		return ret;

	}

	/**
	 * Tries to find in CA a user with data of <code>u</code>: if not found,
	 * performs registration otherwise returns its info.
	 * 
	 * <p>
	 * {@inheritDoc PortalSellatec2Driver#registerUser}
	 * </p>
	 * <p>
	 * For details about mandatory user data see the methods
	 * {@link #authCert(UserData, CertRequest, String)} and
	 * {@link #checkUserInfoData(UserData)}.
	 * </p>
	 * <p>
	 * Foreseen exceptions are:
	 * <ul>
	 * <li>{@link CADriverResultEnum#MISSING_ARGS} if any missing data for
	 * {@link UserInfo} occurs, <i>i.e.</i> if any among <code>firstName</code>,
	 * <code>lastName</code>, <code>CF</code>, <code>birthDate</code>,
	 * <code>birthCity</code>, <code>birthState</code>, <code>email</code>,
	 * <code>documentType</code>, <code>documentCode</code> is missing in
	 * <code>u</code></li>
	 * <li>{@link CADriverResultEnum#INVALID_ARGS} if <b>none</b> among
	 * <code>birthCountry</code>, <code>fiscalNumber</code> in format
	 * <code>birthCountry:CF</code>, <code>country</code> has been
	 * populated</li>
	 * </ul>
	 * </p>
	 * 
	 * @param u
	 *            user data (MUST be filled only on <b>necessary</b> fields, such
	 *            fields maybe not available directly from CA, <i>e.g.</i> any
	 *            other than those listed in JavaDoc of {@link UserData}
	 * @param req
	 *            {@inheritDoc PortalSellatec2Driver#registerUser}
	 * @return {@inheritDoc PortalSellatec2Driver#registerUser}
	 * @throws CADriverException
	 *             {@inheritDoc PortalSellatec2Driver#registerUser}
	 */
	@Override
	public UserData registerUser(UserData u, CertRequest req) throws CADriverException {
		checkLogin();

		logger.info("Trying to register user.");

		if (req == null) {
			logger.error("Cert request cannot be null.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
					.withMsgArgs("cert request cannot be null").build();
		}

		if (u == null) {
			logger.error("User data cannot be null.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
					.withMsgArgs("user data cannot be null").build();
		}

		if ((req.getProfile() == null) || (req.getProfile().isEmpty())) {
			logger.error("Invalid profile on cert request, cannot be null nor empty.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.INVALID_ARGS)
					.withMsgArgs("profile on cert request cannot be null or empty").build();
		}
		// Convert User Data into UserInfo to perform subsequent REST calls.
		UserData userData = new UserData();
		Utils.copyUserDataSellatec2Drive(u, userData);

		checkUserInfoData(userData);

		// If the user birth country is not provided, then try to infere that
		// from a fiscal number in 'birthCountry:CF' format or from the
		// country.
		if (userData.getBirthCountry() == null) {
			if (userData.getCF().contains(":")) {
				String country = userData.getCF().split(":")[0];
				userData.setBirthCountry(country);
			} else if (userData.getCountry() != null) {
				userData.setBirthCountry(userData.getCountry());
			}
		}

		// If the birth country is still unknown then stop, as user cannot be
		// registered.
		if (userData.getBirthCountry() == null) {
			logger.error(
					"Invalid args to register user: one among birthCountry, fiscalNumber in 'birthCountry:CF' format or countryOfResidence must be passed.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.INVALID_ARGS).withMsgArgs(
					"One among birthCountry, fiscalNumber in 'birthCountry:CF' format or countryOfResidence must be passed")
					.build();

		}
		String genHCRP = Utils.genHcrp("CADRIVE");
		userData.setHcrp(genHCRP);
		UserInfo userInfo = new UserInfo();
		PortalSellatec2Utils.copyUserData(userData, userInfo);

		// Init url, request data, and result objects.
		String url = "";

		UrlReturn resUserInfo = null;
		SearchResult<UserInfo> usersInfo = new SearchResult();
		RequestData rdate;

		try {
			try {
				// Call CA to seek for an user by CF and country.
				url = createUrl(baseUrl, RA_USERS_PATH);

				url += "?fiscalnumber=" + URLEncoder.encode(userInfo.getFiscalnumber(), ENCODINGUTF8)
						+ "&country=" + URLEncoder.encode(userInfo.getCountry(), ENCODINGUTF8);
				rdate = new RequestData(JSONUTF8);
				rdate.setType("JSON");
				resUserInfo = client.urlRequest(url, "GET", rdate, creds);

				// Critical errors here, should halt all.
				throwOnCAErrorIfNecessary(resUserInfo);

				System.out.println("" + new String(resUserInfo.getData()));
				Type typeOfT = new TypeToken<SearchResult<UserInfo>>() {
				}.getType();
				usersInfo = gson.fromJson(new String(resUserInfo.getData()), typeOfT);

			} finally {

			}
		} catch (java.io.UnsupportedEncodingException ex) {

			// non dovrebbe succedere (dovrebbero essere equivalenti),
			// ma per chiarezza gestiscilo

			throw CADriverException.getBuilder().withCause(ex)
					.withMsgArgs(ex.getMessage()).build();
		}

		String userId = null;

		// if the user is not found in CA
		if (usersInfo.getElements().size() == 0) {

			// Call CA to register user.

			UrlReturn resUserId = null;
			url = createUrl(baseUrl, RA_USERS_PATH);
			rdate = new RequestData(JSONUTF8);
			try {
				rdate.setPostdata(gson.toJson(userInfo).getBytes(ENCODINGUTF8));
				rdate.setType("JSON");
			} catch (Exception ex) {
				if (ex instanceof java.io.UnsupportedEncodingException) {
					rdate.setPostdata(gson.toJson(userInfo).getBytes());
					rdate.setType("JSON");
				}
			}

			resUserInfo = client.urlRequest(url, "POST", rdate, creds);

			// Critical errors here, should halt all.
			throwOnCAErrorIfNecessary(resUserInfo);

			userId = gson.fromJson(new String(resUserInfo.getData()), String.class);
		} else {

			userInfo = usersInfo.getElements().get(0);
			userId = userInfo.getUserId();

			// check if some data were changed
			if (verifyDataDiff(userData, userInfo)) {
				// need to update user data in CA
				logger.info("Updated ca user with id " + userId + " data has been changed");
				PortalSellatec2Utils.copyUserData(userData, userInfo);

				checkUserInfoData(userData);

				UrlReturn resUserUpdate = null;
				url = createUrl(baseUrl, "users/" + userId);

				rdate = new RequestData(JSONUTF8);

				try {
					rdate.setType("JSON");
					rdate.setPostdata(gson.toJson(userInfo).getBytes(ENCODINGUTF8));
				} catch (Exception ex) {
					if (ex instanceof java.io.UnsupportedEncodingException) {
						rdate.setType("JSON");
						rdate.setPostdata(gson.toJson(userInfo).getBytes());
					}
				}

				resUserUpdate = client.urlRequest(url, "PUT", rdate, creds);
				// Critical errors here, should halt all.
				throwOnCAErrorIfNecessary(resUserUpdate);
			}

		}

		userData.setUID(userId);

		// Authorize user certificate.
		authCert(userData, req, userData.getCertificateId());

		CaUserFind userFind = new CaUserFind();
		userFind.setUid(userId);
		userFind.setProfile(req.getProfile());
		userFind.setCertId(userData.getCertificateId());
		userFind.setHcrp(genHCRP);
		// retrieve inserted user from ca data
		userData = userData(userFind);

		userData.setHcrp(genHCRP);

		// Log and return.
		logger.info("Created user with id " + userData.getUID() + ".");
		return userData;

	}

	@Override
	public String composeDN(UserData user) throws CADriverException {

		logger.debug("Fiscal number CSR:" + user.getCF());
		logger.debug("Birth country CSR:" + user.getBirthCountry());
		logger.debug("Residence country CSR:" + user.getCountryOfResidence());

		// serial number
		String serial;
		if (user.getCF() != null && user.getCF().length() > 2 && user.getCF().charAt(2) == ':') {
			// if fiscal number contains country code, do not change it
			serial = user.getCF();
		} else if (user.getCF() != null && user.getCF().toUpperCase().contains("PASSPORT")) {
			// passports are treated differently
			serial = user.getBirthCountry() + ":" + user.getCF();
		} else {
			// otherwise, it is italian fiscal number
			serial = "IT:" + user.getCF();
		}
		logger.debug("Serial constructed: " + serial);

		String countryOfResidence = user.getCountryOfResidence();
		if ((countryOfResidence == null) || countryOfResidence.trim().isEmpty()) {
			// In such cases the subj. country will be Italy ("IT").
			countryOfResidence = "IT";
		}
		logger.debug("Residence country constructed: " + countryOfResidence);

		String subjDN = "C=" + Utils.escapecomma(countryOfResidence);

		logger.debug("Composed DN: " + subjDN);

		return subjDN;

	}

	@Override
	public CertInfo certInfo(CaCertFind req) throws CADriverException {
		checkLogin();

		logger.info("Trying to get cert data:");
		logger.info("  - certificate id: " + req.getUid());
		logger.info("  - serial number: " + req.getSerialNumber());

		if ((req.getUid() == null) && (req.getSerialNumber() == null)) {
			// Stop if no enough arguments.
			logger.error(
					"Missing args to search cert data: at least certificate id or serial number must be provided.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
					.withMsgArgs("at least certificate id or serial number must be provided").build();
		}

		CertificateInfo certificateInfo = null;
		if (req.getSerialNumber() != null) {
			UrlReturn resCertsInfo = null;
			SearchResult<CertificateInfo> certsInfo;
			// Get certificate info
			try {
				String url = createUrl(baseUrl, RA_CERTS_PATH);
				url += "?serialNumber=" + URLEncoder.encode(req.getSerialNumber(), ENCODINGUTF8);
				RequestData rdate = new RequestData(JSONUTF8);
				rdate.setType("JSON");
				resCertsInfo = client.urlRequest(url, "GET", rdate, creds);

				throwOnCAErrorIfNecessary(resCertsInfo);

				System.out.println("" + new String(resCertsInfo.getData()));
				Type typeOfT = new TypeToken<SearchResult<CertificateInfo>>() {
				}.getType();
				certsInfo = gson.fromJson(new String(resCertsInfo.getData()), typeOfT);
				if (certsInfo.getElements().size() == 1) {
					// if only one certificate was found assume the certificate
					// to find
					logger.debug("Certificate found by serial number.");
					certificateInfo = certsInfo.getElements().get(0);
				} else if (certsInfo.getElements().size() > 0) {
					logger.error("More than one certificate with serial number " + req.getSerialNumber()
							+ " is present!");
					throw CADriverException.getBuilder().withResult(CADriverResultEnum.INVALID_ARGS)
							.withMsgArgs("more than one certificate with serial number " + req.getSerialNumber()
									+ " is present")
							.build();
				}
			} catch (java.io.UnsupportedEncodingException ex) {

				// non dovrebbe succedere (dovrebbero essere equivalenti),
				// ma per chiarezza gestiscilo

				throw CADriverException.getBuilder().withCause(ex)
						.withMsgArgs(ex.getMessage()).build();
			} finally {

			}
		}

		// If no certificate is found by serialNumber, try to find it by its ID.
		if ((certificateInfo == null) && (req.getUid() != null)) {
			UrlReturn resCertInfo = null;
			String url = createUrl(baseUrl, String.format(RA_CERT_INFO_PATH, req.getUid()));
			RequestData rdate = new RequestData(JSONUTF8);
			rdate.setType("JSON");
			resCertInfo = client.urlRequest(url, "GET", rdate, creds);
			throwOnCAErrorIfNecessary(resCertInfo);

			if (resCertInfo.getStatus().equals("OK")) {
				logger.debug("User found by id.");
				certificateInfo = gson.fromJson(new String(resCertInfo.getData()), CertificateInfo.class);
			}
		}

		if (certificateInfo == null) {
			logger.error("Certificate not found neither by serial number nor id.");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.CERT_NOT_FOUND)
					.build();
		}

		CertInfo ret = new CertInfo();
		PortalSellatec2Utils.copyCertInfo(certificateInfo, ret);

		// Get CertData

		CertificateFields certFields = getCertificateFields(certificateInfo.getCertificateId());

		// Copy CertInfo data.
		PortalSellatec2Utils.copyCertFields(certFields, ret);

		return ret;
	}

	private void checkUserInfoData(UserData u) throws CADriverException {
		// Check on mandatory user data fields.
		String missing = "";
		if (u.getFirstName() == null) {
			missing += ((missing.length() > 0) ? ", " : "") + "firstName";
		}
		if (u.getLastName() == null) {
			missing += ((missing.length() > 0) ? ", " : "") + "lastName";
		}
		if (u.getCF() == null) {
			missing += ((missing.length() > 0) ? ", " : "") + "CF";
		}
		if (u.getBirthDate() == null) {
			missing += ((missing.length() > 0) ? ", " : "") + "birthDate";
		}
		if (u.getBirthCity() == null) {
			missing += ((missing.length() > 0) ? ", " : "") + "birthCity";
		}
		if (u.getBirthState() == null) {
			missing += ((missing.length() > 0) ? ", " : "") + "birthState";
		}
		if (u.getEmail() == null) {
			missing += ((missing.length() > 0) ? ", " : "") + "email";
		}
		if (u.getDocumentType() == null) {
			missing += ((missing.length() > 0) ? ", " : "") + "documentType";
		}
		if (u.getDocumentCode() == null) {
			missing += ((missing.length() > 0) ? ", " : "") + "documentCode";
		}
		if (!"".equals(missing)) {
			logger.error("Missing user data necessary to register user: " + missing);
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
					.withMsgArgs(missing + " on user data").build();
		}
		if (u.getDocumentCode().equalsIgnoreCase("n/a")) {
			u.setDocumentCode("--");

		}
	}

	/**
	 * Verifies if there differences between data of already persisted user in
	 * CA and the new data relevant for CRUD update
	 *
	 * @param datainput
	 * @param datafind
	 * @return
	 */
	private boolean verifyDataDiff(UserData datainput, UserInfo datafind) {
		boolean retval = false;

		if (datainput.getFirstName() != null && (datafind.getFirstname() == null
				|| (datafind.getFirstname() != null && !datainput.getFirstName().equals(datafind.getFirstname())))) {
			retval = true;
		}
		if (datainput.getLastName() != null && (datafind.getLastname() == null
				|| (datafind.getLastname() != null && !datainput.getLastName().equals(datafind.getLastname())))) {
			retval = true;
		}
		if (datainput.getCF() != null && (datafind.getFiscalnumber() == null
				|| (datafind.getFiscalnumber() != null && !datainput.getCF().equals(datafind.getFiscalnumber())))) {
			retval = true;
		}
		if (datainput.getAddress() != null && (datafind.getAddress() == null
				|| (datafind.getAddress() != null && !datainput.getAddress().equals(datafind.getAddress())))) {
			retval = true;
		}
		if (datainput.getCity() != null && (datafind.getCity() == null
				|| (datafind.getCity() != null && !datainput.getCity().equals(datafind.getCity())))) {
			retval = true;
		}
		if (datainput.getState() != null && (datafind.getState() == null
				|| (datafind.getState() != null && !datainput.getState().equals(datafind.getState())))) {
			retval = true;
		}
		if (datainput.getCountry() != null && (datafind.getCountry() == null
				|| (datafind.getCountry() != null && !datainput.getCountry().equals(datafind.getCountry())))) {
			retval = true;
		}
		if (datainput.getEmail() != null && (datafind.getEmail() == null
				|| (datafind.getEmail() != null && !datainput.getEmail().equals(datafind.getEmail())))) {
			retval = true;
		}

		return retval;
	}

	@Override
	public List<CertificateInfo> findUserCertificates(String userId, String authword) throws CADriverException {
		List<CertificateInfo> retval = new ArrayList<CertificateInfo>();
		String url = "";
		UrlReturn resCertList = null;
		SearchResult<CertificateInfo> userCertsRetrieved = null;

		int page = 0;
		while (page >= 0) {
			try {
				userCertsRetrieved = null;
				url = createUrl(baseUrl, String.format(RA_USER_CERTS_PATH, page, userId));
				url += ((authword != null) && (!authword.isEmpty()))
						? "&authword=" + URLEncoder.encode(authword, ENCODINGUTF8) : "";
				RequestData rdate = new RequestData(JSONUTF8);
				rdate.setType("JSON");
				resCertList = client.urlRequest(url, "GET", rdate, creds);
				throwOnCAErrorIfNecessary(resCertList);

				if (resCertList.getStatus().equals("OK")) {
					System.out.println("" + new String(resCertList.getData()));
					Type typeOfT = new TypeToken<SearchResult<CertificateInfo>>() {
					}.getType();
					userCertsRetrieved = gson.fromJson(new String(resCertList.getData()), typeOfT);
					retval.addAll(userCertsRetrieved.getElements());
					logger.debug("Certs list found by id total items in list " + retval.size());

				}
				if (userCertsRetrieved != null) {
					page = userCertsRetrieved.getNextPage();
				} else {
					break;
				}
			} catch (java.io.UnsupportedEncodingException ex) {

				// non dovrebbe succedere (dovrebbero essere equivalenti),
				// ma per chiarezza gestiscilo

				throw CADriverException.getBuilder().withCause(ex)
						.withMsgArgs(ex.getMessage()).build();
			}

		}

		return retval;
	}

	private List<CertificateInfo> filterUserCertificate(List<CertificateInfo> certlist) {
		List<CertificateInfo> retval = new ArrayList<CertificateInfo>();

		for (CertificateInfo certinfo : certlist) {

			// keep published or issued certificates whose validity period,
			// started today, would end within 7 days of their actual end

			try {
				if (certinfo.getStatus().equals("PUB") || certinfo.getStatus().equals("ISS")) {
					Date startdate = sdfcerts.parse(certinfo.getNotBefore());
					Date enddate = sdfcerts.parse(certinfo.getNotAfter());

					Calendar sDate = Calendar.getInstance();
					Calendar eDate = Calendar.getInstance();

					sDate.setTime(startdate);
					eDate.setTime(enddate);

					int yearDiff = eDate.get(Calendar.YEAR) - sDate.get(Calendar.YEAR);
					int difInMonths = eDate.get(Calendar.MONTH) - sDate.get(Calendar.MONTH) + (12 * yearDiff);
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					cal.add(Calendar.MONTH, difInMonths);
					Date newenddate = cal.getTime();

					Long msecdiff = newenddate.getTime() - enddate.getTime();

					Long daydiff = Math.abs(msecdiff / 1000 / 60 / 60 / 24);

					if (daydiff <= 7) {
						retval.add(certinfo);
					}
				}

			} catch (ParseException ex) {
				logger.error(
						"error in filterUserCertificate certificate date not parsable input data notbefore "
								+ certinfo.getNotBefore() + " input data notafter " + certinfo.getNotAfter());
			}
		}
		return retval;
	}

	@Override
	public void modifyUser(UserData u) throws CADriverException {
		UrlReturn resUserUpdate = null;

		if ((u.getUID() != null) && (!u.getUID().isEmpty())) {
			UserInfo uInfo = new UserInfo();
			PortalSellatec2Utils.copyUserData(u, uInfo);
			String url = createUrl(baseUrl, "users/" + uInfo.getUserId());
			RequestData rdate = new RequestData(JSONUTF8);
			try {
				rdate.setType("JSON");
				rdate.setPostdata(gson.toJson(uInfo).getBytes(ENCODINGUTF8));
			} catch (Exception ex) {
				if (ex instanceof java.io.UnsupportedEncodingException) {
					rdate.setType("JSON");
					rdate.setPostdata(gson.toJson(uInfo).getBytes());
				}
			}

			resUserUpdate = client.urlRequest(url, "PUT", rdate, creds);
			throwOnCAErrorIfNecessary(resUserUpdate);
			if (resUserUpdate.getStatus_code() == 404) {
				logger.error("UID for user to modify not valid");
				throw CADriverException.getBuilder().withResult(CADriverResultEnum.USER_NOT_FOUND)
						.withMsgArgs("User not found in ca for update").build();
			}
			logger.info("Updated ca user with id " + uInfo.getUserId() + " data has been changed");
		} else {
			logger.error("UID for user to modify not valid");
			throw CADriverException.getBuilder().withResult(CADriverResultEnum.MISSING_ARGS)
					.withMsgArgs("UID for modify user must be provided").build();
		}
	}

	private String formatCaSerial(String serial) {
		if (serial.length() % 2 != 0) {
			serial = "0" + serial;
		}

		return serial;
	}

}
