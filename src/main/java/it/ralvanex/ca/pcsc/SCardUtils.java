/*
 * Reads the ATR of cards in attached smart-card readers. When java.version starts with 1.5 it
 * calls the native PC/SC library directly through JNA; otherwise it delegates to SCardUtils16. The
 * native path needs a fixed order: getinstance loads winscard, pcsclite or the macOS PCSC
 * framework, openContext yields a context, and getLector lists readers. connectToCard then gives a
 * card handle used by readAttribute, and disconnectToCard and closeContext release the handle and
 * the context. Each native wrapper turns a nonzero return code into an SCardException whose
 * message carries that code, and some Windows calls use A-suffixed entry points.
 */
package it.ralvanex.ca.pcsc;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.NativeLongByReference;

import it.sellatec.ellips.util.ATR;
import it.ralvanex.ca.utils.Arrays;
import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class SCardUtils {
	
	/**
	 * Attribute id passed to readHexdAttribute by both retriveATR32Bit methods to fetch the card's
	 * ATR bytes.
	 */
	public static final int SCARD_ATTR_ATR_STRING = 0x00090303;
	
	/** SLF4J Logger */
	private static final Logger logger = PellaVelLogger.get();


	/**
	 * Metodo per la raccolta degli ATR dei token collegati
	 * @return Lista di ATR
	 */
	public static List<ATR> retriveATR() {
		// Any java.version not beginning with 1.5 goes to the javax.smartcardio implementation;
		// only 1.5 runtimes use the JNA code below. Either path returns a possibly empty list
		// rather than throwing.
		String version = System.getProperty("java.version");
		if(!version.startsWith("1.5"))
			return SCardUtils16.retriveATR();
		logger.info("Versione java 1.5 provo codice pcsc obsoleto");
		return SCardUtils.retriveATR32Bit();
	}
	
	/**
	 * Metodo per la raccolta dell'ATR del lettore specificato
	 * @param String lettore
	 * @return Specificato ATR by lettore
	 */
	public static ATR retriveATR(String lettore) {
		// Same version split for a single reader; both paths return ATR("","") when no reader
		// matches or reading fails.
		String version = System.getProperty("java.version");
		if(!version.startsWith("1.5"))
			return SCardUtils16.retriveATR(lettore);
		logger.info("Versione java 1.5 provo codice pcsc obsoleto");
		return SCardUtils.retriveATR32Bit(lettore);
	}
	
	/**
	 * Metodo per implecitare l'interfaccia di accesso alla dll di sistema
	 * @return SCard SCardImpl specifico per l'os in utilizzo
	 * @throws SCardException
	 */
	public static SCardImpl getinstance() throws SCardException {
		// Load failures leave instance null and are only logged, so callers must check for null;
		// an unsupported OS is the only case that throws.
		SCardImpl instance = null;
		String libName = "";
		Map<String,Object> options = new HashMap<String,Object>();

		if (Platform.isWindows()){
			libName = "winscard";
		}else if (Platform.isLinux()){
			libName = "pcsclite";
		} else if (Platform.isMac()) {
			libName = "/System/Library/Frameworks/PCSC.framework/Versions/A/PCSC";
		} else {
			throw new SCardException("Errore Sistema operativo non supportato");
		}

		try {
			// The loaded interface must match the platform, because readAttribute later casts to
			// SCWin on Windows and to SCUnix elsewhere.
			if (Platform.isWindows()){
				instance =  Native.loadLibrary(libName, SCWin.class, options);				
			} else {
				instance =  Native.loadLibrary(libName, SCUnix.class, options);									
			}
		} catch (UnsatisfiedLinkError err) {
			PellaVelLogger.get().error(err.getMessage());
		} catch (Exception err) {
			PellaVelLogger.get().error(err.getMessage());
		}

		return instance;
	}
	
	/**
	 * Metodo per l'apertura di un contesto.
	 */
	public static long openContext(SCardImpl sc) throws SCardException{
		// On Windows the context handle is read through a 64-bit LongByReference, elsewhere
		// through a NativeLong sized as the platform C long; either way it is widened to long, and
		// most other methods rewrap it in NativeLong.
		long phContext;		
		if (Platform.isWindows()){
			LongByReference phContextReference;
			phContextReference = new LongByReference(0);
			NativeLong ret = sc.SCardEstablishContext(2, null, null, phContextReference);			
			logger.debug("Ritorno Apertura contesto {}", ret.longValue());
			if (ret.intValue()!=0)
				throw new SCardException("Error on open context :" + ret.intValue());
			phContext = phContextReference.getValue();
		} else {
			NativeLongByReference phContextReference;
			phContextReference = new NativeLongByReference(new NativeLong(0));
			NativeLong ret = sc.SCardEstablishContext(2, null,	null, phContextReference);
			logger.debug("Ritorno Apertura contesto {}", ret.longValue());
			if (ret.intValue()!=0)
				throw new SCardException("Error on open context :" + ret.intValue());
			phContext = phContextReference.getValue().longValue();
		}
		return phContext;
	}

	public static void closeContext(SCardImpl sc, long context) throws SCardException{
		NativeLong ret = sc.SCardReleaseContext(context);
		logger.debug("Ritorno Chiusura contesto {}", ret.longValue());
		if (ret.intValue()!=0)
			throw new SCardException("Error on close context :" + ret.intValue());
	}	

	public static List<String> getLector(SCardImpl sc, long context) throws SCardException{
		NativeLong ret = null;
		ArrayList<String> lstReturn = new ArrayList<String>();
		byte [] buffer = null;
		// Two-call sizing: the first call, with a null buffer, only writes the needed byte count
		// into AutoAllocated. The buffer is then allocated at that size and the second call fills
		// it.
		if (Platform.isWindows()){
			NativeLongByReference AutoAllocated = new NativeLongByReference(new NativeLong(0));
			ret = sc.SCardListReadersA( new NativeLong(context), null, null, AutoAllocated);
			buffer = new byte [AutoAllocated.getValue().intValue()] ;
			ret = sc.SCardListReadersA(new NativeLong(context), null, buffer, AutoAllocated);
		}else{
			NativeLongByReference AutoAllocated = new NativeLongByReference(new NativeLong(0));
			ret = sc.SCardListReaders(new NativeLong(context), null , null, AutoAllocated);
			buffer = new byte [AutoAllocated.getValue().intValue()] ;
			if (ret.intValue()!=0)
				throw new SCardException("Error on ListReaders :" + ret.intValue());
			ret = sc.SCardListReaders(new NativeLong(context), null , buffer, AutoAllocated);
			logger.debug("Allocati {}", AutoAllocated.getValue());
		}
		logger.debug("Ritorno ListaLettori contesto {}", ret.longValue());
		if (ret.intValue()!=0)
			throw new SCardException("Error on ListReaders :" + ret.intValue());
		
		// il buffer contiene una sequenza di stringhe terminate da zero
		byte [] residuo = buffer;
		// Each pass takes the text up to the next zero byte and strips it, with its terminator,
		// from residuo; a name is kept only if bytes remain after its terminator. With A\0B\0\0 (5
		// bytes), A is kept and 3 bytes remain, then B is kept and 1 byte remains. The empty
		// string then fails 1 < 1 and the loop ends with [A, B]; an empty buffer gives an empty
		// list.
		while (residuo.length>0)	{
			String strString = Native.toString(residuo).trim();
			if (strString.length()+1<residuo.length) {
				lstReturn.add(strString);
			} else
				break;
			residuo = Arrays.copyOfRange(residuo, strString.length()+1, residuo.length);
		}
		return lstReturn;
	}
	
	public static List<String> getGroup(SCardImpl sc, long context) throws SCardException{
		NativeLong ret = null;
		ArrayList<String> lstReturn = new ArrayList<String>();
		byte [] buffer = null;
		if (Platform.isWindows()){
			// Same two-call sizing as getLector, with the length seeded at -1 and the buffer still
			// null on the first call.
			IntByReference AutoAllocated = new IntByReference(-1);
			ret = sc.SCardListReaderGroupsA( new NativeLong(context), buffer, AutoAllocated);
			buffer = new byte [AutoAllocated.getValue()] ;
			ret = sc.SCardListReaderGroupsA(new NativeLong(context), buffer, AutoAllocated);
		}else{
			// No sizing call here: a single call gets a fixed 0x36-byte (54) buffer, and the same
			// 54 is passed as its capacity.
			NativeLongByReference AutoAllocated = new NativeLongByReference(new NativeLong(0x36));
			buffer = new byte [0x36];			
			ret = sc.SCardListReaderGroups(context, buffer, AutoAllocated);
			logger.debug("Allocati {}", AutoAllocated.getValue());
		}
		logger.debug("Ritorno ListaLettori contesto {}", ret.longValue());
		if (ret.intValue()!=0)
			throw new SCardException("Error on ListReaders :" + ret.intValue());
		
		byte [] residuo = buffer;
		// Unlike getLector, a name is kept even when it ends the buffer; the loop stops at the
		// first empty string or when no byte follows a terminator. For G\0\0 (3 bytes), G is kept
		// and 1 byte remains; the next string is empty, so the result is [G].
		while (residuo.length>0)	{
			String strString = Native.toString(residuo).trim();
			// la lista termina con una stringa vuota
			if (strString.length()==0)
				break;
			lstReturn.add(strString);
			if (strString.length()+1>=residuo.length)
				break;
			residuo = Arrays.copyOfRange(residuo, strString.length()+1, residuo.length);
		}		
		return lstReturn;
	}
	
	public static long connectToCard(SCardImpl sc, long context, String strReader) throws SCardException{
		NativeLong ret = null;
		long lngReturn;
		// The numeric arguments 2 and 3 are the same on both platforms, and only the entry point
		// differs. The handle is read before the return code is checked, but a nonzero code still
		// throws, so callers only receive handles from successful connects. objPorto's output is
		// discarded.
		if (Platform.isWindows()){
			NativeLongByReference objHandle = new NativeLongByReference();
			NativeLongByReference objPorto = new NativeLongByReference();			
			ret = sc.SCardConnectA(new NativeLong(context), strReader, new NativeLong(2), new NativeLong(3), objHandle, objPorto);
			lngReturn = objHandle.getValue().longValue();
		} else {
			NativeLongByReference objHandle = new NativeLongByReference();
			NativeLongByReference objPorto = new NativeLongByReference();			
			ret = sc.SCardConnect(new NativeLong(context), strReader, new NativeLong(2), new NativeLong(3), objHandle, objPorto);
			lngReturn = objHandle.getValue().longValue();
		}
		logger.debug("Ritorno ListaLettori contesto {}", ret.longValue());
		if (ret.intValue()!=0)
			throw new SCardException("Error on ConnectToCard :" + ret.intValue());
		return lngReturn;
	}
	
	public static void disconnectToCard(SCardImpl sc, long hCard) throws SCardException{
		NativeLong ret = null;				
		ret = sc.SCardDisconnect(new NativeLong(hCard), 0);
		logger.debug("Ritorno Rilascio Connessione {}", ret.longValue());
		if (ret.intValue()!=0)
			throw new SCardException("Error on disconnectToCard :" + ret.intValue());
	}
	
	/**
	 * Assumes sc came from getinstance on this same platform, since the casts below raise
	 * ClassCastException on a mismatch. Only the second call's return code is checked, and the
	 * returned array has the length reported by the sizing call.
	 */
	public static byte[] readAttribute(SCardImpl sc, long hCard, int Attribute) throws SCardException{
		NativeLong ret = null;
		byte [] buffer = null;
		IntByReference AutoAllocated = new IntByReference(0);
		// prima chiamata per la dimensione, seconda per il contenuto
		if (Platform.isWindows()){			
			ret = ((SCWin)sc).SCardGetAttrib(new NativeLong(hCard), Attribute, buffer, AutoAllocated);
			buffer = new byte[AutoAllocated.getValue()];
			ret = ((SCWin)sc).SCardGetAttrib(new NativeLong(hCard), Attribute, buffer, AutoAllocated);			
		} else {
			// pcsclite: la lunghezza è un DWORD long nativo
			NativeLongByReference AutoAllocatedUnix = new NativeLongByReference(new NativeLong(0));
			ret = ((SCUnix)sc).SCardGetAttrib(new NativeLong(hCard), Attribute, buffer, AutoAllocatedUnix);
			buffer = new byte[AutoAllocatedUnix.getValue().intValue()];
			ret = ((SCUnix)sc).SCardGetAttrib(new NativeLong(hCard), Attribute, buffer, AutoAllocatedUnix);
		}		
		if (ret.intValue()!=0)
			throw new SCardException("Errore Ritorno Attributo :" + ret.intValue());
		return buffer;
	}
	
	public static String readHexdAttribute(SCardImpl sc, long hCard, int Attribute) throws SCardException {
		// Callers lowercase this hex text before building an ATR.
		byte[] buffer = readAttribute(sc, hCard, Attribute);
		return Hex.getHex(buffer);
	}
	
	public static List<ATR> retriveATR32Bit () {
		// Returns an empty list when getinstance returns null or when opening the context or
		// listing readers throws.
		List<ATR> atrList = new LinkedList<ATR>();
		SCardImpl sc = null;
		long context = 0;		

		try {
			sc = getinstance();
			if (sc != null) {
				context = openContext(sc);
				List<String> lstLector = getLector(sc, context);
				PellaVelLogger.get().info("Numero di lettori trovati: {}",
						lstLector.size());

				// A reader that fails, for example one with no card, is logged and skipped, so the
				// list holds only readers whose ATR was read.
				for (String lector : lstLector) {
					PellaVelLogger.get().info("Lettura lettore [{}]", lector);

					try {
						long card = connectToCard(sc, context, lector);
						String atr = readHexdAttribute(sc, card, SCARD_ATTR_ATR_STRING);
						PellaVelLogger.get().info("Trovato ATR = {}", atr);
						// The ATR is added before disconnecting, so a failing disconnect still
						// leaves the entry in the list.
						atrList.add(new ATR(lector, atr.toLowerCase()));
						disconnectToCard(sc, card);
					} catch (Exception ex) {
						PellaVelLogger.get().error(null, ex);
					}
				}
			}
		} catch (SCardException ex) {
			PellaVelLogger.get().error(null, ex);
		} finally {
			// The context is released whenever an implementation was loaded, even when openContext
			// threw and context is still 0; a failure here is only logged.
			if (sc != null) {
				try {
					closeContext(sc, context);
				} catch (SCardException ex) {
					PellaVelLogger.get().error(null, ex);
				}
			}
		}
		return atrList;		
	}

	
	public static ATR retriveATR32Bit(String lettore) {
		// Stays ATR("","") when no reader matches or every matching read fails.
		ATR objAtr = new ATR("","");
		SCardImpl sc = null;
		long context = 0;		

		try {
			sc = getinstance();
			if (sc != null) {
				context = openContext(sc);
				List<String> lstLector = getLector(sc, context);
				PellaVelLogger.get().info("Numero di lettori trovati: {}",
						lstLector.size());

				for (String lector : lstLector) {
					PellaVelLogger.get().info("Lettura lettore [{}]", lector);

					try {
						// Case-insensitive substring test against the trimmed lettore, so " reader
						// x " matches "Reader X 01". Every matching reader is read, and the last
						// one that succeeds overwrites objAtr; a null lettore throws inside this
						// try and is logged for each reader.
						if (lector.toUpperCase().contains(lettore.trim().toUpperCase())) {
							long card = connectToCard(sc, context, lector);
							String atr = readHexdAttribute(sc, card, SCARD_ATTR_ATR_STRING);
							PellaVelLogger.get().info("Trovato ATR = {}", atr);
							objAtr= new ATR(lector, atr.toLowerCase());
							disconnectToCard(sc, card);
						}
					} catch (Exception ex) {
						PellaVelLogger.get().error(null, ex);
					}
				}
			}
		} catch (SCardException ex) {
			PellaVelLogger.get().error(null, ex);
		} finally {
			if (sc != null) {
				try {
					closeContext(sc, context);
				} catch (SCardException ex) {
					PellaVelLogger.get().error(null, ex);
				}
			}
		}
		return objAtr;		
	}	
}
