/*
 * Network helpers that fetch data through the configured proxy and timeouts. downloadUrl delegates
 * to UrlClient with the shared NetworkConfig and the TSA credentials, and returns null on any
 * failure. getStream and requestBytes open java.net connections themselves, building an HTTP proxy
 * from ConfigParameter. A static initializer prepares the SSL contexts once per class load, and
 * requestBytes installs the ASTrustManager-based socket factory on HTTPS connections for the "RS"
 * function.
 */
package it.ralvanex.ca.utils;

import it.ralvanex.ca.provider.remotesign.ASTrustManager;
import it.ralvanex.ca.provider.remotesign.NullTrustManager;
import it.ralvanex.ca.provider.remotesign.RSHostVerify;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.logging.Level;
import org.slf4j.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class URLUtils {

    /**
     * Built once in the static block; if that block fails, they stay null and the failure is only
     * logged.
     */
    private static SSLContext asContext;
    private static SSLSocketFactory asSocketFactory;
    private static SSLContext nullContext;
   
    static {
        new RSHostVerify();
        try {
            TrustManager[] trustallCerts = new TrustManager[1];
            trustallCerts[0] = new ASTrustManager();
            // Each context gets a single trust manager, with the default key managers and random
            // source given by the null arguments.
            asContext = SSLContext.getInstance("SSL");
            asContext.init(null, trustallCerts, null);
            asSocketFactory = asContext.getSocketFactory();
            trustallCerts = new TrustManager[1];
            trustallCerts[0] = new NullTrustManager();
            nullContext = SSLContext.getInstance("SSL");
            nullContext.init(null, trustallCerts, null);
            nullContext.getSocketFactory();            
        } catch (Exception e) {
            PellaVelLogger.get().error(null, e);
        }
    }

    private static final Logger LOGGER = PellaVelLogger.get();

    /**
     * Returns the response body when UrlClient's status starts with "OK". Otherwise it logs the
     * status message and returns null; exceptions are logged and also yield null. The TSA user and
     * password are sent as credentials on every call, whatever the address.
     */
    public static byte[] downloadUrl(String address, byte[] post, ConfigParameter configParam, String type) {
        byte[] out = null;
        try {
            UrlClient client = new UrlClient(configParam.getNetConf());
            RequestData reqData = new RequestData();
            if (post != null) {
                reqData.setPostdata(post);
            }
            reqData.setType(type);

            URLCredentials cred = new URLCredentials(configParam.getTSAUser(), configParam.getTSAPassword(), null, null);
            UrlReturn urlReturn = client.downloadUrl(address, reqData, cred);
            if (urlReturn.getStatus().startsWith("OK")) {
                out = urlReturn.getData();
            } else {
                LOGGER.error(urlReturn.getStatusMessage());
            }

        } catch (Exception e){
            PellaVelLogger.get().error(e.getMessage(), e);
        }
        return out;
    }

 
    /**
     * Addresses starting with "file", in any case, are opened as local files from the URL's path
     * part. Everything else opens a connection, through the HTTP proxy when one is configured; the
     * caller must close the returned stream.
     */
    public static InputStream getStream(String url, ConfigParameter configParam) throws IOException {
        Proxy proxy = null;
        if (configParam.getProxy() != null && !configParam.getProxy().equals("")) {
            if (configParam.getProxyPort() != null && !configParam.getProxyPort().equals("")) {
                // A proxy host without a port uses port 8080; a non-numeric port throws
                // NumberFormatException.
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(configParam.getProxy(), Integer.parseInt(configParam.getProxyPort())));
            } else {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(configParam.getProxy(), 8080));
            }
        }

        InputStream inputStream = null;
        URL urlreq = new URL(url);
        URLConnection conn = null;
        if (url.toLowerCase().startsWith("file")) {
            inputStream = new FileInputStream(urlreq.getFile());
        } else {
            if (proxy == null) {
                conn = urlreq.openConnection();
            } else {
                conn = urlreq.openConnection(proxy);
            }
            inputStream = conn.getInputStream();
        }
        return inputStream;
    }

    /**
     * Sends an optional POST body with the given headers and returns the full response bytes. The
     * connection is cast to HttpURLConnection, so only http and https URLs work here; the function
     * "RS" adds the HTTPS rules below.
     */
    static byte[] requestBytes(String url, byte[] post, ConfigParameter configParam, HashMap<String, String> headers, String function) throws IOException {
               
        byte[] result = null;

        Proxy proxy = null;
        if (configParam.getProxy() != null && !configParam.getProxy().equals("")) {
            if (configParam.getProxyPort() != null && !configParam.getProxyPort().equals("")) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(configParam.getProxy(), Integer.parseInt(configParam.getProxyPort())));
            } else {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(configParam.getProxy(), 8080));
            }
        }

        URL urlreq = new URL(url);
        URLConnection conn = null;
        if (proxy == null) {
            conn = urlreq.openConnection();
        } else {
            conn = urlreq.openConnection(proxy);
        }

        HttpURLConnection huc = (HttpURLConnection) conn;
        // The defaults are 4000 ms to connect and 3000 ms to read. A configured value replaces a
        // default only if both strings are non-null, it parses, and it is at least 3000 (connect)
        // or 2000 (read). For example, readTimeOut "14000" gives 14000, while "1500" or "abc"
        // keeps 3000.
        int ConnectionTimeOut = 4000;
        int ReadTimeOut = 3000;
        if (configParam.getConnectionTimeOut() != null && configParam.getReadTimeOut() != null) {
            try {
                int tmp = Integer.parseInt(configParam.getConnectionTimeOut());
                if (tmp >= 3000) {
                    ConnectionTimeOut = tmp;
                }
            } catch (Exception e) {
            }
            try {
                int tmp = Integer.parseInt(configParam.getReadTimeOut());
                if (tmp >= 2000) {
                    ReadTimeOut = tmp;
                }
            } catch (Exception e) {
            }
        }
        huc.setConnectTimeout(ConnectionTimeOut);
        huc.setReadTimeout(ReadTimeOut);

        // Only the "RS" function gets these checks; other callers keep whatever socket factory the
        // connection already has.
        if (function.equals("RS")) {
            if (!(huc instanceof HttpsURLConnection)) {
                // plain HTTP is allowed only towards the local host with enforce mode "S"
                if (!(configParam.getEnforceMode().equals("S") && (urlreq.getHost().equals("localhost") || urlreq.getHost().equals("127.0.0.1")))) {
                    throw new IOException("Remote signature Must Be Secure...");
                }
            } else {                
                HttpsURLConnection connRS = null;
                try {
                    connRS = (HttpsURLConnection) huc;
                    // For remote signature over HTTPS, each timeout is cut by 1000 ms; for
                    // example, 4000 and 14000 become 3000 and 13000. The minimums above keep both
                    // values positive.
                    connRS.setConnectTimeout(ConnectionTimeOut - 1000);
                    connRS.setReadTimeout(ReadTimeOut - 1000);
                    connRS.setSSLSocketFactory(asSocketFactory);
                } catch (Exception e) {
                    PellaVelLogger.get().error(null, e);                   
                }
            }
        }
        // headers must not be null. Each entry becomes a request property, set before the body is
        // written, because properties cannot change once the connection has started.
        for (String key : headers.keySet()) {
            huc.setRequestProperty(key, headers.get(key));
        }

        // A non-null post switches to POST and writes the whole body; null leaves the default
        // method, GET.
        if (post != null) {
            huc.setRequestMethod("POST");
            huc.setDoOutput(true);
            huc.setDoInput(true);
            OutputStream os = conn.getOutputStream();
            os.write(post);
            os.close();
        }

        InputStream inputStream = null;
        inputStream = conn.getInputStream();
        if (inputStream != null) {
            // Reads in 64000-byte chunks until the end of the stream, so the result holds the
            // whole body whatever its size. An HTTP error status of 400 or above makes
            // getInputStream throw an IOException instead.
            byte[] buffer = new byte[64000];
            int n = inputStream.read(buffer);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (n != -1) {
                baos.write(buffer, 0, n);
                n = inputStream.read(buffer);
            }
            inputStream.close();
            result = baos.toByteArray();
        }

        return result;
    }

}
