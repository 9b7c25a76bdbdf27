/*
 * Checked exception TSAUtil throws for most five-byte TSA error replies.
 */
package it.ralvanex.ca.tsd;

public class TSAUserException extends Exception {
	public TSAUserException(String string) {
		
		super(string);
	}

}
