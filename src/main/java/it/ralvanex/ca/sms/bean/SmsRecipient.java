package it.ralvanex.ca.sms.bean;

/** One recipient of a Mobyt status answer; the field names are the wire names. */
public class SmsRecipient {

	private String status;

	private String destination;

	private String delivery_date;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDelivery_date() {
		return delivery_date;
	}

	public void setDelivery_date(String delivery_date) {
		this.delivery_date = delivery_date;
	}
}
