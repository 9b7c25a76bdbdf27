package it.ralvanex;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.epc.EpcStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.pki.StatusServer;
import stubs.pki.TsaServer;

/** Test PKI on 127.0.0.1: a CA with its OCSP/CRL stand-in, the TSA stand-in, an ini in a temporary user.home. */
public abstract class PkiTestBase {

	protected static Path dir;
	private static String oldHome;
	protected static KeyPair ca;
	protected static X509Certificate caCert;
	protected static StatusServer status;
	protected static TsaServer tsa;
	protected static ConfigParameter conf;
	protected static EpcStore store;

	@BeforeAll
	static void startPki() throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		dir = Files.createTempDirectory("pki");
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.toString());
		ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		caCert = cert("CN=Test CA,O=Test Trust,C=IT", ca.getPublic(), null);
		status = new StatusServer(caCert, ca.getPrivate(), 0);
		tsa = new TsaServer(0);
		Files.createDirectories(dir.resolve(".arDigiSign"));
		Files.writeString(dir.resolve(".arDigiSign/arDigiCore.ini"), "[arDigiSign]\nArFDTsaUrl=" + tsa.getUrl() + "\nversion=2\npreferOCSP=F\n");
		conf = new ConfigParameter(1);
		store = new EpcStore();
		store.add(caCert);
		store.add(tsa.getCaCertificate());
	}

	@AfterAll
	static void stopPki() {
		status.stop();
		tsa.stop();
		System.setProperty("user.home", oldHome);
	}

	/** a qualified signer of the test CA, saved as PKCS12 and loaded back as a user does */
	protected static KeyStore.PrivateKeyEntry user(String cn) throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { cert("CN=" + cn + ",O=Test,C=IT", kp.getPublic(), caCert), caCert });
		Path p = dir.resolve(cn + ".p12");
		try (FileOutputStream out = new FileOutputStream(p.toFile())) {
			ks.store(out, "pw".toCharArray());
		}
		KeyStore loaded = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p.toFile())) {
			loaded.load(in, "pw".toCharArray());
		}
		return (KeyStore.PrivateKeyEntry) loaded.getEntry("k", new KeyStore.PasswordProtection("pw".toCharArray()));
	}

	protected static X509Certificate cert(String dn, PublicKey pub, X509Certificate issuer, PolicyInformation... policies) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		g.setSubjectDN(new X500Principal(dn));
		g.setIssuerDN(issuer == null ? new X500Principal(dn) : issuer.getSubjectX500Principal());
		g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		g.setNotAfter(new Date(System.currentTimeMillis() + (issuer == null ? 3650L : 365L) * 86400000L));
		g.setPublicKey(pub);
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(pub));
		g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuer == null ? pub : issuer.getPublicKey()));
		if (issuer == null) {
			g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		} else {
			g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
			g.addExtension(X509Extensions.QCStatements, false, new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
			g.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod,
					new GeneralName(GeneralName.uniformResourceIdentifier, status.getOcspUrl())));
			g.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, status.getCrlUrl()))), null, null) }));
		}
		if (policies.length > 0) {
			g.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(policies));
		}
		return g.generate(ca.getPrivate(), "BC");
	}

	/** adds settings to the ini of the temporary user.home and reads it again into conf */
	protected static void ini(String lines) throws Exception {
		Files.writeString(dir.resolve(".arDigiSign/arDigiCore.ini"), lines, StandardOpenOption.APPEND);
		conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
	}

	protected static String file(String name, String content) throws Exception {
		Path p = dir.resolve(name);
		Files.writeString(p, content);
		return p.toString();
	}

	protected static String path(String name) {
		return dir.resolve(name).toString();
	}
}
