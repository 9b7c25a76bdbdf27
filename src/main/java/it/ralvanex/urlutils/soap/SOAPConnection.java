package it.ralvanex.urlutils.soap;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.Parameters;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends a SOAP envelope and gives back the answer's XML ("" when the call fails). */
public class SOAPConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(SOAPConnection.class);

    public static String sendXMLUrl2(String url, String xml, NetworkConfig conf, String soapAction,
            URLCredentials credentials, KeyStore trustStore, boolean avoidHostCheck) {
        UrlClient client = new UrlClient(conf, LOGGER);
        if (avoidHostCheck) {
            client.setSSLTrustAllRoot(true);
            client.setSSLHallHostVerified(true);
        } else if (trustStore != null) {
            client.setTrustStore(trustStore);
        }
        RequestData req = new RequestData();
        req.setType("SOAP");
        req.setPostdata(xml.getBytes(StandardCharsets.UTF_8));
        List<Parameters> headers = new ArrayList<Parameters>();
        headers.add(new Parameters("SOAPAction", soapAction));
        req.setParam(headers);
        UrlReturn ret = client.downloadUrl(url, req, credentials);
        if (!"OK".equals(ret.getStatus())) {
            LOGGER.error("Chiamata SOAP a " + url + " fallita: " + ret.getStatusMessage());
            return "";
        }
        return new String(ret.getData(), StandardCharsets.UTF_8);
    }

    /** The text escaped for an XML element. */
    public static String xmlFormatString(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
