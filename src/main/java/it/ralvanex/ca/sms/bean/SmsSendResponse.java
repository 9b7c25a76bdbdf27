/*
 * Provider-neutral outcome of a send: a result string that callers compare with OK, plus the
 * provider's identifier for the message, which the REST client fills from order_id.
 */
package it.ralvanex.ca.sms.bean;

public class SmsSendResponse {

	private String result;

	private String smsExternalIdentifier;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getSmsExternalIdentifier() {
		return smsExternalIdentifier;
	}

	public void setSmsExternalIdentifier(String smsExternalIdentifier) {
		this.smsExternalIdentifier = smsExternalIdentifier;
	}
}
