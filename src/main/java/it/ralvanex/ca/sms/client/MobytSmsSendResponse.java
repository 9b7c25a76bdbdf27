/*
 * Bean that Jackson fills from the provider's send reply. The underscored names map to the JSON
 * keys through the accessors, for example getOrder_id to order_id. The REST client reads only
 * result and order_id. The counters are Integer, so an absent key stays null instead of becoming
 * zero.
 */
package it.ralvanex.ca.sms.client;

public class MobytSmsSendResponse {

	private String result;
	private String order_id;
	private Integer total_sent;
	private Integer remaining_credits;
	private String internal_order_id;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public Integer getTotal_sent() {
		return total_sent;
	}

	public void setTotal_sent(Integer total_sent) {
		this.total_sent = total_sent;
	}

	public Integer getRemaining_credits() {
		return remaining_credits;
	}

	public void setRemaining_credits(Integer remaining_credits) {
		this.remaining_credits = remaining_credits;
	}

	public String getInternal_order_id() {
		return internal_order_id;
	}

	public void setInternal_order_id(String internal_order_id) {
		this.internal_order_id = internal_order_id;
	}
}
