/*
 * Checked exception that carries only a message; the factory throws it when a provider name is not
 * recognised.
 */
package it.ralvanex.ca.sms;

public class SmsProviderException extends Exception {

	public SmsProviderException(String message) {
		super(message);
	}

}
