package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import stubs.pcsc.TerminalProvider;

/** Card administration on a SoftHSM2 token, found through the PC/SC stand-in as the reader of its slot. */
class CardUtilsTest extends CardTestBase {

	@Test
	void retrieveCardMapPairsReaderAndSlot() throws Exception {
		Map<Module, List<Card>> map = CardUtils.retrieveCardMap(conf);
		Module module = map.keySet().iterator().next();
		assertEquals("CustomOverride", module.getName());
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", module.getSelected_lib());
		Card card = map.get(module).get(0);
		assertEquals(reader, card.getSlot().getInfo().description());
		assertTrue(card.getSerial().matches("[0-9a-f]{16}"), card.getSerial());

		// the token's slot has no reader of its name: the card is not loaded
		System.setProperty(TerminalProvider.TERMINALS, "Altro lettore=3b05006b020901");
		try {
			assertEquals(CardUtils.NO_CARD_LOADED, assertThrows(IOException.class, () -> CardUtils.retrieveCardMap(conf)).getMessage());
		} finally {
			System.setProperty(TerminalProvider.TERMINALS, reader + "=3b05006b020901");
		}
	}

	/** the applet runtime with ignoreatr tries every known module and the ArubaKey one, which stays in the list once */
	@Test
	void appletScanWithIgnoreAtr() throws Exception {
		Card card = card(); // the CustomOverride module of the ini among the known modules
		ConfigParameter applet = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APPLET);
		applet.setIgnoreatr("S");
		for (int scan = 0; scan < 2; scan++) {
			assertEquals(card.getSerial(), CardUtils.retrieveCardMap(applet).get(card.getModule()).get(0).getSerial());
		}
		assertEquals(1, ModulesList.lstToken().stream().filter(m -> m.getName().equals("ArubaKeyModule")).count());
	}

	@Test
	void pinAndPukVerifyChangeUnblock() throws Exception {
		Card card = card();
		assertTrue(CardUtils.verifyPin(card, PIN));
		assertEquals("CKR_PIN_INCORRECT", assertThrows(PKCS11Exception.class, () -> CardUtils.verifyPin(card, "99999")).getMessage());

		assertEquals("OK", CardUtils.ChangePinPuk(card, PIN, "54321", PUK, "87654321"));
		assertTrue(CardUtils.verifyPin(card, "54321"));
		assertThrows(PKCS11Exception.class, () -> CardUtils.changePin(card, PIN, "11111"));
		assertThrows(PKCS11Exception.class, () -> CardUtils.changePuk(card, PUK, "11111111"));

		// unblock: the PUK sets the PIN (and the PUK) back to the module's defaults
		assertThrows(PKCS11Exception.class, () -> CardUtils.ResetPinPuk(card, PUK));
		assertEquals(1, CardUtils.ResetPinPuk(card, "87654321"));
		assertTrue(CardUtils.verifyPin(card, PIN));
		assertTrue(CardUtils.initPin(card, PUK, PIN));
	}

	@Test
	void keysAndCertificates() throws Exception {
		Card card = card();
		assertEquals("CNS0", CardUtils.generateKey(card, PIN, CardUtils.KEY_CNS, CardUtils.CNSKEY_SIZE));
		assertEquals("CNS1", CardUtils.generateKey(card, PIN, CardUtils.KEY_CNS, CardUtils.CNSKEY_SIZE));
		assertEquals(Set.of("CNS0", "CNS1"), new HashSet<>(CardUtils.retrieveKeysIDList(card, PIN, true).getIDs()));

		X509Certificate c = certificate(card, "CNS0", "CN=Card User,O=Test,C=IT");
		assertEquals(CardUtils.CNSKEY_SIZE, ((RSAPublicKey) c.getPublicKey()).getModulus().bitLength());
		String x509 = Base64.getEncoder().encodeToString(c.getEncoded());
		assertEquals("OK", CardUtils.installX509(card, PIN, "CNS0", x509));
		assertTrue(CardUtils.installX509(card, PIN, "CNS0", x509).startsWith("KO-La card contiene"));

		List<CertificateInfo> certs = CardUtils.retrieveCertificates(card, new int[] {0}, new Object[] {PKCS11Object.CERTIFICATE});
		assertEquals(1, certs.size());
		assertEquals("CNS0", certs.get(0).getID());
		assertEquals(x509, certs.get(0).getX509());
		assertEquals(x509, CardUtils.retrieveCertificate(card, "CNS0"));
		assertEquals(List.of("CNS0"), CardUtils.retrieveCertsIDList(card, PIN).getIDs());

		assertEquals("OK", CardUtils.destroyCert(card, "CNS0", PIN));
		assertEquals("KO", CardUtils.existsCert(card, "CNS0", PIN));
		assertEquals("KO", CardUtils.existsKey(card, "CNS0", PIN, true));
		assertEquals(0, CardUtils.existObject(card, new int[] {0, 258}, new Object[] {PKCS11Object.PRIVATE_KEY, "CNS0"}, PIN));
		assertEquals(1, CardUtils.existObject(card, new int[] {0, 258}, new Object[] {PKCS11Object.PRIVATE_KEY, "CNS1"}, PIN));
	}

	/** the CSR of a card key is signed by that key on the card (through its PKCS11Token and the token provider) */
	@Test
	void csrSignedWithTheCardKey() throws Exception {
		Card card = card();
		String id = CardUtils.generateKey(card, PIN, CardUtils.KEY_CNS, CardUtils.CNSKEY_SIZE);
		String csr = CardUtils.createCSR(card, PIN, "FIRMA", id, "Mario", "Rossi", "Test", null, null, null, null, null, "IT",
				"TINIT-RSSMRA80A01H501U", null, "mario.rossi@example.it", null, null, "01/01/1980", null);
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
		assertTrue(req.verify(), csr);
		assertEquals(new BigInteger(1, Base64.getDecoder().decode(CardUtils.retrieveKeyModulus(card, id, PIN, false))), ((RSAPublicKey) req.getPublicKey()).getModulus());
		assertTrue(req.getCertificationRequestInfo().getSubject().toString().contains("CN=Rossi Mario"));
	}

	@Test
	void personalDataObject() throws Exception {
		Card card = card();
		String[] data = {"01012024", "01012030", "ROSSI", "MARIO", "01011980", "M", "", "RSSMRA80A01H501U", "", "H501", "F205", "", "", "", "", "M123"};
		String buffer = CardUtils.createUserDataFileString(card, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7],
				data[8], data[9], data[10], data[11], data[12], data[13], data[14], data[15]);
		assertTrue(buffer.startsWith("0000" + Integer.toHexString(buffer.length()) + "04" + card.getSerial().substring(0, 4) + "0801012024"), buffer);

		// a fiscal code that is not 16 characters long: no PDATA, an error
		assertEquals("KO-I dati forniti son malformati", CardUtils.createUserDataFile(card, data[0], data[1], data[2], data[3], data[4], data[5],
				data[6], "RSSMRA80A01", data[8], data[9], data[10], data[11], data[12], data[13], data[14], data[15]));
		String hash = CardUtils.createUserDataFile(card, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7],
				data[8], data[9], data[10], data[11], data[12], data[13], data[14], data[15]);
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(buffer.getBytes(StandardCharsets.ISO_8859_1))), hash);
		assertTrue(CardUtils.createUserDataFileV2(card, buffer, PIN).startsWith("KO-La card contiene"));

		String read = CardUtils.retrieveUserDataFile(card);
		assertEquals(buffer, read.substring(0, buffer.length()));
		assertEquals("M123", read.substring(201, 205));

		assertEquals("OK", CardUtils.destroyUserDataFile(card, PIN));
		assertEquals("", CardUtils.retrieveUserDataFile(card));
	}

	@Test
	void envelopeCodes() throws Exception {
		assertEquals("12345", CardUtils.DecryptPIN("BUSTA-0001", envelope("BUSTA-0001", "12345", "AES/CBC/PKCS5Padding")));
		// a code enveloped with zero padding
		assertEquals("87654321", CardUtils.DecryptPUK("BUSTA-0001", envelope("BUSTA-0001", "87654321\0\0\0\0\0\0\0\0", "AES/CBC/NoPadding")));
	}

	/** 8 bytes of IV (completed with zeros), 8 bytes more, the AES-CBC block under the SHA-256 of the envelope code */
	private static String envelope(String code, String secret, String transformation) throws Exception {
		byte[] iv = new byte[16];
		System.arraycopy("iv-bytes".getBytes(), 0, iv, 0, 8);
		Cipher c = Cipher.getInstance(transformation);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(code.getBytes()), "AES"), new IvParameterSpec(iv));
		byte[] out = new byte[32];
		System.arraycopy(iv, 0, out, 0, 8);
		System.arraycopy(c.doFinal(secret.getBytes()), 0, out, 16, 16);
		return Base64.getEncoder().encodeToString(out);
	}
}
