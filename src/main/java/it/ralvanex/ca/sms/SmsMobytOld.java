/*
 * Sends one SMS by posting a URL-encoded form through a UrlClient and reading the reply as plain
 * text. sendSms starts from a KO result and switches to OK only when the client reports status OK
 * and the body does not start with KO. Every failure, including an exception, is logged and
 * returned as KO rather than thrown. Status queries make no network call.
 */
package it.ralvanex.ca.sms;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.Parameters;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;
import it.ralvanex.ca.sms.bean.SmsSendRequest;
import it.ralvanex.ca.sms.bean.SmsSendResponse;
import it.ralvanex.ca.sms.bean.SmsStatusRequest;
import it.ralvanex.ca.sms.bean.SmsStatusResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class SmsMobytOld implements ISmsProvider {
	
	private Logger logger = null;
	public static final String OPERATION_TEXT = "TEXT";
	private static NetworkConfig default_conf = new NetworkConfig();
	private UrlClient default_client = null;
	private static String default_operation = OPERATION_TEXT;

	public SmsMobytOld(Logger logger, NetworkConfig netConf) {
		this.logger = logger;
		NetworkConfig conf = netConf;
		if (null == conf) {
			conf = default_conf;
		}
		default_client = new UrlClient(conf);
	}

	private static Parameters addParameter(String name, String value) {
		Parameters p = new Parameters();
		p.setName(name);
		p.setValue(value);
		return p;
	}
	
	@Override
	public SmsSendResponse sendSms(SmsSendRequest req) throws Exception {
		SmsSendResponse retval = new SmsSendResponse();
		// KO is the default, so any path that misses the success branch reports failure, including
		// a null reply or a caught exception.
		retval.setResult("KO");
		try {
			List<Parameters> par = new ArrayList<Parameters>();
			par.add(addParameter("Content-Type", "application/x-www-form-urlencoded ; charset=utf-8"));
			par.add(addParameter("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30) SmsClient/1.0.0"));

			RequestData r_data = new RequestData();
			r_data.setContentType("application/x-www-form-urlencoded ; charset=utf-8");
			r_data.setType("application/x-www-form-urlencoded");
			r_data.setParam(par);
			String strDati = "";
			// Each value is encoded as UTF-8. A null value makes URLEncoder.encode throw, and the
			// catch below turns that into a KO result.
			strDati = strDati + "pass=" + URLEncoder.encode(req.getPassword(), "UTF-8");
			// A null operation falls back to TEXT. pass must stay the first field, because the
			// masking pattern in the log line is anchored at the start of the form.
			strDati = strDati + "&operation=" + URLEncoder.encode(null != req.getOperation() ? req.getOperation() : default_operation, "UTF-8");
			strDati = strDati + "&rcpt=" + URLEncoder.encode(req.getRecipient(), "UTF-8");
			strDati = strDati + "&data=" + URLEncoder.encode(req.getMessage(), "UTF-8");
			strDati = strDati + "&user=" + URLEncoder.encode(req.getUser(), "UTF-8");
			strDati = strDati + "&sender=" + URLEncoder.encode(req.getSender(), "UTF-8");
			// qty takes the request's message type, for example the quality n that SmsUtils
			// supplies.
			strDati = strDati + "&qty=" + URLEncoder.encode(req.getMessageType(), "UTF-8");

			// the password is masked before logging the form
			logger.info("Form Di Richiesta sms :" + strDati.replaceFirst("^pass=[^&]*", "pass=***"));
			r_data.setPostdata(strDati.getBytes("UTF-8"));
			// If the client returns null, no branch below runs and KO is returned without any log
			// line.
			UrlReturn ret = default_client.downloadUrl(req.getUrl(), r_data, null);
			if (ret != null) {
				// This is the client's string status, not an HTTP code, so a reply body of "KO
				// ..." with status OK still yields KO.
				if (ret.getStatus().equals("OK")) {
					String ritorno = new String(ret.getData(), "UTF-8");
					// Any body that does not start with KO counts as success, for example "OK
					// 1234" or an empty body.
					if (!ritorno.startsWith("KO")) {
						retval.setResult("OK");
						logger.info("Invio SMS Riuscito");
					}
					else logger.error("errore invio sms :" + ritorno);
				}
				else logger.error("errore invio sms status :" + ret.getStatus());
			}
		} catch (Exception ex) {
			// The exception is not rethrown, so the caller sees only a KO result.
			logger.error("errore invio sms :" + ex.getMessage());
		}
		return retval;
	}

	@Override
	public SmsStatusResponse smsStatus(SmsStatusRequest req) throws Exception {
		// Not supported: always reports OK
		SmsStatusResponse retval = new SmsStatusResponse();
		retval.setResult("OK");
		return retval;
	}
}
