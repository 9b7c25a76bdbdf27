package it.ralvanex.urlutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP(S) and file: client of the library: proxies and timeouts from the {@link NetworkConfig}, Basic
 * credentials or a TLS client key from {@link URLCredentials}, the server checked against a trust store or not
 * at all. An HTTP error status does not throw: it is reported in the {@link UrlReturn}.
 */
public class UrlClient {

    private NetworkConfig conf;
    private Logger logger;
    private KeyStore trustStore = null;
    private boolean sslTrustAllRoot = false;
    private boolean sslHallHostVerified = false;

    public UrlClient(NetworkConfig conf) {
        this(conf, null);
    }

    public UrlClient(NetworkConfig conf, Logger logger) {
        this.conf = conf;
        this.logger = logger != null ? logger : LoggerFactory.getLogger(UrlClient.class);
    }

    public NetworkConfig getConf() {
        return conf;
    }

    public void setConf(NetworkConfig conf) {
        this.conf = conf;
    }

    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    public void setSSLTrustAllRoot(boolean sslTrustAllRoot) {
        this.sslTrustAllRoot = sslTrustAllRoot;
    }

    public void setSSLHallHostVerified(boolean sslHallHostVerified) {
        this.sslHallHostVerified = sslHallHostVerified;
    }

    /** POST when the request has a body, GET otherwise. */
    public UrlReturn downloadUrl(String url, RequestData data, URLCredentials credentials) {
        return urlRequest(url, data.getPostdata() != null ? "POST" : "GET", data, credentials);
    }

    public UrlReturn urlRequest(String url, String method, RequestData data, URLCredentials credentials) {
        UrlReturn ret = new UrlReturn();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            send(url, method, data, credentials, os, trustStore, ret);
            if ("OK".equals(ret.getStatus())) {
                ret.setData(os.toByteArray());
            }
        } catch (Exception e) {
            logger.error("Richiesta a " + url + " fallita: " + e.getMessage());
            ret.setStatus("KO");
            ret.setStatusMessage(String.valueOf(e.getMessage()));
        }
        return ret;
    }

    /** Writes the answer to os; throws on any failure, an HTTP error status included. */
    public void downloadHttpUrl(String url, RequestData data, URLCredentials credentials, OutputStream os,
            KeyStore trustStore) throws IOException {
        UrlReturn ret = new UrlReturn();
        send(url, data.getPostdata() != null ? "POST" : "GET", data, credentials, os,
                trustStore != null ? trustStore : this.trustStore, ret);
        if (!"OK".equals(ret.getStatus())) {
            throw new IOException(ret.getStatusMessage());
        }
    }

    private void send(String address, String method, RequestData data, URLCredentials credentials, OutputStream os,
            KeyStore trust, UrlReturn ret) throws IOException {
        if (address.toLowerCase().startsWith("file:")) {
            os.write(Files.readAllBytes(Paths.get(URI.create(address))));
            ret.setStatus("OK");
            ret.setStatus_code(HttpURLConnection.HTTP_OK);
            ret.setStatusMessage("OK");
            return;
        }
        URL url = new URL(address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxyFor(url));
        conn.setConnectTimeout(parse(conf.getConnectionTimeOut()));
        conn.setReadTimeout(parse(conf.getReadTimeOut()));
        if (conn instanceof HttpsURLConnection) {
            secure((HttpsURLConnection) conn, credentials, trust);
        }
        if (credentials != null && credentials.getUser() != null && !credentials.getUser().isEmpty()) {
            if (conf.getAuth() != null) {
                // answered by the InternalAutenticator when the server asks for it
                conf.getAuth().getCredentilas().put(url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol(), credentials);
            } else {
                String basic = credentials.getUser() + ":" + credentials.getPassword();
                conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
            }
        }
        if (conf.getAuth() != null) {
            conn.setAuthenticator(conf.getAuth());
        }
        conn.setRequestMethod(method);
        String contentType = contentType(data);
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        List<Parameters> params = data.getParam();
        if (params != null) {
            for (Parameters p : params) {
                conn.setRequestProperty(p.getName(), p.getValue());
            }
        }
        if (data.getPostdata() != null && !"GET".equals(method)) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(data.getPostdata());
            out.close();
        }
        int code = conn.getResponseCode();
        ret.setStatus_code(code);
        ret.setStatusMessage(code + " " + conn.getResponseMessage());
        if (code >= 400) {
            ret.setStatus("KO");
            InputStream err = conn.getErrorStream();
            ret.setErrordata(err != null ? readAll(err) : new byte[0]);
        } else {
            ret.setStatus("OK");
            InputStream in = conn.getInputStream();
            os.write(readAll(in));
        }
        conn.disconnect();
    }

    private Proxy proxyFor(URL url) {
        if (conf.isAutomaticProxyDiscovery() && conf.getDefaultproxyselector() != null) {
            List<Proxy> proxies = conf.getDefaultproxyselector().select(URI.create(url.toString()));
            if (proxies != null && !proxies.isEmpty()) {
                return proxies.get(0);
            }
        }
        if (conf.getProxy() != null && !conf.getProxy().isEmpty()) {
            int port = conf.getProxyPort() == null || conf.getProxyPort().isEmpty() ? 8080 : Integer.parseInt(conf.getProxyPort());
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(conf.getProxy(), port));
        }
        if (conf.getSocksProxy() != null && !conf.getSocksProxy().isEmpty()) {
            int port = conf.getSocksProxyPort() == null || conf.getSocksProxyPort().isEmpty() ? 1080 : Integer.parseInt(conf.getSocksProxyPort());
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(conf.getSocksProxy(), port));
        }
        return Proxy.NO_PROXY;
    }

    private void secure(HttpsURLConnection conn, URLCredentials credentials, KeyStore trust) throws IOException {
        try {
            KeyManager[] keyManagers = null;
            if (credentials != null && credentials.getKeyStore() != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(credentials.getKeyStore(), credentials.getKeyPassword() == null ? null : credentials.getKeyPassword().toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            if (sslTrustAllRoot) {
                trustManagers = new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
            } else if (trust != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trust);
                trustManagers = tmf.getTrustManagers();
            }
            if (keyManagers != null || trustManagers != null) {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(keyManagers, trustManagers, new SecureRandom());
                conn.setSSLSocketFactory(ctx.getSocketFactory());
            }
            if (sslHallHostVerified) {
                conn.setHostnameVerifier((host, session) -> true);
            }
        } catch (Exception e) {
            throw new IOException("Configurazione SSL non valida: " + e.getMessage(), e);
        }
    }

    private static String contentType(RequestData data) {
        if (data.getContentType() != null) {
            return data.getContentType();
        }
        String type = data.getType() == null ? "" : data.getType();
        switch (type) {
            case "TSA":
                return "application/timestamp-query";
            case "OCSP":
                return "application/ocsp-request";
            case "JSON":
                return "application/json";
            case "OS":
            case "RS":
            case "SOAP":
                return "text/xml; charset=utf-8";
            default:
                return type.contains("/") ? type : null;
        }
    }

    private static int parse(String millis) {
        try {
            return Integer.parseInt(millis);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
