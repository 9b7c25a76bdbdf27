/*
 * Checked exception TSAUtil throws when a timestamp request fails.
 */
package it.ralvanex.ca.tsd;

public class TSAMarkException extends Exception {
	public TSAMarkException(String string) {
		
		super(string);
	}

}
