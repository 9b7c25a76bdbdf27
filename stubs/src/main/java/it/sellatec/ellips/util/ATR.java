/*
 * Stand-in for the Ellips utilities (it.sellatec.ellips.util.ATR), which cannot be had:
 * the ATR read from a card reader, as hex text, with the name of the reader.
 */
package it.sellatec.ellips.util;

public class ATR {

    private final String terminalName;
    private final String message;

    public ATR(String terminalName, String message) {
        this.terminalName = terminalName;
        this.message = message;
    }

    public String getTerminalName() {
        return terminalName;
    }

    /** The ATR in hex. */
    public String getMessage() {
        return message;
    }
}
