package it.ralvanex.ca.tsd;

import static org.junit.jupiter.api.Assertions.*;

import it.ralvanex.PkiTestBase;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.Signer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.stream.Stream;

import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.jupiter.api.Test;

class TimeStampTest extends PkiTestBase {

	private static final String TEXT = "Documento da marcare";

	/** A .tsr from the TSA of the ini matches its content and not another; a time stamp added to a signer verifies */
	@Test
	void tsrAndSignerMark() throws Exception {
		String data = file("m.txt", TEXT);
		TSAUtil.getMark(data, path("m.tsr"), conf);
		TimeStampResponse tsr = new TimeStampResponse(Files.readAllBytes(Path.of(path("m.tsr"))));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(TEXT.getBytes()), tsr.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());
		assertTrue(TSAUtil.verifyMark(path("m.tsr"), data, conf, store, new Date()).isValid());
		// the response and the content are no longer open
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			Path resp = Path.of(path("m.tsr")).toRealPath(), txt = Path.of(data).toRealPath();
			assertFalse(fds.anyMatch(fd -> { try { Path p = Files.readSymbolicLink(fd); return p.equals(resp) || p.equals(txt); } catch (Exception e) { return false; } }));
		}
		assertFalse(TSAUtil.verifyMark(path("m.tsr"), file("m2.txt", TEXT + "!"), conf, store, new Date()).isValid());

		PrivateKeyEntry u = user("Firmatario Marcato");
		CMSUtils.createCadesSignature(data, path("s.p7m"), (X509Certificate) u.getCertificate(), u.getPrivateKey(), "BC", false, null);
		Signer s = CMSUtils.verifySignature(path("s.p7m"), null, store, new Date(), conf).getSigner().get(0);
		CMSUtils.addMarkToSignature(path("s.p7m"), path("sm.p7m"), s, conf);
		s = CMSUtils.verifySignature(path("sm.p7m"), null, store, new Date(), conf).getSigner().get(0);
		assertEquals(1, s.getMark().size());
		assertTrue(s.getMark().get(0).isValid() && s.isValid());
	}

	/** .m7m created, split back into content and .tsr, verified */
	@Test
	void m7m() throws Exception {
		String data = file("d.txt", TEXT);
		M7MUtils.create(data, path("d.m7m"), conf);
		M7MUtils.divide(path("d.m7m"), path("d.tsr"), path("d.bin"));
		assertEquals(TEXT, Files.readString(Path.of(path("d.bin"))));
		assertTrue(TSAUtil.verifyMark(path("d.tsr"), data, conf, store, new Date()).isValid());
		TSRVerify v = M7MUtils.M7MVerify(path("d.m7m"), conf, store, new Date());
		assertEquals(1, v.numComplessivoFirmaeMarche()); // the content is no signed envelope: the time stamp alone
		assertEquals(1, v.getMark().size());
		assertTrue(v.isValid());
	}

	/** .tsd created and verified; the content comes back out */
	@Test
	void tsd() throws Exception {
		String data = file("t.txt", TEXT);
		TSDUtils.createTsd(data, path("t.tsd"), "descrizione", null, conf);
		VerifyTSD v = TSDUtils.verifyTSD(path("t.tsd"), path("t.out"), conf, store, new Date());
		assertEquals(1, v.numComplessivoFirmaeMarche()); // the content is no signed envelope: the time stamp alone
		assertEquals(1, v.getMark().size());
		assertTrue(v.isValid());
		assertFalse(v.isHashProtected());
		assertEquals(TEXT, Files.readString(Path.of(path("t.out"))));
	}
}
