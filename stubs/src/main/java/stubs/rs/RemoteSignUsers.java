/*
 * STAND-IN part shared by the remote-signature host stand-ins (GatewayServer: the signing gateway, JSON over HTTP;
 * ArssServer: the ARSS signature service, SOAP and REST): their users, each with a password, a domain, an OTP
 * code (its token device), one RSA key and certificate (made at start, or given), and what the hosts hand out
 * (temporary passwords, sessions, codes "sent" by SMS, which are printed and kept). Identities are checked with
 * the gateway's return codes: 0001 user, 0002 password, 0003 OTP, 0004/0005 delegating user/password.
 */
package stubs.rs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpExchange;

public class RemoteSignUsers {

	public static final String OK = "0000";

	private static final Map<String, String> DIGEST_OIDS = Map.of("SHA1", "1.3.14.3.2.26", "SHA256", "2.16.840.1.101.3.4.2.1",
			"SHA384", "2.16.840.1.101.3.4.2.2", "SHA512", "2.16.840.1.101.3.4.2.3");

	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	public class User {
		public final String name;
		public final String domain;
		public final PrivateKey key;
		public final X509Certificate cert;
		public final String certId;
		/** the password and the CNS session passwords handed out */
		final Set<String> passwords = ConcurrentHashMap.newKeySet();
		/** the OTP of the device, the codes sent and the temporary passwords handed out */
		final Set<String> otps = ConcurrentHashMap.newKeySet();
		final Set<String> sessions = ConcurrentHashMap.newKeySet();
		/** the codes sent to the user, last one last */
		public final List<String> sent = new ArrayList<>();
		/** the certificate of the user's CNS card, which signs the CNS2 tokens of temppwd_ext */
		public volatile X509Certificate cnsCertificate;

		User(String name, String domain, String password, String otp, PrivateKey key, X509Certificate cert) {
			this.name = name;
			this.domain = domain;
			this.key = key;
			this.cert = cert;
			this.certId = name + "-sign";
			passwords.add(password);
			otps.add(otp);
		}

		String issue(Set<String> into, String prefix) {
			String value = prefix + new BigInteger(64, random).toString(36);
			into.add(value);
			return value;
		}

		/** sends a new OTP code "by SMS": printed, kept in sent, accepted from now on */
		synchronized String send(String type) {
			String code = String.format("%06d", random.nextInt(1000000));
			otps.add(code);
			sent.add(code);
			System.out.println(type + " to " + name + ": " + code);
			return code;
		}
	}

	public RemoteSignUsers() {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/** a user with a new RSA key and a self-signed certificate */
	public User add(String name, String domain, String password, String otp) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		X500Principal dn = new X500Principal("CN=" + name + ",OU=" + domain + ",O=Remote signature stand-in,C=IT");
		g.setSubjectDN(dn);
		g.setIssuerDN(dn);
		g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		g.setNotAfter(new Date(System.currentTimeMillis() + 3650L * 86400000L));
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		return add(name, domain, password, otp, kp.getPrivate(), g.generate(kp.getPrivate(), "BC"));
	}

	/** a user with the given key and certificate */
	public User add(String name, String domain, String password, String otp, PrivateKey key, X509Certificate cert) {
		User u = new User(name, domain, password, otp, key, cert);
		users.put(name, u);
		return u;
	}

	/**
	 * a user as main takes it: user:domain:password:otp[:file.p12:p12password[:cns.cer]]; with file.p12 empty a new key,
	 * cns.cer the certificate of the user's CNS card (gateway temppwd_ext)
	 */
	User add(String spec) throws Exception {
		String[] p = spec.split(":");
		User u;
		if (p.length < 6 || p[4].isEmpty()) {
			u = add(p[0], p[1], p[2], p[3]);
		} else {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(p[4])) {
				ks.load(in, p[5].toCharArray());
			}
			String alias = ks.aliases().nextElement();
			u = add(p[0], p[1], p[2], p[3], (PrivateKey) ks.getKey(alias, p[5].toCharArray()), (X509Certificate) ks.getCertificate(alias));
		}
		if (p.length > 6) {
			try (InputStream in = new FileInputStream(p[6])) {
				u.cnsCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
		}
		return u;
	}

	public User get(String name) {
		return name == null ? null : users.get(name);
	}

	public java.util.Collection<User> all() {
		return users.values();
	}

	/**
	 * The return code of an identity (gateway Auth; ARSS carries the domain in typeOtpAuth): the user in its domain,
	 * then the password (or the delegating user and password), then, when asked, the OTP or temporary password.
	 */
	public String check(Map<String, Object> id, boolean otp) {
		User u = id == null ? null : get(text(id, "user"));
		String domain = text(id, "domain") != null ? text(id, "domain") : text(id, "typeOtpAuth");
		if (u == null || (domain != null && !domain.equals(u.domain))) {
			return "0001";
		}
		if (text(id, "userPWD") == null && text(id, "delegated_user") != null) {
			User d = get(text(id, "delegated_user"));
			if (d == null || (text(id, "delegated_domain") != null && !text(id, "delegated_domain").equals(d.domain))) {
				return "0004";
			}
			if (!d.passwords.contains(text(id, "delegated_password"))) {
				return "0005";
			}
		} else if (!u.passwords.contains(String.valueOf(text(id, "userPWD")))) {
			return "0002";
		}
		if (otp && !u.otps.contains(String.valueOf(text(id, "otpPwd")))) {
			return "0003";
		}
		return OK;
	}

	/** PKCS#1 v1.5 signature of a digest already made: the DigestInfo of the named hash, or of the one its length tells */
	public static byte[] signDigest(PrivateKey key, byte[] digest, String hash) throws Exception {
		String name = hash != null ? hash.replace("-", "").toUpperCase() : "SHA" + (digest.length == 20 ? 1 : digest.length * 8);
		DigestInfo di = new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(DIGEST_OIDS.get(name)), DERNull.INSTANCE), digest);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		return rsa.doFinal(di.getEncoded());
	}

	/** SHA256withRSA over the data itself (signed attributes of a SignerInfo, an XML SignedInfo) */
	public static byte[] signData(PrivateKey key, byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	static String text(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v == null ? null : v.toString();
	}

	static void reply(HttpExchange ex, int code, String type, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
		ex.close();
	}
}
