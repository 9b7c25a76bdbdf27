/*
 * Pins server trust to a single certificate embedded as PEM text. A static initializer parses it
 * once per class load into roots. checkServerTrusted then requires the server's leaf certificate
 * to be signed by that key and to be inside its validity period, and getAcceptedIssuers hands out
 * the same array. Client chains are not checked, and every instance shares the static roots.
 */
package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ASTrustManager implements TrustManager, X509TrustManager {

	private static final String ROOT =
			"-----BEGIN CERTIFICATE-----\n"
			+"MIIEpjCCA46gAwIBAgIQaROHsnolGR1KH7nA4AD/eDANBgkqhkiG9w0BAQUFADBt\n"
			+"MQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSgwJgYDVQQL\n"
			+"DB9TZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIFNTTCAxMRowGAYDVQQDDBFBcnVi\n"
			+"YVBFQyBTU0wgQ0EgMTAeFw0wOTAxMjkwMDAwMDBaFw0yOTAxMjkyMzU5NTlaMG0x\n"
			+"CzAJBgNVBAYTAklUMRgwFgYDVQQKDA9BcnViYVBFQyBTLnAuQS4xKDAmBgNVBAsM\n"
			+"H1NlcnZpemkgZGkgY2VydGlmaWNhemlvbmUgU1NMIDExGjAYBgNVBAMMEUFydWJh\n"
			+"UEVDIFNTTCBDQSAxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8giP\n"
			+"3QQJu7+gEZKKReAQ+Kwid7k/+YvN1+rS2oulGmFkT23FoeNyyzh4BmLBkTQUFrm6\n"
			+"1a2RCRFvUs6hxqDzGGeGkuM7kLrlYtaUpF/8zJn3y23UQiEvkgvLnr9JdNdweY8Y\n"
			+"EfabuNNBd4AXmekFmHYFJDpLclwmKqn4rCV/i6Fwh4683KsqwctNNSm2GlTeyAlI\n"
			+"I+B8BIikhieO25DXVGj6gNvl/3KM7t82kHHzRspMlcn7K43bqHMq2pOaG0oVVv3b\n"
			+"yuofp3LNKxsjnWxhGGF8r+Ww2wjIf7cR+202cznLSN9u40MkZmHz8q7/JSfffe5f\n"
			+"Oyb/HSbfT5zTozAnKwIDAQABo4IBQDCCATwwPwYIKwYBBQUHAQEEMzAxMC8GCCsG\n"
			+"AQUFBzABhiNodHRwOi8vb2NzcC5hcnViYXBlYy50cnVzdGl0YWxpYS5pdDASBgNV\n"
			+"HRMBAf8ECDAGAQH/AgEAMEYGA1UdIAQ/MD0wOwYKKwYBBAGB6C0BBTAtMCsGCCsG\n"
			+"AQUFBwIBFh9odHRwczovL2NhLmFydWJhcGVjLml0L2Nwcy5odG1sMG4GA1UdHwRn\n"
			+"MGUwY6BhoF+GXWh0dHA6Ly9vbnNpdGVjcmwuYXJ1YmFwZWMudHJ1c3RpdGFsaWEu\n"
			+"aXQvQXJ1YmFQRUNTcEFTZXJ2aXppZGljZXJ0aWZpY2F6aW9uZVNTTDEvTGF0ZXN0\n"
			+"Q1JMLmNybDAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0OBBYEFOtWZ91JO3FXNft1Ewnr\n"
			+"WBluB5jMMA0GCSqGSIb3DQEBBQUAA4IBAQA07wpdJO9EiZ0O5eQ7VL6YTRRfB0dI\n"
			+"9UVgtdZhBpPXJAymnTI1r3vumbbp2ypWlhtfJahXc5mBFhGu0jBFTeNGS9ZrECad\n"
			+"gZWyNwZY0ZaGeSczrthpvbiakuGx/D54pKSyTimHBH2hyp7lA0qpD5H/XffVZSie\n"
			+"V4d8zhCWI3o0B8H5jd2cCUZipXfJAujaZvznjLwvkBHOWsvWavL/sNdoE+4lrz2F\n"
			+"a0kTL1IQ97+mxKxEfdqtpr0bCmcjZ1SdhxWpj1wxOpEmluYpNnbGdepxZNzEnslP\n"
			+"eGtPni2yaBUqNVLGMwUdpXKQgqvcg8gyCIKgxMPuWPWqCyMME85LiCOF\n"
			+"-----END CERTIFICATE-----\n";

	/**
	 * Holds exactly one parsed certificate after a successful load, or null if parsing failed;
	 * nothing reassigns it afterward.
	 */
	private static X509Certificate[] roots = null;

	static {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The array is allocated before parsing, so the catch below resets it to null instead
			// of leaving a one-slot array with a null entry.
			roots = new X509Certificate[1];
			ByteArrayInputStream in = new ByteArrayInputStream(ROOT.getBytes(Charset.defaultCharset()));
			X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
			roots[0] = cert;
		} catch (CertificateException ex) {
			PellaVelLogger.get().error(null, ex);
			roots=null;
		}
	}

	private static X509Certificate[] retriveRoot() {
		return roots;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		//NON UTILIZZATO
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Controlla che il certificato sia firmato dalla root di AS
		try {
			// Only chain[0], the leaf, is checked against the embedded key; the rest of the chain
			// is ignored. If roots is null or chain is empty, the resulting unchecked exception
			// passes through the first catch unchanged.
			chain[0].verify(roots[0].getPublicKey());
		}catch(RuntimeException re) {
			throw re;
		}
		catch(Exception ex) {
			// Checked failures from verify, such as a bad signature, a wrong key type or a missing
			// provider, all become this one exception with a fixed message.
			throw new CertificateException("Certificato server non valido");
		}
		// Controlla la validity
		chain[0].checkValidity();
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns the shared static array itself, or null if the load failed.
		return retriveRoot();
	}
	
}
