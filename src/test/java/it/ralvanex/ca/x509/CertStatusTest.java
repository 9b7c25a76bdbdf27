package it.ralvanex.ca.x509;

import static org.junit.jupiter.api.Assertions.*;

import it.ralvanex.PkiTestBase;

import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CertStatusTest extends PkiTestBase {

	/** Status by OCSP and by CRL from the addresses in the certificate: good, revoked, on hold, revoked without a reason code */
	@Test
	void ocspAndCrl() throws Exception {
		int[][] cases = { { Integer.MIN_VALUE, X509Verify.CERT_STATUS_OK }, { 1, X509Verify.CERT_STATUS_REVOKED },
				{ 6, X509Verify.CERT_STATUS_SUSPEND }, { -1, X509Verify.CERT_STATUS_REVOKED } };
		for (int[] c : cases) {
			X509Certificate x = cert("CN=Utente " + c[0] + ",O=Test,C=IT", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), caCert);
			if (c[0] != Integer.MIN_VALUE) {
				status.revoke(x.getSerialNumber(), new Date(System.currentTimeMillis() - 60000L), c[0]);
			}
			assertEquals(c[1], X509Utils.retriveOCSPStatus(x, caCert, new Date(), conf), "OCSP reason " + c[0]);
			assertEquals(c[1], X509Utils.retriveCRLStatus(x, caCert, new Date(), conf, false), "CRL reason " + c[0]);
			X509Verify v = X509Utils.verifyX509(x, new Date(), store, conf, false);
			assertEquals(c[1], v.getCertstatus());
			assertTrue(v.isValidroot() && v.isValidsign());
		}
		// a revocation after the verification date does not count; a CRL signed by another key is refused
		X509Certificate late = cert("CN=Revoca futura,O=Test,C=IT", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), caCert);
		status.revoke(late.getSerialNumber(), new Date(), 1);
		assertEquals(X509Verify.CERT_STATUS_OK, X509Utils.retriveCRLStatus(late, caCert, new Date(System.currentTimeMillis() - 3600000L), conf, false));
		assertEquals(X509Verify.CERT_STATUS_CRL_SIGNERROR, X509Utils.retriveCRLStatus(late, tsa.getCaCertificate(), new Date(), conf, false));
	}

	/** OCSP answers produced ahead carry no certificate and are checked with the CA key; one past its nextUpdate is refused */
	@Test
	void preProducedOcsp() throws Exception {
		X509Certificate x = cert("CN=Utente in cache,O=Test,C=IT", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), caCert);
		long now = System.currentTimeMillis();
		status.revoke(x.getSerialNumber(), new Date(now - 60000L), 1);
		try {
			status.preProduce(new Date(now - 30000L), new Date(now + 3600000L));
			assertEquals(X509Verify.CERT_STATUS_REVOKED, X509Utils.retriveOCSPStatus(x, caCert, new Date(), conf));
			status.preProduce(new Date(now - 2 * 86400000L), new Date(now - 86400000L));
			assertEquals(X509Verify.CERT_STATUS_OCSP_SIGNERROR, X509Utils.retriveOCSPStatus(x, caCert, new Date(), conf));
		} finally {
			status.preProduce(null, null);
		}
	}
}
