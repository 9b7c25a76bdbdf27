/*
 * Status query that adds, to the fields it inherits from SmsRequest, the external identifier the
 * REST client appends to the status URL.
 */
package it.ralvanex.ca.sms.bean;

public class SmsStatusRequest extends SmsRequest {

	private String smsExternalIdentifier;

	public String getSmsExternalIdentifier() {
		return smsExternalIdentifier;
	}

	public void setSmsExternalIdentifier(String smsExternalIdentifier) {
		this.smsExternalIdentifier = smsExternalIdentifier;
	}
}
