package it.ralvanex.ca.utils;

import static org.junit.jupiter.api.Assertions.*;

import it.ralvanex.PkiTestBase;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.proxy.RemoteProxyServer;

class ArubaProxyTest extends PkiTestBase {

	/** A CRL downloaded through the remote proxy service named by setArubaProxyUrl */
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

	/** A raw POST body (a time-stamp query, say) reaches the web server behind the proxy byte for byte */
	@Test
	void postThroughProxy() throws Exception {
		byte[] body = { 0x30, (byte) 0x81, 0x00, (byte) 0xff, 0x02, 0x01, 0x7f, (byte) 0xa0, 0x0a };
		byte[][] got = new byte[1][];
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/tsa", ex -> {
			got[0] = ex.getRequestBody().readAllBytes();
			byte[] answer = ("ricevuti " + got[0].length).getBytes();
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(answer);
			}
		});
		web.start();
		RemoteProxyServer proxy = new RemoteProxyServer(0);
		try {
			conf.setArubaProxyUrl(proxy.getUrl());
			byte[] answer = ArubaProxy.downloadUrl("http://127.0.0.1:" + web.getAddress().getPort() + "/tsa", body, conf, "TSA");
			assertArrayEquals(body, got[0]);
			assertEquals("ricevuti 9", new String(answer));
		} finally {
			proxy.stop();
			web.stop(0);
		}
	}
}
