package it.ralvanex.urlutils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArubaTrustStore {

    private static X509Certificate[] certificates = null;
    private static KeyStore keyStore = null;

    static {

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            certificates = new X509Certificate[2];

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
            String baltimoore = "-----BEGIN CERTIFICATE-----\n"
                    + "MIIEQzCCAyugAwIBAgIEBydiAjANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJJ\n"
                    + "RTESMBAGA1UEChMJQmFsdGltb3JlMRMwEQYDVQQLEwpDeWJlclRydXN0MSIwIAYD\n"
                    + "VQQDExlCYWx0aW1vcmUgQ3liZXJUcnVzdCBSb290MB4XDTExMTEwNzIwMDEzNVoX\n"
                    + "DTE4MTEwNzIwMDAyN1owaTELMAkGA1UEBhMCSVQxDjAMBgNVBAcMBU1pbGFuMSMw\n"
                    + "IQYDVQQKDBpBY3RhbGlzIFMucC5BLi8wMzM1ODUyMDk2NzElMCMGA1UEAwwcQWN0\n"
                    + "YWxpcyBBdXRoZW50aWNhdGlvbiBDQSBHMjCCASIwDQYJKoZIhvcNAQEBBQADggEP\n"
                    + "ADCCAQoCggEBANpdmTyb5Dw0Ap9AHF5VkHEVZAbKV9VDsZZ5K06y1w+TTCEXeLKU\n"
                    + "rg66lnMPPPPnrOkVoYQIgwx/WHYP2cA8s98gpyi/mVIf1PmZ1kkXBKQX61oqUb5g\n"
                    + "+WLLn2mJzLQak9faN3YTCrGbMiYTZSB/hkcgJkxeN1XGQ2/9CRa0fF9Ix4kgvnUj\n"
                    + "htf8kdrfubqHWmeQ+I8WtUUR19Q9IDPOJZw9Z/hivVojiRGKC7B3flf53m2PqIrj\n"
                    + "0ZsYZkpWVZyunxU1LXRWf9l2tbu4HqxYiAA0Im9Zt8ihnZLeqILbBYiJ3SgfdLqK\n"
                    + "gcggr02HfubvKC1CrvjJqytP/elKH7VXlV8CAwEAAaOCAQAwgf0wEgYDVR0TAQH/\n"
                    + "BAgwBgEB/wIBADBTBgNVHSAETDBKMEgGCSsGAQQBsT4BADA7MDkGCCsGAQUFBwIB\n"
                    + "Fi1odHRwOi8vY3liZXJ0cnVzdC5vbW5pcm9vdC5jb20vcmVwb3NpdG9yeS5jZm0w\n"
                    + "DgYDVR0PAQH/BAQDAgEGMB8GA1UdIwQYMBaAFOWdWTCCR1jMrPoIVDaGezq1BE3w\n"
                    + "MEIGA1UdHwQ7MDkwN6A1oDOGMWh0dHA6Ly9jZHAxLnB1YmxpYy10cnVzdC5jb20v\n"
                    + "Q1JML09tbmlyb290MjAyNS5jcmwwHQYDVR0OBBYEFN1EikC37vTLDL3TXacAKODz\n"
                    + "MUapMA0GCSqGSIb3DQEBBQUAA4IBAQCdZBugeIzk5qXaMQLehpQi+RsM7HvOpYwd\n"
                    + "SMx2x9uehe+n14sBTvJRt1C/OYTPM+n6uES5+IEBMBcJ8A2y9a9aLf0Gl/bZ+rZb\n"
                    + "Q954T8Y1GcbTeAnveRjVtmkWdR7Y+xCwKKFxvnN3M750Lkfj5CxFIcc2wQPlb8/g\n"
                    + "ytFOnpIqPCoGeBibNH2z3Dso9aWIH00g54m5zOEpculGqbggwCE1i+MTtjZfhS0b\n"
                    + "Nf53nHiYXxPX9bYdtIQeXAvQPAG2fKqpEW0usv3GLua19+cj/Ksc0oLeHpzjugzY\n"
                    + "x50GTy6LKPtgzu0A19lLUEGAvltcksw0TRaREwTh28cTHDEWl7N1\n"
                    + "-----END CERTIFICATE-----\n";

            ByteArrayInputStream inputStream = new ByteArrayInputStream(ssl_ca_1.getBytes());
            ByteArrayInputStream baltimoreStream = new ByteArrayInputStream(baltimoore.getBytes());

            X509Certificate sslCaCertificate = (X509Certificate) factory.generateCertificate(inputStream);
            X509Certificate baltimoreCertificate = (X509Certificate) factory.generateCertificate(baltimoreStream);

            certificates[0] = sslCaCertificate;
            certificates[1] = baltimoreCertificate;
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null);
            keyStore.setCertificateEntry("root1", certificates[0]);
            keyStore.setCertificateEntry("root2", certificates[1]);
        } catch (Exception ex) {
            Logger.getLogger(ArubaTrustStore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static KeyStore getTSRS() {
        return keyStore;
    }

    // one trust store serves every remote-signature domain
    public static KeyStore getTSRS(String domain) {
        return keyStore;
    }

}
