package it.ralvanex.ca.sms.bean;

import java.util.List;

public class SmsStatusResponse {

	private String result;

	private List<SmsRecipient> recipients;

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
}
