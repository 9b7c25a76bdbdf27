package it.ralvanex.epc;

import static org.junit.jupiter.api.Assertions.*;

import it.ralvanex.PkiTestBase;
import it.ralvanex.cms.CMSUtils;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class TrustListTest extends PkiTestBase {

	/** A zip written with data descriptors (ZipOutputStream) and the same zip signed as .p7m load their certificates */
	@Test
	void zipAndSignedZip() throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(path("tl.zip")))) {
			z.putNextEntry(new ZipEntry("ca/TestCA.cer"));
			z.write(caCert.getEncoded());
			z.putNextEntry(new ZipEntry("tsa/TsaRoot.cer"));
			z.write(tsa.getCaCertificate().getEncoded());
		}
		EpcStore zip = EPCUtils.createEPCFromZip(path("tl.zip"));
		assertEquals(3, zip.getCert().size());
		PrivateKeyEntry u = user("Gestore Lista");
		assertEquals(caCert, zip.retriveroot((X509Certificate) u.getCertificate()));
		CMSUtils.createCadesSignature(path("tl.zip"), path("tl.zip.p7m"), (X509Certificate) u.getCertificate(), u.getPrivateKey(), "BC", false, null);
		EpcStore signed = EPCUtils.createEPCFromSignedZip(path("tl.zip.p7m"));
		assertEquals(caCert, signed.retriveroot((X509Certificate) u.getCertificate()));
	}

	/** A signed XML list is checked against the national root embedded in EpcStore: one signed by another CA is refused */
	@Test
	void signedXmlNeedsTheEmbeddedRoot() throws Exception {
		PrivateKeyEntry u = user("Firmatario TSL");
		String xml = "<tsl:TrustServiceStatusList xmlns:tsl=\"http://uri.etsi.org/02231/v2#\"><tsl:X509Certificate>"
				+ Base64.getEncoder().encodeToString(caCert.getEncoded()) + "</tsl:X509Certificate></tsl:TrustServiceStatusList>";
		signList(xml, u, true, "tsl.xml");
		CertificateException e = assertThrows(CertificateException.class, () -> EPCUtils.createEPCFromSignedXml(path("tsl.xml")));
		assertEquals("Root non trovata", e.getMessage());
		assertTrue(Files.size(Path.of(path("tsl.xml"))) > 0);
		// signed without KeyInfo: nothing to check the signature with, refused too
		signList(xml, u, false, "bare.xml");
		assertThrows(CertificateException.class, () -> EPCUtils.createEPCFromSignedXml(path("bare.xml")));
		// the embedded root carries no authority key identifier: it has no root in the store
		EpcStore roots = new EpcStore();
		assertNull(roots.retriveroot((X509Certificate) ((List) roots.getCert().values().iterator().next()).get(0)));
	}

	/** A zip entry that declares more than 64000 bytes (a certificate with a long policy text, stored) is loaded */
	@Test
	void largeZipEntry() throws Exception {
		X509Certificate big = cert("CN=Certificato grande,O=Test,C=IT", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), caCert,
				new PolicyInformation(new DERObjectIdentifier("1.3.76.99.1"), new DERSequence(new PolicyQualifierInfo("http://127.0.0.1/" + "a".repeat(70000)))));
		ZipEntry e = new ZipEntry("grande.cer");
		e.setMethod(ZipEntry.STORED);
		e.setSize(big.getEncoded().length);
		CRC32 crc = new CRC32();
		crc.update(big.getEncoded());
		e.setCrc(crc.getValue());
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(path("big.zip")))) {
			z.putNextEntry(e);
			z.write(big.getEncoded());
		}
		assertEquals(2, EPCUtils.createEPCFromZip(path("big.zip")).getCert().size());
	}

	/** writes the list xml into the file name, enveloped-signed by u, with u's certificate in KeyInfo or without KeyInfo */
	private static void signList(String xml, PrivateKeyEntry u, boolean keyInfo, String name) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory kif = f.getKeyInfoFactory();
		f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
						Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
				keyInfo ? kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(u.getCertificate())))) : null)
				.sign(new DOMSignContext(u.getPrivateKey(), doc.getDocumentElement()));
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(Path.of(path(name)).toFile()));
	}
}
