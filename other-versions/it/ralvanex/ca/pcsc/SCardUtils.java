/*
 * Reads the ATR of the card in each reader the system lists, and wraps the raw PC/SC calls needed
 * for it through JNA. retriveATR picks javax.smartcardio or the native path by Java version. The
 * native path loads the platform library with getinstance and then needs calls in this order:
 * openContext, getLector, connectToCard and readAttribute for each reader, disconnectToCard, and
 * finally closeContext. Context and card handles travel between these methods as plain longs and
 * are wrapped in NativeLong for each call. Every native helper turns a nonzero return code into an
 * SCardException holding that code, and the Windows and Unix paths differ in the function names
 * and by-reference types they use.
 */
package it.ralvanex.ca.pcsc;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.NativeLongByReference;

import it.ralvanex.ca.utils.Arrays;
import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCardUtils {
    private static final Logger LOGGER = PellaVelLogger.get();
    /**
     * scard attribute preso da prscard.h
     **/
    public static final int SCARD_ATTR_ATR_STRING = 590595;

    /**
     * Any java.version not starting with "1.5" goes to SCardUtils16, and only a "1.5" prefix falls
     * back to the JNA code. Both paths return lower-case hex ATR strings, and the list is empty
     * when nothing is found.
     */
    public static List retriveATR() {
        final String javaversion = System.getProperty("java.version");
        //jdk >= 1.6
        if (!javaversion.startsWith("1.5")) {
            return SCardUtils16.retriveATR();
        } else {
            LOGGER.log(Level.INFO, "Versione java 1.5 provo codice pcsc obsoleto");
            return retriveATR32Bit();
        }
    }

    /**
     * Maps the platform to a PC/SC library name and binds it through JNA, using SCWin on Windows
     * and SCUnix elsewhere so that readAttribute can later cast to the matching interface. An
     * unsupported system throws, but a load failure is only logged and null is returned, so
     * callers must check the result.
     */
    public static SCardImpl getinstance() throws SCardException {
        String os;
        final Map mapoption = new HashMap();
        if (Platform.isWindows()) {
            os = "winscard";
        } else if (Platform.isLinux()) {
            os = "pcsclite";
        } else if (Platform.isMac()) {
            os = "/System/Library/Frameworks/PCSC.framework/Versions/A/PCSC";
        } else {
            throw new SCardException("Errore Sistema operativo non supportato");
        }
        SCardImpl cardmng = null;
        try {
            if (Platform.isWindows()) {
                cardmng = (SCardImpl) Native.loadLibrary(os, SCWin.class, mapoption);
            } else {
                cardmng = (SCardImpl) Native.loadLibrary(os, SCUnix.class, mapoption);
            }
        } catch (UnsatisfiedLinkError uer) {
            PellaVelLogger.get().log(Level.SEVERE, uer.getMessage());
        } catch (Exception e) {
            PellaVelLogger.get().log(Level.SEVERE, e.getMessage());
        }
        return cardmng;
    }

    /**
     * Creates a PC/SC context and returns its handle as a long, which getLector, getGroup and
     * connectToCard need and closeContext releases. Windows receives the handle through a 64-bit
     * LongByReference, other systems through a native-long reference.
     */
    public static long openContext(SCardImpl cardmng) throws SCardException {
        if (Platform.isWindows()) {
            LongByReference contextref = new LongByReference(0l);
            NativeLong ret = cardmng.SCardEstablishContext(2, null, null, contextref);
            System.out.println("Ritorno Apertura contesto " + ret.longValue());
            // A nonzero PC/SC status means failure, and the code goes into the exception message.
            if (ret.intValue() != 0) {
                throw new SCardException("Error on open context :" + ret.intValue());
            }
            return contextref.getValue();
        } else {
            NativeLongByReference contextref = new NativeLongByReference(new NativeLong(0l));
            NativeLong ret = cardmng.SCardEstablishContext(2, null, null, contextref);
            System.out.println("Ritorno Apertura contesto " + ret.longValue());
            if (ret.intValue() != 0) {
                throw new SCardException("Error on open context :" + ret.intValue());
            }
            return contextref.getValue().longValue();
        }
    }

    /**
     * Releases a context from openContext; retriveATR32Bit calls it last, after disconnecting the
     * card handles.
     */
    public static void closeContext(SCardImpl cardmng, long context) throws SCardException {
        NativeLong ret = cardmng.SCardReleaseContext(context);
        System.out.println("Ritorno Chiusura contesto " + ret.longValue());
        if (ret.intValue() != 0) {
            throw new SCardException("Error on close context :" + ret.intValue());
        }
    }

    /**
     * Lists reader names with two calls: the first, with a null buffer, reports the needed size in
     * sizeref, and the second fills a buffer of that size with NUL-separated names followed by an
     * extra NUL.
     */
    public static List getLector(SCardImpl cardmng, long context) throws SCardException {
        List lista = new ArrayList();
        byte[] bufferlitori;
        NativeLong ret;
        if (Platform.isWindows()) {
            NativeLongByReference sizeref = new NativeLongByReference(new NativeLong(0l));
            ret = cardmng.SCardListReadersA(new NativeLong(context), null, null, sizeref);
            bufferlitori = new byte[sizeref.getValue().intValue()];
            ret = cardmng.SCardListReadersA(new NativeLong(context), null, bufferlitori, sizeref);

        } else {
            NativeLongByReference sizeref = new NativeLongByReference(new NativeLong(0l));
            ret = cardmng.SCardListReaders(new NativeLong(context), null, null, sizeref);
            bufferlitori = new byte[sizeref.getValue().intValue()];

            if (ret.intValue() != 0) {
                throw new SCardException("Error on ListReaders :" + ret.intValue());
            }
            ret = cardmng.SCardListReaders(new NativeLong(context), null, bufferlitori, sizeref);
            System.out.println("Allocati " + sizeref.getValue());
        }
        System.out.println("Ritorno ListaLettori contesto " + ret.longValue());
        if (ret.intValue() != 0) {
            throw new SCardException("Error on ListReaders :" + ret.intValue());
        }
        // ora la memoria è piena
        while (bufferlitori.length > 0) {
            String lettore = Native.toString(bufferlitori).trim();
            if (lettore.length() + 1 >= bufferlitori.length) {
                break;
            }
            lista.add(lettore);
            bufferlitori = Arrays.copyOfRange(bufferlitori, lettore.length() + 1, bufferlitori.length);
        }
        return lista;
    }

    /**
     * Lists reader group names into a NUL-separated buffer. Windows sizes the buffer with a first
     * call (sizeref starts at -1 there), while Unix passes a fixed 54-byte buffer and declares
     * that same capacity in sizeref.
     */
    public static List getGroup(SCardImpl cardmng, long context) throws SCardException {
        List lista = new ArrayList();
        byte[] bufferlitori;
        NativeLong ret;
        if (Platform.isWindows()) {
            IntByReference sizeref = new IntByReference(-1);
            ret = cardmng.SCardListReaderGroupsA(new NativeLong(context), null, sizeref);
            bufferlitori = new byte[sizeref.getValue()];
            ret = cardmng.SCardListReaderGroupsA(new NativeLong(context), bufferlitori, sizeref);

        } else {
            NativeLongByReference sizeref = new NativeLongByReference(new NativeLong(54));
            bufferlitori = new byte[54];
            ret = cardmng.SCardListReaderGroups(context, bufferlitori, sizeref);
            System.out.println("Allocati " + sizeref.getValue());
        }
        System.out.println("Ritorno ListaLettori contesto " + ret.longValue());
        if (ret.intValue() != 0) {
            throw new SCardException("Error on ListReaders :" + ret.intValue());
        }
        // ora la memoria è piena
        while (bufferlitori.length > 0) {
            String lettore = Native.toString(bufferlitori).trim();
            // la lista termina con una stringa vuota
            if (lettore.length() == 0) {
                break;
            }
            lista.add(lettore);
            if (lettore.length() + 1 >= bufferlitori.length) {
                break;
            }
            bufferlitori = Arrays.copyOfRange(bufferlitori, lettore.length() + 1, bufferlitori.length);
        }
        return lista;
    }

    /**
     * Connects to the card in the named reader and returns the card handle that readAttribute and
     * disconnectToCard take. The handle is read before the status is checked, so on failure the
     * method throws and that value is discarded.
     */
    public static long connectToCard(SCardImpl cardmng, long context, String nomelettore) throws SCardException {
        long handle = 0;
        NativeLong ret;

        // share mode shared (2), protocols T0 | T1 (3)
        if (Platform.isWindows()) {
            NativeLongByReference handleref = new NativeLongByReference();
            NativeLongByReference protocol = new NativeLongByReference();
            ret = cardmng.SCardConnectA(new NativeLong(context), nomelettore, new NativeLong(2L), new NativeLong(3L), handleref, protocol);
            handle = handleref.getValue().longValue();
        } else {
            NativeLongByReference handleref = new NativeLongByReference();
            NativeLongByReference protocol = new NativeLongByReference();
            ret = cardmng.SCardConnect(new NativeLong(context), nomelettore, new NativeLong(2L), new NativeLong(3L), handleref, protocol);
            handle = handleref.getValue().longValue();
        }
        System.out.println("Ritorno ListaLettori contesto " + ret.longValue());
        if (ret.intValue() != 0) {
            throw new SCardException("Error on ConnectToCard :" + ret.intValue());
        }
        return handle;
    }

    /**
     * Ends a card connection made by connectToCard; the context stays open.
     */
    public static void disconnectToCard(SCardImpl cardmng, long handle) throws SCardException {
        // 0 = leave card
        NativeLong ret = cardmng.SCardDisconnect(new NativeLong(handle), 0);
        System.out.println("Ritorno Rilascio Connessione " + ret.longValue());
        if (ret.intValue() != 0) {
            throw new SCardException("Error on disconnectToCard :" + ret.intValue());
        }
    }

    /**
     * Reads a card attribute with two calls: the first, with a null buffer, only fills in the
     * length, and the second fills a buffer of that size. Only the second call's status is
     * checked. The casts require the object from getinstance, which is an SCWin on Windows and an
     * SCUnix elsewhere.
     */
    public static byte[] readAttribute(SCardImpl cardmng, long handle, int attribute) throws SCardException {
        NativeLong ret;
        final IntByReference _retLenbuffer = new IntByReference(0);
        byte[] buffattr;
        if (Platform.isWindows()) {
            ((SCWin) cardmng).SCardGetAttrib(new NativeLong(handle), attribute, null, _retLenbuffer);
            buffattr = new byte[_retLenbuffer.getValue()];
            ret = ((SCWin) cardmng).SCardGetAttrib(new NativeLong(handle), attribute, buffattr, _retLenbuffer);

        } else {
            // pcsclite: la lunghezza è un DWORD long nativo
            final NativeLongByReference _retLenbufferUnix = new NativeLongByReference(new NativeLong(0l));
            ((SCUnix) cardmng).SCardGetAttrib(new NativeLong(handle), attribute, null, _retLenbufferUnix);
            buffattr = new byte[_retLenbufferUnix.getValue().intValue()];
            ret = ((SCUnix) cardmng).SCardGetAttrib(new NativeLong(handle), attribute, buffattr, _retLenbufferUnix);
        }
        if (ret.intValue() != 0) {
            throw new SCardException("Errore Ritorno Attributo :" + ret.intValue());
        }
        return buffattr;
    }

    /**
     * Returns the attribute bytes as the hex text Hex.getHex produces; any SCardException from
     * readAttribute passes through.
     */
    public static String readHexdAttribute(SCardImpl cardmng, long handle, int attribute) throws SCardException {
        byte[] buffattr = readAttribute(cardmng, handle, attribute);
        return Hex.getHex(buffattr);
    }

    /**
     * copia del vecchio metodo per trovare l'ATR deve essere modificato in getDefault
     */
    public static List retriveATR32Bit() {
        // Collects one lower-case hex ATR per reader that answers, in reader order. A failure on
        // one reader is logged and the loop moves on. A failure to load the library, open the
        // context or list readers ends the scan with the ATRs gathered so far.
        List atr = new LinkedList();
        SCardImpl cardmng = null;
        long context = 0;
        try {
            try {
                // getinstance returns null when the library cannot be loaded, and then the list
                // comes back empty.
                cardmng = getinstance();
                if (cardmng != null) {
                    context = openContext(cardmng);

                    List<String> listalettori
                            = getLector(cardmng, context);
                    for (String _lettorenome : listalettori) {
                        try {
                            long handle = connectToCard(cardmng, context, _lettorenome);
                            final String atrhex = readHexdAttribute(cardmng, handle, SCardUtils.SCARD_ATTR_ATR_STRING);
                            PellaVelLogger.get().log(Level.INFO, "Trovato ATR:" + atrhex);
                            // Lower-casing gives these strings the same case as those from
                            // SCardUtils16.
                            atr.add(atrhex.toLowerCase());
                            disconnectToCard(cardmng, handle);
                        } catch (Exception e) {
                            //lettore senza carta
                            PellaVelLogger.get().log(Level.SEVERE, null, e);
                        }
                    }
                }
            } catch (SCardException e) {
                PellaVelLogger.get().log(Level.SEVERE, null, e);
            }
        } finally {
            if (cardmng != null) {
                try {
                    closeContext(cardmng, context);
                } catch (SCardException e) {
                    PellaVelLogger.get().log(Level.SEVERE, null, e);
                }
            }

        }
        return atr;
    }

}
