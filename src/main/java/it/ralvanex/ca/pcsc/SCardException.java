/*
 * Checked exception raised by the PC/SC helpers, carrying only a message.
 */
package it.ralvanex.ca.pcsc;

@SuppressWarnings("serial")
public class SCardException extends Exception {
    /**
     * Costruttore.
     * @param msg Messaggio.
     */
    public SCardException(String msg) {
        super(msg);
    }
}
