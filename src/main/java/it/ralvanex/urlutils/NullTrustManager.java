package it.ralvanex.urlutils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NullTrustManager implements TrustManager, X509TrustManager {

    private static final Logger LOGGER = Logger.getLogger(NullTrustManager.class.getName());
    private static X509Certificate[] certificates = null;
    private static X509TrustManager defaultTrustManager = null;
    private static X509TrustManager arubaTrustManager = null;

    static {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            certificates = new X509Certificate[1];

            String ssl_ca_1 = "-----BEGIN CERTIFICATE-----\n"
                    + "MIIEpjCCA46gAwIBAgIQaROHsnolGR1KH7nA4AD/eDANBgkqhkiG9w0BAQUFADBt\n"
                    + "MQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSgwJgYDVQQL\n"
                    + "DB9TZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIFNTTCAxMRowGAYDVQQDDBFBcnVi\n"
                    + "YVBFQyBTU0wgQ0EgMTAeFw0wOTAxMjkwMDAwMDBaFw0yOTAxMjkyMzU5NTlaMG0x\n"
                    + "CzAJBgNVBAYTAklUMRgwFgYDVQQKDA9BcnViYVBFQyBTLnAuQS4xKDAmBgNVBAsM\n"
                    + "H1NlcnZpemkgZGkgY2VydGlmaWNhemlvbmUgU1NMIDExGjAYBgNVBAMMEUFydWJh\n"
                    + "UEVDIFNTTCBDQSAxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8giP\n"
                    + "3QQJu7+gEZKKReAQ+Kwid7k/+YvN1+rS2oulGmFkT23FoeNyyzh4BmLBkTQUFrm6\n"
                    + "1a2RCRFvUs6hxqDzGGeGkuM7kLrlYtaUpF/8zJn3y23UQiEvkgvLnr9JdNdweY8Y\n"
                    + "EfabuNNBd4AXmekFmHYFJDpLclwmKqn4rCV/i6Fwh4683KsqwctNNSm2GlTeyAlI\n"
                    + "I+B8BIikhieO25DXVGj6gNvl/3KM7t82kHHzRspMlcn7K43bqHMq2pOaG0oVVv3b\n"
                    + "yuofp3LNKxsjnWxhGGF8r+Ww2wjIf7cR+202cznLSN9u40MkZmHz8q7/JSfffe5f\n"
                    + "Oyb/HSbfT5zTozAnKwIDAQABo4IBQDCCATwwPwYIKwYBBQUHAQEEMzAxMC8GCCsG\n"
                    + "AQUFBzABhiNodHRwOi8vb2NzcC5hcnViYXBlYy50cnVzdGl0YWxpYS5pdDASBgNV\n"
                    + "HRMBAf8ECDAGAQH/AgEAMEYGA1UdIAQ/MD0wOwYKKwYBBAGB6C0BBTAtMCsGCCsG\n"
                    + "AQUFBwIBFh9odHRwczovL2NhLmFydWJhcGVjLml0L2Nwcy5odG1sMG4GA1UdHwRn\n"
                    + "MGUwY6BhoF+GXWh0dHA6Ly9vbnNpdGVjcmwuYXJ1YmFwZWMudHJ1c3RpdGFsaWEu\n"
                    + "aXQvQXJ1YmFQRUNTcEFTZXJ2aXppZGljZXJ0aWZpY2F6aW9uZVNTTDEvTGF0ZXN0\n"
                    + "Q1JMLmNybDAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0OBBYEFOtWZ91JO3FXNft1Ewnr\n"
                    + "WBluB5jMMA0GCSqGSIb3DQEBBQUAA4IBAQA07wpdJO9EiZ0O5eQ7VL6YTRRfB0dI\n"
                    + "9UVgtdZhBpPXJAymnTI1r3vumbbp2ypWlhtfJahXc5mBFhGu0jBFTeNGS9ZrECad\n"
                    + "gZWyNwZY0ZaGeSczrthpvbiakuGx/D54pKSyTimHBH2hyp7lA0qpD5H/XffVZSie\n"
                    + "V4d8zhCWI3o0B8H5jd2cCUZipXfJAujaZvznjLwvkBHOWsvWavL/sNdoE+4lrz2F\n"
                    + "a0kTL1IQ97+mxKxEfdqtpr0bCmcjZ1SdhxWpj1wxOpEmluYpNnbGdepxZNzEnslP\n"
                    + "eGtPni2yaBUqNVLGMwUdpXKQgqvcg8gyCIKgxMPuWPWqCyMME85LiCOF\n"
                    + "-----END CERTIFICATE-----\n";

            ByteArrayInputStream inputStream = new ByteArrayInputStream(ssl_ca_1.getBytes());

            X509Certificate certificate = (X509Certificate) factory.generateCertificate(inputStream);

            certificates[0] = certificate;

        } catch (CertificateException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            certificates = null;
        }
        try {
            defaultTrustManager = findTrustManager(null);
            KeyStore arubaStore = ArubaTrustStore.getTSRS();
            if (arubaStore != null) {
                arubaTrustManager = findTrustManager(arubaStore);
            }
        } catch (GeneralSecurityException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    private static X509TrustManager findTrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    private static void verify(X509Certificate[] xcs, String authType, boolean server) throws CertificateException {
        CertificateException failure = null;
        for (X509TrustManager tm : new X509TrustManager[]{defaultTrustManager, arubaTrustManager}) {
            if (tm == null) {
                continue;
            }
            try {
                if (server) {
                    tm.checkServerTrusted(xcs, authType);
                } else {
                    tm.checkClientTrusted(xcs, authType);
                }
                return;
            } catch (CertificateException ex) {
                failure = ex;
            }
        }
        throw new CertificateException("Certificate chain is not trusted", failure);
    }

    // Accepts client certificates trusted by the platform or by the Aruba trust store.
    @Override
    public void checkClientTrusted(X509Certificate[] xcs, String authType) throws CertificateException {
        verify(xcs, authType, false);
    }

    // Accepts server certificates trusted by the platform or by the Aruba trust store.
    @Override
    public void checkServerTrusted(X509Certificate[] xcs, String authType) throws CertificateException {
        verify(xcs, authType, true);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return certificates;
    }

}
