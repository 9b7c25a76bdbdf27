/*
 * Contract for SMS gateways: send one message, or ask for the status of a sent one, each taking a
 * request bean and returning a response bean.
 */
package it.ralvanex.ca.sms;

import it.ralvanex.ca.sms.bean.SmsSendRequest;
import it.ralvanex.ca.sms.bean.SmsSendResponse;
import it.ralvanex.ca.sms.bean.SmsStatusRequest;
import it.ralvanex.ca.sms.bean.SmsStatusResponse;

public interface ISmsProvider {
	
	public SmsSendResponse sendSms(SmsSendRequest req) throws Exception;
	public SmsStatusResponse smsStatus(SmsStatusRequest req) throws Exception;
}
