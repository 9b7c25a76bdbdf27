/*
 * Adapts the REST client to the provider interface. The constructor builds one client per
 * instance. Both calls pass the request's URL as the base address along with the request itself,
 * and any IOException from the client reaches the caller.
 */
package it.ralvanex.ca.sms;

import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.ca.sms.bean.SmsSendRequest;
import it.ralvanex.ca.sms.bean.SmsSendResponse;
import it.ralvanex.ca.sms.bean.SmsStatusRequest;
import it.ralvanex.ca.sms.bean.SmsStatusResponse;
import it.ralvanex.ca.sms.client.MobytRestClient;

import java.io.IOException;

import org.slf4j.Logger;

public class SmsMobyt implements ISmsProvider {
	private Logger logger = null;
	private static NetworkConfig default_conf = new NetworkConfig();
	private MobytRestClient providerclient;

	public SmsMobyt(Logger logger, NetworkConfig netConf) {
		this.logger = logger;
		NetworkConfig conf = netConf;
		// A null config falls back to one static default, which every instance built without a
		// config shares.
		if (null == conf) {
			conf = default_conf;
		}
		providerclient = new MobytRestClient(logger, conf);
	}

	@Override
	public SmsSendResponse sendSms(SmsSendRequest req) throws IOException {
		return providerclient.sendSms(req.getUrl(), req);
	}

	@Override
	public SmsStatusResponse smsStatus(SmsStatusRequest req) throws IOException {
		return providerclient.smsStatus(req.getUrl(), req);
	}
}
