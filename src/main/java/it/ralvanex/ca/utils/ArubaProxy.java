/*
 * Sends a URL fetch request through a SOAP proxy and returns the decoded payload. downloadUrl
 * builds the envelope by hand and posts it with UrlClient, using the proxy URL, network settings
 * and credentials from ConfigParameter. It then reads the base64 text of the first "return"
 * element. The static DocumentBuilder is created once and shared by all calls.
 */
package it.ralvanex.ca.utils;

import it.ralvanex.urlutils.Parameters;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ArubaProxy {

    static DocumentBuilder db;

    static {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // SOAP responses never carry a DTD: refuse it to avoid external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // If configuration fails, the error is only logged and db stays null.
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            PellaVelLogger.get().error(null, ex);
        }
    }

    public static byte[] downloadUrl(String strUrl, byte[] postdate, ConfigParameter objConfig, String strType) {

        byte[] arrReturn = null;
        byte[] arrAppoggio = null;
        // "TSA" and "RS" are sent as they are. Any other value, including null, is sent as "CRL".
        String type = "CRL";
        if ("TSA".equals(strType)) {
            type = "TSA";
        }
        if ("RS".equals(strType)) {
            type = "RS";
        }

        String strRequest = "<?xml version=\"1.0\" ?>" +
                "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<S:Body>" +
                "<ns2:proxy xmlns:ns2=\"http://proxy.aruba.it/\">" +
                "<type>" +
                type +
                "</type>" +
                "<url>" +
                String.valueOf(strUrl).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") +
                "</url>";
        if (postdate != null) {
            // The postdate element is written only when there is a body to forward, and it is
            // base64-encoded.
            strRequest += "<postdate>" + new String(Base64.encode(postdate), Charset.defaultCharset()) + "</postdate>";
        }
        strRequest += "</ns2:proxy>" +
                "</S:Body>" +
                "</S:Envelope>";

        try {
            // In the applet runtime no request is sent, so arrAppoggio stays null and the method
            // returns null.
            if (objConfig.getRuntimetype() != ConfigParameter.CONFIG_RUNTIMETYPE_APPLET) {
                HashMap<String, String> lstProperty = new HashMap<String, String>();
                lstProperty.put("Content-Type", "text/xml");

                UrlClient client = new UrlClient(objConfig.getNetConf(), PellaVelLogger.get());
                URLCredentials credentials = new URLCredentials(objConfig.getTSAUser(), objConfig.getTSAPassword(), null, null);

                RequestData reqData = new RequestData();
                reqData.setPostdata(strRequest.getBytes(Charset.defaultCharset()));
                List<Parameters> param = new ArrayList<Parameters>();
                Set<String> keys = lstProperty.keySet();
                for (String key : keys) {
                    param.add(new Parameters(key, lstProperty.get(key)));
                }
                reqData.setParam(param);
                // The caller's original strType is passed here, not the normalized type written
                // into the envelope.
                reqData.setType(strType);

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                client.downloadHttpUrl(objConfig.getArubaProxyUrl(), reqData, credentials, os, null);
                arrAppoggio = os.toByteArray();
            }
        } catch (RuntimeException e) {
            PellaVelLogger.get().error(null, e);
        } catch (Exception e) {
            PellaVelLogger.get().error(null, e);
        }

        if (arrAppoggio != null) {
            try {
                Document objDoc = db.parse(new ByteArrayInputStream(arrAppoggio));
                // Only the first "return" element is read. Its text is base64-decoded into the
                // result.
                Element objReturn = (Element) objDoc.getElementsByTagName("return").item(0);
                String strB64 = objReturn.getTextContent();
                arrReturn = Base64.decode(strB64);
            } catch (RuntimeException e) {
                PellaVelLogger.get().error(null, e);
            } catch (Exception e) {
                PellaVelLogger.get().error(null, e);
            }
        }

        // Returns null when no request was sent, the download failed or the response could not be
        // parsed. Each of these errors is only logged.
        return arrReturn;
    }

}
