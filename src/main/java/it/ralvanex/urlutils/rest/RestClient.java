/*
 * Sends a JSON body as a UTF-8 request through the wrapped UrlClient, sets up TLS handling first,
 * and returns the response body as a string; failures are logged and give an empty string instead
 * of an exception.
 */
package it.ralvanex.urlutils.rest;

import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;

import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestClient {

    private static final Logger LOGGER = Logger.getLogger(RestClient.class.getName());
    private UrlClient client = null;

    public RestClient(UrlClient client) {
        this.client = client;
    }

    /**
     * When avoidHostCheck is true, trustStore is ignored; when neither is set, the client's
     * current TLS settings are left as they are.
     */
    public String sendJson(String url, String json, URLCredentials credentials, KeyStore trustStore, boolean avoidHostCheck) {
        String respJson = "";
        try {
            RequestData req = new RequestData();
            req.setPostdata(json.getBytes("UTF8"));
            req.setType("JSON");
            // Either skip certificate and host checks entirely or use the given trust store
            if (avoidHostCheck) {
                client.setSSLTrustAllRoot(avoidHostCheck);
                client.setSSLHallHostVerified(avoidHostCheck);
            } else if (trustStore != null) {
                client.setTrustStore(trustStore);
            }
            UrlReturn ret = client.downloadUrl(url, req, credentials);
            // Only a status starting with "OK" counts as success; any other status logs its
            // message and returns "".
            if (ret.getStatus().startsWith("OK")) {
                respJson = new String(ret.getData(), "UTF8");
            } else {
                LOGGER.severe(ret.getStatusMessage());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage());
        }
        return respJson;
    }
}
