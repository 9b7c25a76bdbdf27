package it.ralvanex.ca.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.PkiTestBase;
import it.ralvanex.ca.driver.exception.CADriverException;
import it.ralvanex.ca.driver.result.CADriverResultEnum;
import it.ralvanex.ca.driver.sellatec2.PortalSellatec2Driver;
import it.ralvanex.ca.driver.sellatec2.model.CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import stubs.ca.CaServer;

/** The REST (Sellatec 2) and SOAP (Aruba) CA drivers against the CA stand-in, the operator's PKCS12 as TLS client key. */
class CaDriversTest extends PkiTestBase {

	static CaServer caServer;
	static X509Certificate operator;

	@BeforeAll
	static void startCa() throws Exception {
		operator = (X509Certificate) user("operator").getCertificate();
		caServer = new CaServer(0);
		caServer.addOperator(operator);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", caServer.getCaCertificate());
		try (FileOutputStream out = new FileOutputStream(path("trust.p12"))) {
			trust.store(out, "pw".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", path("trust.p12"));
		System.setProperty("javax.net.ssl.trustStorePassword", "pw");
	}

	@AfterAll
	static void stopCa() {
		caServer.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	static <T extends CADriver> T connect(T driver) throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("KeyStore", path("operator.p12"));
		p.put("KeyPwd", "pw");
		p.put("baseUrl", caServer.getRestUrl());
		for (String url : new String[] { "ODRUTILS", "CAURL", "CAURL2", "LCMURL" }) {
			p.put(url, caServer.getSoapUrl());
		}
		p.put("ODRPIN", "12345678");
		p.put("CODCDRL", "77");
		driver.setCAParameters(p, null);
		assertTrue(driver.login());
		return driver;
	}

	static UserData person(String first, String last, String cf) {
		UserData u = new UserData();
		u.setFirstName(first);
		u.setLastName(last);
		u.setCN(first + " " + last);
		u.setCF(cf);
		u.setBirthDate("02/03/1980");
		u.setBirthCity("Roma");
		u.setBirthState("RM");
		u.setBirthCountry("IT");
		u.setCountry("IT");
		u.setEmail(first.toLowerCase() + "@example.it");
		u.setDocumentType(DocumentType.CartaIdentita);
		u.setDocumentCode("AB1234567");
		u.setOrganization("Acme");
		return u;
	}

	static CertRequest request(String profile, String uid) {
		CertRequest r = new CertRequest();
		r.setProfile(profile);
		r.setUid(uid);
		r.setPublicate("N");
		return r;
	}

	static String csr(String dn, KeyPair kp) throws Exception {
		return Base64.getEncoder().encodeToString(new PKCS10CertificationRequest("SHA256withRSA", new X500Principal(dn), kp.getPublic(), null, kp.getPrivate()).getEncoded());
	}

	static X509Certificate issued(CertResponse r) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(r.getCert())));
	}

	static LCMResponse lcm(CADriver d, LCMRequestType type, String uid, String profile, String revcode, String serial) throws Exception {
		LCMRequest r = new LCMRequest();
		r.setType(type);
		r.setUser_id(uid);
		r.setCert_profile(profile);
		r.setRevocation_code(revcode);
		r.setReason_code("1");
		r.setCert_serial(serial);
		return d.richiestaLcmCertificato(r);
	}

	static CertInfo certInfo(CADriver d, String id, String serial) throws Exception {
		CaCertFind f = new CaCertFind();
		f.setUid(id);
		f.setSerialNumber(serial);
		return d.certInfo(f);
	}

	@Test
	void sellatec2RegistersIssuesAndManagesACertificate() throws Exception {
		PortalSellatec2Driver d = connect(new PortalSellatec2Driver());
		UserData reg = d.registerUser(person("Mario", "Rossi", "RSSMRA80C02H501U"), request("P1", null));
		assertTrue(reg.isAutorized());
		assertEquals("Mario Rossi", reg.getCN());

		// the HCRP given back is the CA's: fiscal code + HCRP + profile find the user
		CaUserFind find = new CaUserFind();
		find.setCf("RSSMRA80C02H501U");
		find.setHcrp(reg.getHcrp());
		find.setProfile("P1");
		UserData user = d.userData(find);
		assertEquals(reg.getUID(), user.getUID());
		assertEquals("19800302", user.getBirthDate());
		assertEquals("Acme", user.getOrganization());

		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		CertRequest req = request("P1", reg.getUID());
		req.setRequest(csr(d.composeDN(user), kp));
		CertResponse r = d.richiestaEmissioneCertificato(user, req);
		X509Certificate cert = issued(r);
		cert.verify(caServer.getCaCertificate().getPublicKey());
		assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Mario Rossi"));

		CertInfo info = certInfo(d, null, cert.getSerialNumber().toString(16));
		assertEquals("ISS", info.getStatus());
		assertEquals("Mario Rossi", info.getCNSubject());

		// the same key again: the CA refuses it (14507) and the driver gives back the certificate it has for that key
		assertEquals(cert, issued(d.richiestaEmissioneCertificato(user, req)));

		String[][] steps = { { "SUSPEND", "SUS" }, { "RESUME", "ISS" }, { "REVOKE", "REV" } };
		for (String[] s : steps) {
			assertEquals("0000", lcm(d, LCMRequestType.valueOf(s[0]), reg.getUID(), "P1", r.getRevcode(), null).getErrorCode());
			assertEquals(s[1], certInfo(d, info.getID(), null).getStatus());
		}
		assertEquals("1", certInfo(d, info.getID(), null).getODRRevoca());
		CADriverException resumeRevoked = assertThrows(CADriverException.class, () -> lcm(d, LCMRequestType.RESUME, reg.getUID(), "P1", r.getRevcode(), null));
		assertEquals(CADriverResultEnum.CA_ERROR, resumeRevoked.getResult());
	}

	@Test
	void sellatec2FindsTheCertificatesOfAUserOverPages() throws Exception {
		PortalSellatec2Driver d = connect(new PortalSellatec2Driver());
		String uid = null;
		for (String profile : new String[] { "P1", "P2", "P3" }) {
			uid = d.registerUser(person("Anna", "Bianchi", "BNCNNA85M41F205Z"), request(profile, null)).getUID();
		}
		List<CertificateInfo> all = d.findUserCertificates(uid, null);
		assertEquals(3, all.size());
		List<CertificateInfo> p2 = d.findUserCertificates(uid, "P2");
		assertEquals(1, p2.size());
		assertEquals("P2", p2.get(0).getAuthword());
		assertEquals("AUT", p2.get(0).getStatus());

		// a later page the CA does not find ends the search; any other error on it is the CA's error
		try {
			caServer.failPage(1, 404);
			String id = uid;
			assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> d.findUserCertificates(id, null)).size());
			caServer.failPage(1, 403);
			assertResult(CADriverResultEnum.CA_ERROR, () -> d.findUserCertificates(id, null));
		} finally {
			caServer.failPage(-1, 0);
		}
	}

	@Test
	void sellatec2MapsTheCaAnswers() throws Exception {
		PortalSellatec2Driver d = connect(new PortalSellatec2Driver());
		CaUserFind find = new CaUserFind();
		find.setUid("999999");
		find.setProfile("P1");
		assertResult(CADriverResultEnum.USER_NOT_FOUND, () -> d.userData(find));
		assertResult(CADriverResultEnum.CERT_NOT_FOUND, () -> certInfo(d, "999999", null));
		assertResult(CADriverResultEnum.CA_ERROR, () -> lcm(d, LCMRequestType.SUSPEND, "999999", "P1", "1", null));
		caServer.setAvailable(false);
		try {
			assertResult(CADriverResultEnum.CA_TEMP_UNAVAILABLE, () -> certInfo(d, "1", null));
		} finally {
			caServer.setAvailable(true);
		}
		caServer.removeOperator(operator);
		try {
			assertResult(CADriverResultEnum.WRONG_AUTHENTICATION, () -> certInfo(d, "1", null));
		} finally {
			caServer.addOperator(operator);
		}
	}

	@Test
	void composesTheDnOfAUserWithoutTaxCode() throws Exception {
		assertEquals("C=IT", new PortalSellatec2Driver().composeDN(person("Carla", "Neri", null)));
	}

	static void assertResult(CADriverResultEnum expected, Executable call) {
		assertEquals(expected, assertThrows(CADriverException.class, call).getResult());
	}

	@Test
	void arubaRegistersIssuesAndManagesACertificate() throws Exception {
		PortalArubaDriver d = connect(new PortalArubaDriver());
		UserData reg = d.registerUser(person("Luigi", "Verdi", "VRDLGU75B02F205X"), new CertRequest());
		CaUserFind find = new CaUserFind();
		find.setUid(reg.getUID());
		UserData user = d.userData(find);
		assertEquals("VRDLGU75B02F205X", user.getCF());
		assertEquals("Verdi", user.getLastName());
		assertEquals("Roma", user.getBirthCity());
		assertEquals("luigi@example.it", user.getEmail());

		user.setCN("Luigi Verdi");
		// markup and DN special characters of the holder's data reach the request and the subject as they are
		user.setOrganizationUnit4("Ricerca & Sviluppo");
		user.setOrganizationUnit5("Qualita' + Ambiente");
		String dn = d.composeDN(user);
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		CertRequest req = request("CA-7", reg.getUID());
		req.setRequest(csr(dn, kp));
		req.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		CertResponse r = d.richiestaEmissioneCertificato(user, req);
		X509Certificate cert = issued(r);
		cert.verify(caServer.getCaCertificate().getPublicKey());
		assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
		assertEquals(new X500Principal(dn), cert.getSubjectX500Principal());
		assertTrue(cert.getSubjectX500Principal().getName().contains("OU=Qualita' \\+ Ambiente"));
		assertTrue(Math.abs(cert.getNotAfter().getTime() - req.getNotAfter().getTime()) < 2 * 86400000L);

		String serial = cert.getSerialNumber().toString(16);
		for (String type : new String[] { "SUSPEND", "RESUME", "REVOKE" }) {
			assertEquals("0000", lcm(d, LCMRequestType.valueOf(type), null, "CA-7", null, serial).getErrorCode());
		}
		LCMResponse resumeRevoked = lcm(d, LCMRequestType.RESUME, null, "CA-7", null, serial);
		assertNotEquals("0000", resumeRevoked.getErrorCode());
		assertTrue(resumeRevoked.getErrorMsg().contains("REV"));
	}
}
