package it.ralvanex.ca.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardTestBase;
import it.ralvanex.ca.pkcs11.card.CardUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.SignatureVerify;
import it.ralvanex.ca.xml.XMLSignatureType;
import it.ralvanex.ca.xml.XMLUtils;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import stubs.rs.GatewayServer;
import stubs.rs.RemoteSignUsers;

/** The KeyStore "AKS" of ACProvider lists the keys of the card (SoftHSM2) and of the remote signature gateway and signs with them; a CNS session with a card key */
class ArubaProviderTest extends CardTestBase {

	private static GatewayServer gw;
	private static String cardAlias;

	@BeforeAll
	static void cardKeyAndGateway() throws Exception {
		Security.addProvider(new ArubaProvider());
		Card card = card();
		String id = CardUtils.generateKey(card, PIN, CardUtils.KEY_CNS, CardUtils.CNSKEY_SIZE);
		// a CNS certificate: a policy whose user notice names the CNS
		PolicyInformation cns = new PolicyInformation(new DERObjectIdentifier("1.3.76.16.2.1"), new DERSequence(new PolicyQualifierInfo(
				PolicyQualifierId.id_qt_unotice, new UserNotice(null, "Carta Nazionale dei Servizi (CNS)"))));
		X509Certificate cardCert = certificate(card, id, "CN=Carta CNS,O=Test,C=IT", cns);
		assertEquals("OK", CardUtils.installX509(card, PIN, id, Base64.getEncoder().encodeToString(cardCert.getEncoded())));
		cardAlias = "P11_CustomOverride_" + card.getSerial() + "_" + ((NativePKCS11Slot) card.getSlot()).getNativeID() + "_434E5330"; // hex of CNS0

		RemoteSignUsers users = new RemoteSignUsers();
		KeyStore.PrivateKeyEntry remote = user("Mario Rossi");
		users.add("mrossi", "firma", "pw", "123456", remote.getPrivateKey(), (X509Certificate) remote.getCertificate()).cnsCertificate = cardCert;
		gw = new GatewayServer(0, users);
		ini("ServerAS=" + gw.getUrl() + "\nServerAS2=" + gw.getUrl() + "\n");
	}

	@AfterAll
	static void stopGateway() {
		gw.stop();
	}

	@Test
	void aksListsCardAndRemoteKeysAndBothSignCades() throws Exception {
		ConfigParameter c = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
		c.setUserNameAS("mrossi");
		c.setUserDomainAS("firma");
		c.setPasswordAS("pw");
		KeyStore ks = KeyStore.getInstance("AKS");
		ks.load(c);
		assertEquals(Set.of(cardAlias, "AS_mrossi-sign"), Set.copyOf(Collections.list(ks.aliases())));

		String data = file("contratto.txt", "Contratto");
		for (Map.Entry<String, String> pin : Map.of(cardAlias, PIN, "AS_mrossi-sign", "123456").entrySet()) {
			X509Certificate cert = (X509Certificate) ks.getCertificate(pin.getKey());
			PrivateKey key = (PrivateKey) ks.getKey(pin.getKey(), pin.getValue().toCharArray());
			CMSUtils.createCadesSignature(data, path("contratto.p7m"), cert, key, "ACProvider", false, null);
			SignatureVerify v = CMSUtils.verifySignature(path("contratto.p7m"), null, store, new Date(), conf);
			assertTrue(v.isValid(), pin.getKey());
			assertEquals(cert, v.getSigner().get(0).getCert().getCert());
		}
	}

	/** loaded with no parameter, AKS reads the ini as load(null, null) does and lists the card key */
	@Test
	void aksLoadedWithoutParameterReadsTheIni() throws Exception {
		KeyStore ks = KeyStore.getInstance("AKS");
		ks.load(null);
		assertEquals(Set.of(cardAlias), Set.copyOf(Collections.list(ks.aliases())));
	}

	/** As xmltest: a software key from a PKCS12 loaded with "BC" signs XML through "ACProvider" */
	@Test
	void pkcs12KeySignsXmlThroughAcProvider() throws Exception {
		KeyStore.PrivateKeyEntry entry = user("Firmatario P12");
		KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
		p12.load(null, null);
		p12.setEntry("firma", entry, new KeyStore.PasswordProtection("pw".toCharArray()));
		try (FileOutputStream out = new FileOutputStream(path("signer.pfx"))) {
			p12.store(out, "pw".toCharArray());
		}
		KeyStore bc = KeyStore.getInstance("PKCS12", "BC");
		bc.load(new FileInputStream(path("signer.pfx")), "pw".toCharArray());
		X509Certificate cert = (X509Certificate) bc.getCertificate("firma");
		XMLUtils.createXmlSignature(file("doc.xml", "<doc>firmato</doc>"), path("doc_signed.xml"), cert,
				(PrivateKey) bc.getKey("firma", "pw".toCharArray()), "ACProvider", XMLSignatureType.XMLENVELOPED, null);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element sig = (Element) dbf.newDocumentBuilder().parse(path("doc_signed.xml")).getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
		assertTrue(new XMLSignature(sig, "").checkSignatureValue(cert));
	}

	/** createCNSSession finds the CNS certificate in AKS and opens the session with a token its card key signed; a wrong PIN is -1 */
	@Test
	void cnsSessionWithTheCardKeyAndWrongPin() throws Exception {
		assertEquals(0, CMSUtils.createCNSSession("mrossi", "firma", PIN).getError_code());
		assertEquals(-1, CMSUtils.createCNSSession("mrossi", "firma", "99999").getError_code());

		assertTrue(CardUtils.verifyPinForCertificate("Test CA", "Carta CNS", PIN, conf));
		assertEquals("CKR_PIN_INCORRECT", assertThrows(CapiException.class,
				() -> CardUtils.verifyPinForCertificate("Test CA", "Carta CNS", "99999", conf)).getMessage());
	}
}
