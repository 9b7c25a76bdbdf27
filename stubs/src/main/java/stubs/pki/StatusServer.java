/*
 * STAND-IN for a CA's certificate status services: an OCSP responder (BouncyCastle 1.46 BasicOCSPRespGenerator,
 * signed with the CA key) at getOcspUrl() and a CRL distribution point at getCrlUrl(), both on 127.0.0.1.
 * Answers are computed from the request and from the certificates revoked with revoke(); the CRL is signed anew
 * at each download. Certificates that X509Utils checks carry these addresses in their AIA and CRL DP extensions.
 */
package stubs.pki;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.x509.X509V2CRLGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StatusServer {

	private final HttpServer server;
	private final X509Certificate caCert;
	private final PrivateKey caKey;
	/** serial -> { revocation time, reason code or -1 when the entry carries none } */
	private final Map<BigInteger, Object[]> revoked = new ConcurrentHashMap<BigInteger, Object[]>();
	/** { thisUpdate, nextUpdate } of OCSP answers produced ahead of the request; null: answers made at the request */
	private volatile Date[] preProduced;

	public StatusServer(X509Certificate caCert, PrivateKey caKey, int port) throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		this.caCert = caCert;
		this.caKey = caKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ocsp", ex -> answer(ex, "application/ocsp-response", true));
		server.createContext("/crl", ex -> answer(ex, "application/pkix-crl", false));
		server.start();
	}

	/** reason -1: revoked without a reason code */
	public void revoke(BigInteger serial, Date when, int reason) {
		revoked.put(serial, new Object[] { when, reason });
	}

	/**
	 * OCSP answers as a responder that produces them ahead (RFC 5019): the status at thisUpdate, with nextUpdate, signed
	 * with the CA key but carrying no certificate and no nonce; thisUpdate null: back to answers made at the request
	 */
	public void preProduce(Date thisUpdate, Date nextUpdate) {
		preProduced = thisUpdate == null ? null : new Date[] { thisUpdate, nextUpdate };
	}

	public String getOcspUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
	}

	public String getCrlUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/crl";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange ex, String type, boolean ocsp) throws java.io.IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = ocsp ? ocsp(new OCSPReq(in)) : crl();
		} catch (Exception e) {
			body = null;
		}
		if (body == null) {
			ex.sendResponseHeaders(400, -1);
		} else {
			ex.getResponseHeaders().add("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}

	private byte[] ocsp(OCSPReq req) throws Exception {
		BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(caCert.getPublicKey());
		Date[] pre = preProduced;
		for (Req r : req.getRequestList()) {
			Object[] rev = revoked.get(r.getCertID().getSerialNumber());
			CertificateStatus status;
			if (!r.getCertID().matchesIssuer(caCert, "BC")) {
				status = new UnknownStatus();
			} else if (rev == null || pre != null && !((Date) rev[0]).before(pre[0])) {
				status = CertificateStatus.GOOD;
			} else {
				int reason = (Integer) rev[1];
				status = new RevokedStatus(new RevokedInfo(new DERGeneralizedTime((Date) rev[0]), reason < 0 ? null : new CRLReason(reason)));
			}
			if (pre == null) {
				gen.addResponse(r.getCertID(), status);
			} else {
				gen.addResponse(r.getCertID(), status, pre[0], pre[1], null);
			}
		}
		X509Extensions reqExt = req.getRequestExtensions();
		X509Extension nonce = reqExt == null ? null : reqExt.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null && pre == null) {
			java.util.Hashtable<Object, X509Extension> t = new java.util.Hashtable<Object, X509Extension>();
			t.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonce);
			gen.setResponseExtensions(new X509Extensions(t));
		}
		return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
				gen.generate("SHA256WithRSA", caKey, pre == null ? new X509Certificate[] { caCert } : null, new Date(), "BC")).getEncoded();
	}

	private byte[] crl() throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		Date now = new Date();
		gen.setIssuerDN(caCert.getSubjectX500Principal());
		gen.setThisUpdate(now);
		gen.setNextUpdate(new Date(now.getTime() + 86400000L));
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		for (Map.Entry<BigInteger, Object[]> e : revoked.entrySet()) {
			int reason = (Integer) e.getValue()[1];
			gen.addCRLEntry(e.getKey(), (Date) e.getValue()[0], reason < 0 ? 0 : reason);
		}
		return gen.generate(caKey, "BC").getEncoded();
	}
}
