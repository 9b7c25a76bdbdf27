package it.ralvanex.ca.utils;

import static org.junit.jupiter.api.Assertions.*;

import it.ralvanex.PkiTestBase;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org.junit.jupiter.api.Test;

import stubs.proxy.RemoteProxyServer;

class ArubaProxyTest extends PkiTestBase {

	/** J30: a CRL downloaded through the remote proxy service named by setArubaProxyUrl */
	@Test
	void crlThroughProxy() throws Exception {
		RemoteProxyServer proxy = new RemoteProxyServer(0);
		try {
			conf.setArubaProxyUrl(proxy.getUrl());
			byte[] crl = ArubaProxy.downloadUrl(status.getCrlUrl(), null, conf, "CRL");
			X509CRL x = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
			x.verify(caCert.getPublicKey());
			assertNull(ArubaProxy.downloadUrl(status.getCrlUrl().replace("/crl", "/nessuna"), null, conf, "CRL"));
		} finally {
			proxy.stop();
		}
	}
}
