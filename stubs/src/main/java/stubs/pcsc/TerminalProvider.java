/*
 * Stand-in for the card readers (PC/SC) that javax.smartcardio reaches through pcscd: a JCA provider of the
 * TerminalFactory type "StandIn". Its terminals, and the ATR of the card in each, come from the system property
 * stubs.pcsc.terminals, read each time the terminals are listed: "name=ATRhex;name=ATRhex..." (an empty ATR is a
 * reader without a card). The cards answer their ATR; they have no APDU channel.
 * TerminalFactory.getDefault() takes the type named by the system property javax.smartcardio.TerminalFactory.DefaultType
 * from the installed providers: a run adds the provider with a security properties file holding
 * "security.provider.13=stubs.pcsc.TerminalProvider" (java -Djava.security.properties=FILE; the JDK 17 list holds 12)
 * and -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn; code calls install() before its first TerminalFactory.
 */
package stubs.pcsc;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class TerminalProvider extends Provider {

    public static final String TYPE = "StandIn";
    public static final String TERMINALS = "stubs.pcsc.terminals";

    public TerminalProvider() {
        super("StandInPCSC", "1.0", "Stand-in card readers");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    /** Makes the stand-in the default TerminalFactory type; call before the first use of TerminalFactory. */
    public static void install() {
        if (Security.getProvider("StandInPCSC") == null) Security.addProvider(new TerminalProvider());
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TYPE);
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static class Terminals extends CardTerminals {

        @Override
        public List<CardTerminal> list(State state) {
            List<CardTerminal> list = new ArrayList<>();
            for (String entry : System.getProperty(TERMINALS, "").split(";")) {
                int eq = entry.lastIndexOf('=');
                if (eq <= 0) continue;
                Terminal t = new Terminal(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
                boolean present = t.isCardPresent();
                if (state == State.ALL || state == State.CARD_PRESENT && present || state == State.CARD_ABSENT && !present) {
                    list.add(t);
                }
            }
            return list;
        }

        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException("Il lettore simulato non cambia stato");
        }
    }

    static class Terminal extends CardTerminal {

        private final String name;
        private final String atr;

        Terminal(String name, String atr) {
            this.name = name;
            this.atr = atr;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) throw new CardNotPresentException("Nessuna carta nel lettore " + name);
            return new StandInCard(new ATR(HexFormat.of().parseHex(atr)));
        }

        @Override
        public boolean isCardPresent() {
            return !atr.isEmpty();
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return isCardPresent();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return !isCardPresent();
        }
    }

    static class StandInCard extends Card {

        private final ATR atr;

        StandInCard(ATR atr) {
            this.atr = atr;
        }

        @Override
        public ATR getATR() {
            return atr;
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            throw new UnsupportedOperationException("La carta simulata non ha canale APDU");
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException("La carta simulata non ha canale APDU");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException("La carta simulata non ha canale APDU");
        }

        @Override
        public void disconnect(boolean reset) {
        }
    }
}
