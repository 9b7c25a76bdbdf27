/*
 * Reads card ATRs through the default javax.smartcardio TerminalFactory instead of native
 * bindings. Both methods walk the listed terminals and connect with protocol "*" (any available).
 * They hex-encode the ATR, lowercase it, and disconnect without resetting the card. Per-terminal
 * errors are logged and skipped, and a CardException while listing terminals yields an empty list
 * or ATR("","").
 */
package it.ralvanex.ca.pcsc;

import it.sellatec.ellips.util.ATR;
import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

public class SCardUtils16 {
	
	/** SLF4J Logger */
	private static final Logger logger = PellaVelLogger.get();

	public static List<ATR> retriveATR() {

		List<ATR> atrList = new LinkedList<ATR>();

		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = factory.terminals().list();
			logger.info("Numero di terminali trovati: {}", terminals.size());

			// A terminal without a card raises CardNotPresentException, which is only logged, so
			// the list holds only terminals whose ATR was read.
			for (CardTerminal terminal : terminals) {
				logger.info("Lettura terminale [{}]", terminal.getName());
				Card card = null;
				try {
					card = terminal.connect("*");
					logger.info("Terminale [{}] connesso", terminal.getName());
					String atr = Hex.getHex(card.getATR().getBytes());
					logger.info("Trovato ATR = {}", atr);
					atrList.add(new ATR(terminal.getName(), atr.toLowerCase()));
				} catch (CardNotPresentException ex) {
					logger.error("Nessuna carta presente");
				} catch (CardException ex) {
					logger.error("Terminale "+terminal.getName()+" non connesso", ex);
				} catch (Exception ex) {
					logger.error(null, ex);
				} finally {
					if (card != null) {
						try {
							card.disconnect(false);
						} catch (CardException ex) {
							logger.error(null, ex);
						}
					}
				}
			}
		} catch (CardException ex) {
			logger.error(null, ex);
		}

		return atrList;
	}	
	
	public static ATR retriveATR(String lettore) {
		ATR objAtr = new ATR("","");
		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = factory.terminals().list();
			logger.info("Numero di terminali trovati: {}", terminals.size());

			for (CardTerminal terminal : terminals) {
				logger.info("Lettura terminale [{}]", terminal.getName());
				Card card = null;
				try {
					// Case-insensitive substring match on the trimmed lettore. When several
					// terminals match, the last one read successfully wins; otherwise ATR("","")
					// is returned.
					if (terminal.getName().toUpperCase().contains(lettore.trim().toUpperCase())) {
						card = terminal.connect("*");
						logger.info("Terminale [{}] connesso", terminal.getName());
						String atr = Hex.getHex(card.getATR().getBytes());
						logger.info("Trovato ATR = {}", atr);
						objAtr= new ATR(terminal.getName(), atr.toLowerCase());
					}
				} catch (CardNotPresentException ex) {
					logger.error("Nessuna carta presente");
				} catch (CardException ex) {
					logger.error("Terminale [" + terminal.getName() + "] non connesso", ex);
				} catch (Exception ex) {
					logger.error(null, ex);
				} finally {
					if (card != null) {
						card.disconnect(false);
					}
				}
			}
		} catch (CardException ex) {
			logger.error(null, ex);
		}
		return objAtr;
	}	
}
