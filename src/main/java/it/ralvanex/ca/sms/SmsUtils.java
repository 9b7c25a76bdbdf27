/*
 * Static convenience layer that turns plain string arguments into an SmsSendRequest and reports
 * success as a boolean. Each overload fills in defaults and delegates until it reaches the
 * nine-argument sendSms. The defaults are the URL from the SmsUrl property, the shared static
 * client, the TEXT operation and quality n. That method picks a provider through SmsService using
 * the SmsProvider property. It catches and logs exceptions, so callers get true or false instead
 * of an exception.
 */
package it.ralvanex.ca.sms;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.ralvanex.ca.sms.bean.SmsSendRequest;
import it.ralvanex.ca.sms.bean.SmsSendResponse;

public class SmsUtils {

	// MOBYT or MOBYTOLD (default when empty)
	private static String smsProvider = System.getProperty("SmsProvider", "");

	public static final String OPERATION_TEXT = "TEXT";
	public static final String OPERATION_MULTITEXT = "MULTITEXT";

	private static EllipsLogger logger = EllipsLoggerFactory.getLogger(SmsUtils.class.getName());
	
	/**
	 * Also read once at class load. The overloads that take a url argument bypass it.
	 */
	private static String default_url = System.getProperty("SmsUrl", "https://sms.provider.example/sms/send.php");

	private static NetworkConfig default_conf = new NetworkConfig();
	/**
	 * The shared client is used only for its config: the nine-argument sendSms passes
	 * client.getConf() to the provider, which builds its own client.
	 */
	private static UrlClient default_client = new UrlClient(default_conf);
	private static String default_operation = OPERATION_TEXT;
	private static String default_qty = "n"; // qualità "n" normal

	@Deprecated
	public static boolean sendSms(String number, String smsText, String sender, String user, String password) {
		return sendSms(default_url, number, smsText, sender, user, password);
	}

	@Deprecated
	public static boolean sendSms(String url, String number, String smsText, String sender, String user,
			String password) {
		return sendSms(url, default_client, number, smsText, sender, user, password, default_operation, default_qty);
	}

	@Deprecated
	public static boolean sendSms(String url, String number, String smsText, String sender, String user,
			String password, String quality) {
		return sendSms(url, default_client, number, smsText, sender, user, password, default_operation, quality);
	}

	@Deprecated
	public static boolean sendLongSms(String number, String smsText, String sender, String user, String password) {
		return sendLongSms(default_url, number, smsText, sender, user, password);
	}

	@Deprecated
	public static boolean sendLongSms(String url, String number, String smsText, String sender, String user,
			String password) {
		return sendLongSms(url, number, smsText, sender, user, password, default_qty);
	}

	@Deprecated
	public static boolean sendLongSms(String url, String number, String smsText, String sender, String user,
			String password, String quality) {
		// Texts longer than 160 characters switch to MULTITEXT. For example, 161 characters gives
		// MULTITEXT, while exactly 160 characters or a null text gives TEXT.
		if (smsText != null && smsText.length() > 160) {
			return sendSms(url, default_client, number, smsText, sender, user, password, OPERATION_MULTITEXT, quality);
		} else {
			return sendSms(url, default_client, number, smsText, sender, user, password, OPERATION_TEXT, quality);
		}
	}
	
	@Deprecated
	public static boolean sendSms(String url, UrlClient client, String number, String smsText, String sender,
			String user, String password, String operation) {
		return sendSms(url, client, number, smsText, sender, user, password, operation, default_qty);
	}

	@Deprecated
	public static boolean sendSms(String url, UrlClient client, String number, String smsText, String sender,
			String user, String password, String operation, String qty) {
		boolean blnReturn = false;
		try {
			// A new provider, and with it a new HTTP client, is created on every call. An unknown
			// SmsProvider value throws here, and the call returns false.
			ISmsProvider smsProv = SmsService.getInstance(logger, smsProvider, client.getConf());
			
			SmsSendRequest smsReq = new SmsSendRequest();
			smsReq.setSender(sender);
			smsReq.setMessage(smsText);
			smsReq.setRecipient(number);
			// The quality travels as messageType: the form provider sends it as qty and the REST
			// provider as message_type.
			smsReq.setMessageType(qty);
			smsReq.setUser(user);
			smsReq.setPassword(password);
			smsReq.setUrl(url);
			smsReq.setOperation(operation);

			SmsSendResponse smsRes = smsProv.sendSms(smsReq);
			// Success means a result equal to OK, ignoring case. A null result, which the REST
			// provider leaves when a 200 reply cannot be parsed, throws here and yields false.
			blnReturn = smsRes.getResult().equalsIgnoreCase("OK");
		} catch (Exception ex) {
			logger.error("errore invio sms :" + ex.getMessage());
		}
		return blnReturn;
	}
}
