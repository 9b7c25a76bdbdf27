package it.ralvanex.ca.sms;

import static org.junit.jupiter.api.Assertions.*;

import it.ralvanex.ca.sms.bean.SmsRecipient;
import it.ralvanex.ca.sms.bean.SmsSendRequest;
import it.ralvanex.ca.sms.bean.SmsSendResponse;
import it.ralvanex.ca.sms.bean.SmsStatusRequest;
import it.ralvanex.ca.sms.bean.SmsStatusResponse;
import it.ralvanex.urlutils.NetworkConfig;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import stubs.sms.MobytServer;

/** SMS send and status through the Mobyt stand-in, REST and old form API. */
class SmsTest {

	private static final String NUMBER = "+393401234567";
	private static MobytServer mobyt;
	private static String oldHome;

	@BeforeAll
	static void start() throws Exception {
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("sms").toString());
		mobyt = new MobytServer(0);
		mobyt.addAccount("utente", "segreto");
		// read by SmsUtils when it loads: the url of the overloads that take none
		System.setProperty("SmsUrl", mobyt.getFormUrl());
	}

	@AfterAll
	static void stop() {
		mobyt.stop();
		System.clearProperty("SmsUrl");
		System.setProperty("user.home", oldHome);
	}

	private static ISmsProvider rest() throws Exception {
		return SmsService.getInstance(LoggerFactory.getLogger(SmsTest.class), SmsService.MOBYT, new NetworkConfig());
	}

	private static SmsSendRequest send(String password, String text) {
		SmsSendRequest req = new SmsSendRequest();
		req.setUrl(mobyt.getRestUrl());
		req.setUser("utente");
		req.setPassword(password);
		req.setRecipient(NUMBER);
		req.setSender("PellaVel");
		req.setMessage(text);
		req.setMessageType("N");
		return req;
	}

	private static SmsStatusResponse status(String orderId) throws Exception {
		SmsStatusRequest req = new SmsStatusRequest();
		req.setUrl(mobyt.getRestUrl());
		req.setUser("utente");
		req.setPassword("segreto");
		req.setSmsExternalIdentifier(orderId);
		return rest().smsStatus(req);
	}

	@Test
	void restSendAndStatus() throws Exception {
		SmsSendResponse res = rest().sendSms(send("segreto", "Codice OTP 123456"));
		assertEquals("OK", res.getResult());
		MobytServer.Sms kept = mobyt.messages().stream().filter(m -> m.orderId().equals(res.getSmsExternalIdentifier())).findFirst().orElseThrow();
		assertEquals("Codice OTP 123456", kept.text());
		SmsStatusResponse st = status(res.getSmsExternalIdentifier());
		assertEquals("OK", st.getResult());
		SmsRecipient r = st.getRecipients().get(0);
		assertEquals(NUMBER, r.getDestination());
		assertEquals("DLVRD", r.getStatus());
	}

	/** a refused send and an unknown order come back as "KO", not as an exception or an order id */
	@Test
	void restRefusals() throws Exception {
		int before = mobyt.messages().size();
		SmsSendResponse res = rest().sendSms(send("sbagliata", "Codice OTP 654321"));
		assertEquals("KO", res.getResult());
		assertNull(res.getSmsExternalIdentifier());
		assertEquals(before, mobyt.messages().size());
		SmsStatusResponse st = status("nessun-ordine");
		assertEquals("KO", st.getResult());
		assertNull(st.getRecipients());
	}

	/** a provider keeps its own network settings when another is made with others (here a proxy that is down) */
	@Test
	void restProvidersKeepTheirOwnSettings() throws Exception {
		ISmsProvider direct = rest();
		NetworkConfig viaProxy = new NetworkConfig();
		viaProxy.setProxy("127.0.0.1");
		try (ServerSocket closed = new ServerSocket(0)) {
			viaProxy.setProxyPort(String.valueOf(closed.getLocalPort()));
		}
		SmsService.getInstance(LoggerFactory.getLogger(SmsTest.class), SmsService.MOBYT, viaProxy);
		assertEquals("OK", direct.sendSms(send("segreto", "Codice OTP 246810")).getResult());
	}

	@Test
	void oldApiSendAndKo() {
		assertTrue(SmsUtils.sendSms(mobyt.getFormUrl(), NUMBER, "Codice OTP 777", "PellaVel", "utente", "segreto"));
		MobytServer.Sms kept = mobyt.messages().get(mobyt.messages().size() - 1);
		assertEquals("Codice OTP 777", kept.text());
		assertEquals(NUMBER, kept.recipient());
		assertEquals("TEXT", kept.type());
		assertFalse(SmsUtils.sendSms(mobyt.getFormUrl(), NUMBER, "Codice OTP 778", "PellaVel", "utente", "sbagliata"));
	}

	@Test
	void longSmsArrivesWhole() {
		String text = "Gentile cliente, ".repeat(15) + "fine.";
		assertTrue(text.length() > 160);
		assertTrue(SmsUtils.sendLongSms(NUMBER, text, "PellaVel", "utente", "segreto"));
		MobytServer.Sms kept = mobyt.messages().get(mobyt.messages().size() - 1);
		assertEquals(text, kept.text());
		assertEquals("MULTITEXT", kept.type());
	}
}
