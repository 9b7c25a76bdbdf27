package it.ralvanex.ca.pkcs11.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.PkiTestBase;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x509.PolicyInformation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.pcsc.TerminalProvider;

/**
 * The test PKI and a SoftHSM2 token as the card of the CustomOverride module (p11override in the ini), found through
 * the PC/SC stand-in as the reader named like the token's slot.
 */
public abstract class CardTestBase extends PkiTestBase {

	protected static final String PIN = "12345", PUK = "12345678"; // the defaults of the CustomOverride module
	protected static String reader;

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
		ini("p11override=/usr/lib/softhsm/libsofthsm2.so\n");
	}

	@AfterAll
	static void release() {
		ModulesList.releaseModules(); // C_Finalize: a later C_Initialize reads SOFTHSM2_CONF again
		System.clearProperty(TerminalProvider.TERMINALS);
	}

	protected static Card card() throws IOException {
		List<Card> cards = CardUtils.retrieveCardMap(conf).values().iterator().next();
		assertEquals(1, cards.size());
		return cards.get(0);
	}

	/** a certificate of the test CA for the public key of the card's key keyId */
	protected static X509Certificate certificate(Card card, String keyId, String dn, PolicyInformation... policies) throws Exception {
		BigInteger modulus = new BigInteger(1, Base64.getDecoder().decode(CardUtils.retrieveKeyModulus(card, keyId, PIN, false)));
		return cert(dn, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537))), caCert, policies);
	}
}
