package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.PkiTestBase;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pcsc.TerminalProvider;

/** J16: card administration on a SoftHSM2 token, found through the PC/SC stand-in as the reader of its slot. */
class CardUtilsTest extends PkiTestBase {

	private static final String PIN = "12345", PUK = "12345678"; // the defaults of the CustomOverride module
	private static String reader;

	@BeforeAll
	static void token() throws Exception {
		TerminalProvider.install();
		Path tokens = Files.createDirectories(dir.resolve("tokens"));
		Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "card", "--so-pin", PUK, "--pin", PIN)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		Matcher slot = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
		assertTrue(slot.find(), out);
		reader = "SoftHSM slot ID 0x" + Long.toHexString(Long.parseLong(slot.group(1)));
		System.setProperty(TerminalProvider.TERMINALS, reader + "=3b05006b020901");
		conf.setP11override("/usr/lib/softhsm/libsofthsm2.so");
	}

	@AfterAll
	static void release() {
		ModulesList.releaseModules(); // C_Finalize: a later C_Initialize reads SOFTHSM2_CONF again
		System.clearProperty(TerminalProvider.TERMINALS);
	}

	private static Card card() throws IOException {
		List<Card> cards = CardUtils.retrieveCardMap(conf).values().iterator().next();
		assertEquals(1, cards.size());
		return cards.get(0);
	}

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

		BigInteger modulus = new BigInteger(1, Base64.getDecoder().decode(CardUtils.retrieveKeyModulus(card, "CNS0", PIN, false)));
		assertEquals(CardUtils.CNSKEY_SIZE, modulus.bitLength());
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
		String x509 = Base64.getEncoder().encodeToString(cert("CN=Card User,O=Test,C=IT", pub, caCert).getEncoded());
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

	@Test
	void personalDataObject() throws Exception {
		Card card = card();
		String[] data = {"01012024", "01012030", "ROSSI", "MARIO", "01011980", "M", "", "RSSMRA80A01H501U", "", "H501", "F205", "", "", "", "", "M123"};
		String buffer = CardUtils.createUserDataFileString(card, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7],
				data[8], data[9], data[10], data[11], data[12], data[13], data[14], data[15]);
		assertTrue(buffer.startsWith("0000" + Integer.toHexString(buffer.length()) + "04" + card.getSerial().substring(0, 4) + "0801012024"), buffer);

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
