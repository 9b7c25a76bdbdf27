/*
 * Collects the ATR of the card in each terminal through the javax.smartcardio API and returns them
 * as lower-case hex strings in terminal order.
 */
package it.ralvanex.ca.pcsc;

import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class SCardUtils16 {
    private static final Logger LOGGER = PellaVelLogger.get();

    /**
     * Connecting with "*" accepts any protocol the card offers. A terminal without a usable card
     * throws CardException, which is logged before the loop moves on. A failure while listing
     * terminals leaves the list empty.
     */
    public static List retriveATR(){
        List atr = new LinkedList();

        try {

            // show the list of available terminals
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();
            LOGGER.log(Level.INFO, "Trovati lettori:" + terminals.size());
            terminals.size();

            // establish a connection with the card

            for (CardTerminal terminalAttaching : terminals) {
                Card card = null;
                try {
                    card = terminalAttaching.connect("*");
                    final String atrhex = Hex.getHex(card.getATR().getBytes());

                    LOGGER.log(Level.INFO, "Trovato ATR:" + atrhex);

                    atr.add(atrhex.toLowerCase());

                } catch (CardException ex) {
                    Logger.getLogger(SCardUtils.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // disconnect(false) releases the connection without resetting the card, and it
                    // runs even when reading the ATR failed.
                    if (card != null) {
                        try {
                            card.disconnect(false);
                        } catch (CardException ex) {
                            Logger.getLogger(SCardUtils.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }

            }

        } catch (CardException ex) {
            Logger.getLogger(SCardUtils.class.getName()).log(Level.SEVERE, null, ex);

        }

        return atr;
    }

}
