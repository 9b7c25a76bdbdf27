/*
 * STAND-IN for an RFC 3161 time-stamping authority (the CA's TSA reached over HTTP by TSAUtil).
 * It makes its own test CA and TSA certificate at start and answers each time-stamp query it is sent
 * (BouncyCastle 1.46 TimeStampResponseGenerator) on 127.0.0.1. Point the ini key ArFDTsaUrl at getUrl().
 * Run alone: java -cp "target/classes:target/lib/*" stubs.pki.TsaServer [port]
 */
package stubs.pki;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import com.sun.net.httpserver.HttpServer;

public class TsaServer {

	private final HttpServer server;
	private final X509Certificate caCert;
	private final TimeStampResponseGenerator generator;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	public TsaServer(int port) throws Exception {
		this(port, 2048);
	}

	/** keySize: the RSA size of the keys of the TSA and of its root (a longer one makes longer tokens) */
	public TsaServer(int port, int keySize) throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(keySize);
		KeyPair ca = kpg.generateKeyPair();
		KeyPair tsa = kpg.generateKeyPair();
		caCert = issue("CN=Test TSA Root,O=Stand-in,C=IT", ca.getPublic(), null, ca.getPrivate(), null);
		X509Certificate tsaCert = issue("CN=Test TSA,O=Stand-in,C=IT", tsa.getPublic(), caCert, ca.getPrivate(), ca.getPublic());
		TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(tsa.getPrivate(), tsaCert, TSPAlgorithms.SHA256, "1.3.6.1.4.1.99999.1");
		tokenGen.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(tsaCert, caCert)), "BC"));
		generator = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/tsa", ex -> {
			byte[] answer;
			try (InputStream in = ex.getRequestBody()) {
				TimeStampRequest req = new TimeStampRequest(in);
				answer = generator.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date(), "BC").getEncoded();
			} catch (Exception e) {
				answer = null;
			}
			if (answer == null) {
				ex.sendResponseHeaders(400, -1);
			} else {
				ex.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
				ex.sendResponseHeaders(200, answer.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(answer);
				}
			}
			ex.close();
		});
		server.start();
	}

	/** the root of the TSA certificate, for the trust store (EpcStore) of the verifier */
	public X509Certificate getCaCertificate() {
		return caCert;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tsa";
	}

	public void stop() {
		server.stop(0);
	}

	private static X509Certificate issue(String dn, PublicKey pub, X509Certificate issuer, PrivateKey signKey, PublicKey issuerKey) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		g.setSubjectDN(new X500Principal(dn));
		g.setIssuerDN(issuer == null ? new X500Principal(dn) : issuer.getSubjectX500Principal());
		g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		// the root outlives what it issues (EpcStore checks the root at the notAfter of the certificate)
		g.setNotAfter(new Date(System.currentTimeMillis() + (issuer == null ? 3651L : 3650L) * 86400000L));
		g.setPublicKey(pub);
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(pub));
		g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuerKey == null ? pub : issuerKey));
		if (issuer == null) {
			g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		} else {
			g.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		}
		return g.generate(signKey, "BC");
	}

	public static void main(String[] args) throws Exception {
		TsaServer s = new TsaServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("TSA stand-in: " + s.getUrl());
	}
}
