package it.ralvanex.cms;

import static org.junit.jupiter.api.Assertions.*;

import it.ralvanex.PkiTestBase;
import it.ralvanex.ca.base64.BASE64Utils;
import it.ralvanex.ca.base64.SecureOpen;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.epc.EpcStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class CadesTest extends PkiTestBase {

	private static final String TEXT = "Contratto di prova, firmato in CAdES";

	private static byte[] read(String f) throws Exception {
		return Files.readAllBytes(Path.of(f));
	}

	private static X509Certificate c(PrivateKeyEntry u) {
		return (X509Certificate) u.getCertificate();
	}

	private static Signer only(SignatureVerify v) {
		assertEquals(1, v.getSigner().size());
		return v.getSigner().get(0);
	}

	/** Attached BER and DER, detached; verified against the trust store, content extracted; tampering and an unknown root fail */
	@Test
	void signVerifyExtract() throws Exception {
		PrivateKeyEntry u = user("Mario Rossi");
		String data = file("doc.txt", TEXT);
		CMSUtils.createCadesSignature(data, path("ber.p7m"), c(u), u.getPrivateKey(), "BC", false, null);
		CMSUtils.createCadesSignatureDER(data, path("der.p7m"), c(u), u.getPrivateKey(), "BC", false, "01/02/2024 10:30:00");
		CMSUtils.createCadesSignature(data, path("det.p7m"), c(u), u.getPrivateKey(), "BC", true, null);
		for (String f : new String[] { "ber.p7m", "der.p7m" }) {
			SignatureVerify v = CMSUtils.verifySignature(path(f), path(f + ".txt"), store, new Date(), conf);
			assertTrue(v.isValid(), f);
			assertEquals(X509Verify.CERT_STATUS_OK, only(v).getCert().getCertstatus());
			assertEquals(TEXT, Files.readString(Path.of(path(f + ".txt"))));
		}
		assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("01/02/2024 10:30:00").getTime(),
				CMSUtils.verifySignature(path("der.p7m"), null, store, new Date(), conf).getSigner().get(0).getSigningTime().getTime());
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(TEXT.getBytes()), CMSUtils.extractDataFromCades(path("ber.p7m"), path("x.txt"), true, true));
		assertEquals(TEXT, Files.readString(Path.of(path("x.txt"))));
		assertTrue(CMSUtils.verifySignatureDetachedDigest(path("det.p7m"), data, store, new Date(), conf).isValid());
		assertFalse(CMSUtils.verifySignatureDetachedDigest(path("det.p7m"), file("other.txt", TEXT + "."), store, new Date(), conf).isValid());
		assertFalse(CMSUtils.verifySignature(path("ber.p7m"), null, new EpcStore(), new Date(), conf).isValid());
		byte[] ber = read(path("ber.p7m"));
		int at = new String(ber, "ISO-8859-1").indexOf("Contratto");
		ber[at] = 'K';
		Files.write(Path.of(path("bad.p7m")), ber);
		assertFalse(only(CMSUtils.verifySignature(path("bad.p7m"), null, store, new Date(), conf)).isValidsignature());
		// a BER envelope cut before its last end-of-contents marker is refused
		Files.write(Path.of(path("cut.p7m")), Arrays.copyOf(ber, ber.length - 2));
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(IOException.class, () -> CMSUtils.verifySignature(path("cut.p7m"), null, store, new Date(), conf)));
	}

	/** A nested .p7m.p7m reports both signers; a revoked signer is reported revoked and invalid */
	@Test
	void nestedAndRevoked() throws Exception {
		PrivateKeyEntry u = user("Anna Bianchi");
		PrivateKeyEntry r = user("Revocato");
		status.revoke(c(r).getSerialNumber(), new Date(System.currentTimeMillis() - 3600000L), 1);
		String data = file("n.txt", TEXT);
		CMSUtils.createCadesSignature(data, path("n.p7m"), c(u), u.getPrivateKey(), "BC", false, null);
		CMSUtils.createCadesSignature(path("n.p7m"), path("n.p7m.p7m"), c(u), u.getPrivateKey(), "BC", false, null);
		SignatureVerify v = CMSUtils.verifySignature(path("n.p7m.p7m"), null, store, new Date(), conf);
		assertEquals(2, v.getSigner().size());
		assertTrue(v.getSigner().get(1).getInfo() != null && v.isValid());
		CMSUtils.createCadesSignature(data, path("r.p7m"), c(r), r.getPrivateKey(), "BC", false, null);
		Signer s = only(CMSUtils.verifySignature(path("r.p7m"), null, store, new Date(), conf));
		assertTrue(s.isValidsignature());
		assertEquals(X509Verify.CERT_STATUS_REVOKED, s.getCert().getCertstatus());
		assertFalse(s.isValid());
	}

	/** The signer's certificate is found when its issuer name has no O, and by the verification that does not check certificates */
	@Test
	void signerCertificateFound() throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509Certificate x = cert("CN=Luisa Neri,O=Test,C=IT", kp.getPublic(), cert("CN=CA senza organizzazione,C=IT", ca.getPublic(), null));
		CMSUtils.createCadesSignature(file("o.txt", TEXT), path("o.p7m"), x, kp.getPrivate(), "BC", false, null);
		assertTrue(only(CMSUtils.verifySignature(path("o.p7m"), null, store, new Date(), conf)).isValidsignature());
		assertTrue(only(CMSUtils.verifySignature_noVerCert(path("o.p7m"), null, store, new Date(), conf)).isValidsignature());
	}

	/** Signature of a precomputed hash; it carries contentType, so other CMS verifiers (BouncyCastle here) accept it */
	@Test
	void signHash() throws Exception {
		PrivateKeyEntry u = user("Hash Signer");
		String data = file("h.txt", TEXT);
		String b64 = new String(Base64.encode(MessageDigest.getInstance("SHA-256").digest(TEXT.getBytes())));
		CMSUtils.createCadesSignatureHash(b64, path("h.p7m"), c(u), u.getPrivateKey(), "BC", conf, false, true, null, null);
		assertTrue(CMSUtils.verifySignatureDetachedDigest(path("h.p7m"), data, store, new Date(), conf).isValid());
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(TEXT.getBytes()), read(path("h.p7m")));
		assertTrue(((SignerInformation) sd.getSignerInfos().getSigners().iterator().next()).verify(c(u), "BC"));
	}

	/** A parallel signature; two countersignatures, a countersignature of the first one, a time stamp on that */
	@Test
	void parallelAndCountersignatures() throws Exception {
		PrivateKeyEntry a = user("Primo"), b = user("Secondo");
		String data = file("p.txt", TEXT);
		CMSUtils.createCadesSignature(data, path("p.p7m"), c(a), a.getPrivateKey(), "BC", false, null);
		CMSUtils.addCadesSignature(path("p.p7m"), path("pp.p7m"), c(b), b.getPrivateKey(), "BC", conf, false, null);
		SignatureVerify v = CMSUtils.verifySignature(path("pp.p7m"), path("pp.txt"), store, new Date(), conf);
		assertEquals(2, v.getSigner().size());
		assertTrue(v.isValid());
		assertEquals(TEXT, Files.readString(Path.of(path("pp.txt"))));

		Signer first = only(CMSUtils.verifySignature(path("p.p7m"), null, store, new Date(), conf));
		CMSUtils.createCadesCounterSignature(path("p.p7m"), path("c1.p7m"), c(b), b.getPrivateKey(), "BC", first, conf, false, null);
		first = only(CMSUtils.verifySignature(path("c1.p7m"), null, store, new Date(), conf));
		CMSUtils.createCadesCounterSignature(path("c1.p7m"), path("c2.p7m"), c(a), a.getPrivateKey(), "BC", first, conf, false, null);
		Signer nested = only(CMSUtils.verifySignature(path("c2.p7m"), null, store, new Date(), conf)).getCountersigner().get(0);
		CMSUtils.createCadesCounterSignature(path("c2.p7m"), path("c3.p7m"), c(a), a.getPrivateKey(), "BC", nested, conf, false, null);
		SignatureVerify v3 = CMSUtils.verifySignature(path("c3.p7m"), null, store, new Date(), conf);
		Signer top = only(v3);
		assertEquals(2, top.getCountersigner().size());
		assertEquals(1, top.getCountersigner().get(0).getCountersigner().size());
		assertTrue(v3.isValid());
		// time stamp on the countersigner of the first countersigner, which has a later sibling
		CMSUtils.addMarkToSignature(path("c3.p7m"), path("c4.p7m"), top.getCountersigner().get(0).getCountersigner().get(0), conf);
		SignatureVerify v4 = CMSUtils.verifySignature(path("c4.p7m"), null, store, new Date(), conf);
		assertEquals(1, only(v4).getCountersigner().get(0).getCountersigner().get(0).getMark().size());
		assertTrue(v4.isValid());
		SignerInformation si = (SignerInformation) new CMSSignedData(read(path("c3.p7m"))).getSignerInfos().getSigners().iterator().next();
		for (Object cs : si.getCounterSignatures().getSigners()) {
			assertTrue(((SignerInformation) cs).verify(((SignerInformation) cs).getSID().match(c(a)) ? c(a) : c(b), "BC"));
		}
	}

	/** Envelope for a recipient (3DES default and AES); the recipient decrypts the content with the content key it unwraps */
	@Test
	void envelopeAndDecrypt() throws Exception {
		PrivateKeyEntry u = user("Destinatario");
		String data = file("e.txt", TEXT);
		for (String alg : new String[] { null, CMSEnvelopedDataGenerator.AES128_CBC }) {
			CMSUtils.createSafeEnvelop(data, path("e.p7e"), new X509Certificate[] { c(u) }, "BC", alg);
			EnvelopedData ed = EnvelopedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(read(path("e.p7e")))).getContent());
			KeyTransRecipientInfo ktri = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(0)).getInfo());
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, u.getPrivateKey());
			byte[] cek = rsa.doFinal(ktri.getEncryptedKey().getOctets());
			SecureOpen so = BASE64Utils.openfile(path("e.p7e"));
			CMSUtils._extractDataFromEnvelop(so.getObjFile(), so.getObjPointer(), path("e.out"), true, cek, null);
			so.getObjFile().close();
			assertEquals(TEXT, Files.readString(Path.of(path("e.out"))));
		}
	}

	/** The CNS token is a CAdES signature of the current time, in milliseconds */
	@Test
	void cnsToken() throws Exception {
		PrivateKeyEntry u = user("Titolare CNS");
		long before = System.currentTimeMillis();
		CMSSignedData sd = new CMSSignedData(CMSUtils.createCNSToken(c(u), u.getPrivateKey(), "BC"));
		long t = Long.parseLong(new String((byte[]) sd.getSignedContent().getContent(), "ASCII"));
		assertTrue(t >= before && t <= System.currentTimeMillis());
		assertTrue(((SignerInformation) sd.getSignerInfos().getSigners().iterator().next()).verify(c(u), "BC"));
	}
}
