package it.ralvanex.ca.sms.client;

import java.util.List;

/** Body of the Mobyt REST "POST /sms"; the field names are the wire names. */
public class MobytSmsSendRequest {

	private String message_type;
	private String message;
	private List<String> recipient;
	private String sender;

	public String getMessage_type() {
		return message_type;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getRecipient() {
		return recipient;
	}

	public void setRecipient(List<String> recipient) {
		this.recipient = recipient;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
}
