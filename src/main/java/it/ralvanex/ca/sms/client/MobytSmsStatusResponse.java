/*
 * Bean that Jackson fills from the provider's status reply; the REST client copies result and
 * recipients into the neutral status response. The mapper accepts single values as arrays, so a
 * lone recipient object still lands in the list.
 */
package it.ralvanex.ca.sms.client;

import it.ralvanex.ca.sms.bean.SmsRecipient;

import java.util.List;

public class MobytSmsStatusResponse {

	private String result;
	private List<SmsRecipient> recipients;
	private Integer recipient_number;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public List<SmsRecipient> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<SmsRecipient> recipients) {
		this.recipients = recipients;
	}

	public Integer getRecipient_number() {
		return recipient_number;
	}

	public void setRecipient_number(Integer recipient_number) {
		this.recipient_number = recipient_number;
	}

}
