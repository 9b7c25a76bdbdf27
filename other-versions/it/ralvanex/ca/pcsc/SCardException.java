/*
 * Checked exception carrying the message SCardUtils builds for PC/SC or platform errors.
 */
package it.ralvanex.ca.pcsc;

public class SCardException extends Exception{
    public SCardException(String error){
        super(error);
    }
}
