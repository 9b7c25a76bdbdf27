/*
 * Sends remote-signature operations to a gateway as JSON, through a RestClient built from the
 * caller's UrlClient. Every operation first accepts the gateway URL only if it is HTTPS, or plain
 * HTTP to a loopback host when allowInsecureLocal is set. It then serializes the request bean with
 * one shared Jackson mapper and sends it to the gateway URL plus an operation path, with the
 * stored credentials, key store and verifyCert flag. The reply is either parsed into a response
 * bean or returned as the raw body. The five methods after getInfoMiddlewareUrl run this sequence
 * through the private call helper; the others repeat it in their own bodies.
 */
package zalmeno.asb.gw;

import it.ralvanex.signservice.ArssAudit;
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
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.signservice.TestCredential;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.rest.RestClient;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * All fields are set in the constructor and not reassigned afterwards, so every operation reads
 * the same configuration and keeps no per-call state in the instance.
 */
public class GwClient implements GwClientI {
    private static final Logger defaultLogger = LoggerFactory.getLogger(GwClient.class);
    /**
     * Never null after construction, since a null logger argument falls back to defaultLogger.
     */
    private Logger logger = null;

    /**
     * Built once in the constructor around the supplied UrlClient; every operation sends through
     * this instance.
     */
    private RestClient restClient = null;

    /**
     * Shared by all operations for writing requests and reading replies; its settings are fixed in
     * the constructor before any call can use it.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * When true, each successful exchange logs its full request and response JSON at info level.
     */
    private boolean debug = false;

    /**
     * Passed unchanged to every sendJson call together with keyStore and verifyCert; the
     * one-argument constructor leaves credentials and keyStore null and verifyCert false.
     */
    private URLCredentials credentials;
    private KeyStore keyStore;
    private boolean verifyCert;
    // when true, plain HTTP is accepted towards localhost / 127.0.0.1 only
    private boolean allowInsecureLocal;

    public GwClient(UrlClient client) {
        this(client, defaultLogger, null, null, false, true);
    }

    public GwClient(UrlClient client, Logger logger, URLCredentials credentials, KeyStore keyStore, boolean verifyCert, boolean allowInsecureLocal) {
        if (logger != null) {
            this.logger = logger;
        } else {
            this.logger = defaultLogger;
        }

        this.credentials = credentials;
        this.keyStore = keyStore;
        this.verifyCert = verifyCert;
        this.allowInsecureLocal = allowInsecureLocal;

        // Every operation reuses this single REST layer rather than building one per call.
        restClient = new RestClient(client);

        // Null bean fields are left out of the request JSON instead of being sent as explicit
        // nulls.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

        // Lets a reply hold a single value where an array is expected, which auth_methods relies
        // on when it reads String[].
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
                true);
        // the beans hold only the fields this program reads; the gateway may answer with more
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Read once here, so changing the property later does not affect this instance; only the
        // exact value "true" turns debug on, while "TRUE" or "yes" leave it off.
        if( System.getProperties().getProperty("zalmeno.asb.gw.debug")!=null ) {
            debug = System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true");
        }

    }

    /**
     * Sends a SignRequest to gwUrl + "/signop" and parses the reply into a SignResponse. The URL
     * check runs before the try block, so its IOException, or a MalformedURLException from parsing
     * a non-HTTPS URL, reaches the caller unwrapped. Serialization, transport and parsing failures
     * come back as IOException("Impossibile Interrogare il server") with the original cause.
     */
    @SneakyThrows
    public SignResponse signop(String gwUrl, SignRequest signRequest) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(signRequest);
            String jsonResponse = restClient.sendJson(gwUrl + "/signop", jsonRequest, credentials, keyStore, verifyCert);

            // Runs only after sendJson returns, so a failed send leaves no debug trace of the
            // request.
            if (debug) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            // Unknown reply properties are ignored, but a body that cannot map onto SignResponse
            // throws and is wrapped by the catch below.
            return mapper.readValue(jsonResponse, SignResponse.class);
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Same sequence as signop for a SessionSignRequest sent to "/signop2"; the reply is still read
     * as a SignResponse.
     */
    @SneakyThrows
    public SignResponse signop2(String gwUrl, SessionSignRequest signRequest) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(signRequest);
            String jsonResponse = restClient.sendJson(gwUrl + "/signop2", jsonRequest, credentials, keyStore, verifyCert);

            if (debug) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return mapper.readValue(jsonResponse, SignResponse.class);
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Same sequence as signop against "/certlistop", parsing the reply into CertListResponse.
     */
    @SneakyThrows
    public CertListResponse certlistop(String gwUrl, CertsListRequest certlistRequest) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(certlistRequest);
            String jsonResponse = restClient.sendJson(gwUrl + "/certlistop", jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return mapper.readValue(jsonResponse, CertListResponse.class);
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Sends the request to "/close_session" and returns the reply body as a raw string without
     * parsing it, so the caller must interpret its content.
     */
    @SneakyThrows
    public String close_session(String gwUrl, CloseSessionRequest closeSessionRequest) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(closeSessionRequest);
            String jsonResponse = restClient.sendJson(gwUrl + "/close_session", jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return jsonResponse;
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Sends the Auth bean to "/create_session" and returns the raw reply body; this method
     * extracts nothing from it.
     */
    @SneakyThrows
    public String create_session(String gwUrl, Auth auth) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(auth);
            String jsonResponse = restClient.sendJson(gwUrl + "/create_session", jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return jsonResponse;
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Sends to "/temppwd" and parses the reply into TempPwdResponse.
     */
    @SneakyThrows
    public TempPwdResponse temppwd(String gwUrl, TempPwdRequest tempPwdRequest) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(tempPwdRequest);
            String jsonResponse = restClient.sendJson(gwUrl + "/temppwd", jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return mapper.readValue(jsonResponse, TempPwdResponse.class);
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Sends an ArssAudit to "/arssaudit" and returns the raw reply body unparsed.
     */
    @SneakyThrows
    public String arssaudit(String gwUrl, ArssAudit arssAudit) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(arssAudit);
            String jsonResponse = restClient.sendJson(gwUrl + "/arssaudit", jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return jsonResponse;
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Same sequence as temppwd with the TempPwdRequestEx and TempPwdResponseEx types, against
     * "/temppwd_ext".
     */
    @SneakyThrows
    public TempPwdResponseEx temppwd_ext(String gwUrl, TempPwdRequestEx tempPwdRequestEx) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(tempPwdRequestEx);
            String jsonResponse = restClient.sendJson(gwUrl + "/temppwd_ext", jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return mapper.readValue(jsonResponse, TempPwdResponseEx.class);
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Sends to "/send_credential" and returns the raw reply body unparsed.
     */
    @SneakyThrows
    public String send_credential(String gwUrl, SendCredential sendCredential) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(sendCredential);
            String jsonResponse = restClient.sendJson(gwUrl + "/send_credential", jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return jsonResponse;
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Sends a StrongCredential to "/verify_credential" and returns the raw body; verify_otp sends
     * the same bean type to a different path.
     */
    @SneakyThrows
    public String verify_credential(String gwUrl, StrongCredential strongCredential) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {

            String jsonRequest = mapper.writeValueAsString(strongCredential);
            String jsonResponse = restClient.sendJson(gwUrl + "/verify_credential", jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return jsonResponse;
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * Takes the same request type as verify_credential but sends it to "/verify_otp", returning
     * the raw reply body.
     */
    @SneakyThrows
    public String verify_otp(String gwUrl, StrongCredential strongCredential) throws IOException {
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(strongCredential);
            String jsonResponse = restClient.sendJson(gwUrl + "/verify_otp", jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            return jsonResponse;
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

    /**
     * The client the remote-signature callers use; one client serves every user, so the user is not kept.
     */
    public static GwClientI getInstance(UrlClient client, Logger logger, URLCredentials credentials, KeyStore keyStore, boolean verifyCert, boolean allowInsecureLocal, String user) {
        // Builds a new client on each call rather than returning a cached one.
        return new GwClient(client, logger, credentials, keyStore, verifyCert, allowInsecureLocal);
    }

    /**
     * This client talks to the gateway itself, with no info middleware in front of it.
     */
    public String getInfoMiddlewareUrl() {
        return null;
    }

    /**
     * Delegates to call with the "/certlistopauth" path and the CertListResponse type; the four
     * methods below differ from it only in path and types.
     */
    public CertListResponse certlistopauth(String gwUrl, CertsListRequestAuth certlistRequest) throws IOException {
        return call(gwUrl, "/certlistopauth", certlistRequest, CertListResponse.class);
    }

    public String[] auth_methods(String gwUrl, Auth auth) throws IOException {
        // A reply holding one bare string, such as "A", is accepted as the one-element array ["A"]
        // because of the single-value-as-array setting.
        return call(gwUrl, "/auth_methods", auth, String[].class);
    }

    public RetriveCredentialReturn retrive_credential(String gwUrl, RetriveCredential retriveCredential) throws IOException {
        return call(gwUrl, "/retrive_credential", retriveCredential, RetriveCredentialReturn.class);
    }

    public GWReturn test_otp(String gwUrl, TestCredential testCredential) throws IOException {
        return call(gwUrl, "/test_otp", testCredential, GWReturn.class);
    }

    public CredentialListReturn credentials_query(String gwUrl, CredentialListQuery credentialListQuery) throws IOException {
        return call(gwUrl, "/credentials_query", credentialListQuery, CredentialListReturn.class);
    }

    // sends one JSON operation to the gateway and reads its answer, as the operations above do
    private <T> T call(String gwUrl, String operation, Object request, Class<T> responseType) throws IOException {
        // Applies the same HTTPS-or-loopback rule as the other operations; every caller passes a
        // path that starts with a slash, because the path is appended directly to gwUrl.
        if( !gwUrl.toUpperCase().startsWith("HTTPS") ) {
            URL baseUrl = new URL(gwUrl);

            if( !allowInsecureLocal || !(baseUrl.getHost().equals("localhost") || baseUrl.getHost().equals("127.0.0.1")) ) {
                logger.error("Tentativo di connessione a un GW non sicuro");
                throw new IOException("Remote signature Must Be Secure...");
            }
        }

        try {
            String jsonRequest = mapper.writeValueAsString(request);
            String jsonResponse = restClient.sendJson(gwUrl + operation, jsonRequest, credentials, keyStore, verifyCert);

            if( debug ) {
                logger.info(jsonRequest);
                logger.info(jsonResponse);
            }

            // responseType selects the target class, so a reply that does not fit it fails here
            // and is wrapped as an IOException below.
            return mapper.readValue(jsonResponse, responseType);
        } catch (Exception e) {
            throw new IOException("Impossibile Interrogare il server", e);
        }
    }

}
