/*
 * Holds a fixed, platform-specific table of Module entries and picks the entries that fit a smart
 * card's ATR. A static initializer fills one shared list once, at class load, choosing library
 * file names by operating system and word size. getFromAtr tests the ATR text against each entry's
 * regex patterns and, when none fit, falls back to one byte of the ATR's historical bytes.
 * releaseModules finalizes whatever library each entry has initialized. Callers share the same
 * Module objects, so a match writes the ATR and terminal name back into them, and that data
 * persists across calls.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.util.ATR;
import it.sellatec.ellips.util.java6.PCSC6;
import it.ralvanex.ca.pkcs11.Platform;
import it.ralvanex.ca.utils.ApplicationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class ModulesList {

	/**
	 * Shared registry filled only by the static initializer. It stays empty on a system that is
	 * not Windows, Linux or Mac, and then getFromAtr always returns an empty list. List order
	 * decides the order of match results and which entry the fallback picks.
	 */
	private final static List<Module> lstReturn = new ArrayList<Module>();
	private static final Logger logger = Trace.getLogger("General");

	/**
	 * Fallback lookup from a single historical byte to a module name, consulted by getFromAtr only
	 * after every regex has failed.
	 */
	private final static Map<Byte, String> mapIct_ModuleName = new HashMap<Byte, String>();

	private static String getAppPath() {
		return ApplicationUtils.getAppPath();
	}

	/**
	 * Returns the registry list itself rather than a copy, so any change a caller makes is seen by
	 * getFromAtr and releaseModules.
	 */
	public static List<Module> lstToken() {
		return lstReturn;
	}

	static {

		// Each branch builds the same kind of entry: a Module, its library names, and its ATR
		// strings. The ATR strings are regular expressions, so '.' stands for any single hex digit
		// and a class like [23] allows either digit. Literals written in upper case are lowered
		// here because matching runs on lower-case text.
		if(Platform.isWindows()) {
			Module mod = new Module("OCS", "12345", "12345678", 6);
			mod.getLib().add("bit4xpki");
			mod.getLib().add("bit4opki");
			mod.getAtr().add("3bff1800008131fe45006b04050100012101434e5310318059");
			mod.getAtr().add("3bff1800008131fe45006b11050700012101434e531031804a");
			mod.getAtr().add("3bff1800008131fe45006b04050100011101434e5310318069");
			mod.getAtr().add("3bff1800008131fe45006b0405....012101434e53103180..");
			mod.getAtr().add("3bff1800008131fe45006b04050100011202485043ff318083");
			mod.getAtr().add("3bff1800008131fe45006b[01][14]050[17]00011202485043103180..");
			mod.getAtr().add("3bff1800008131fe45006b0405....012101434945103180..");
			mod.getAtr().add("3bdb960080b1fe451f830031c064c30801000f90009b");
			lstReturn.add(mod);

			mod = new Module("OCS2", "12345678", "87654321", 6);
			mod.getLib().add("bit4xpki");
			mod.getLib().add("bit4opki");
			mod.getAtr().add("3bff1800008131fe45006b0405010001210143494510318048");
			lstReturn.add(mod);

			mod = new Module("INCNEW", "12345", "12345678", 16);
			mod.getLib().add("inp11lib");
			mod.getAtr().add("3BFF1800FF8131FE55006B02091303010101434E531031808D".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("INCV2", "12345678", "12345678", 4);
			mod.getLib().add("bit4xpki");
			mod.getLib().add("bit4ipki");
			mod.getAtr().add("3BFF1800FF8131FE55006B02090200010101434E531031809F".toLowerCase());
			lstReturn.add(mod);


			mod = new Module("INC-ST", "123456", "12345678", 21);
			mod.getLib().add("stPKCS11");
			mod.getAtr().add("3BFF1800008131FE55006B02091403010101434E5310318075".toLowerCase());
			lstReturn.add(mod);


			mod = new Module("INC", "12345", "12345678", 11);
			mod.getLib().add("bit4xpki");
			mod.getLib().add("bit4ipki");
			mod.getAtr().add("3bff1800ff8131fe55006b02090[23]0[03]01..01434e53..3180..");
			mod.getAtr().add("3bff1800ff8131fe55006b0209....010101434e531031809.");
			mod.getAtr().add("3BFF1800FF8131FE55006B02090300011101434E531131808F".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B02090200011101434E531131808E".toLowerCase());
			mod.getAtr().add("3BFF9600FF8131FE55006B02090403010101434E5310318014".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B0209020001010144534410318092".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B0209030301010144534410318090".toLowerCase());
			mod.getAtr().add("3BFF1800008131FE55006B02090403010101434E5310318065".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B42495434494420312E3000900091".toLowerCase());
			mod.getAtr().add("3bff1800008131fe55006b02090503010101434e5310318064".toLowerCase());
			mod.getAtr().add("3bff1800008131fe55006b02090603010101434e5310318067".toLowerCase());
			lstReturn.add(mod);


			mod = new Module("ETOK", "1234567890", "1234567890", 17);
			mod.getLib().add("eTPKCS11");
			mod.getAtr().add("3BD5180081313A7D8073C8211030".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("ATH", "12345", "12345678", 12);
			mod.getLib().add("asepkcs");

			mod.getAtr().add("3bdf18008131fe7d006b150c0180010101434e53103180f9");
			mod.getAtr().add("3bdf18008131fe7d006b150c0181011101434e53103180e8");
			mod.getAtr().add("3bdf18008131fe7d006b1f0c0180010001434e53103180f2");
			mod.getAtr().add("3bdf18008131fe7d006b150c0180011101434e53103180e9");
			mod.getAtr().add("3BDF18008131FE7D006B020C0182010001434E53103180ED".toLowerCase());
			mod.getAtr().add("3BDF18008131FE7D006B150C018101..01434E53103180..".toLowerCase());

			mod.getAtr().add("3BDF18008131FE7D006B020C0182011101434E53103180FC".toLowerCase());
			mod.getAtr().add("3b888001000000003381e1005a");

			lstReturn.add(mod);

			mod = new Module("EUT", "11111111", "1111111111", 7);
			mod.getLib().add("cmP11");
			mod.getAtr().add("3BF4180002C10A31FE5856346376C5".toLowerCase());
			mod.getAtr().add("3bf29800ffc11031fe55c80412".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("SIM", "12345678", "0123456789", 2);
			mod.getLib().add("SI_PKCS11");
			// This string also appears in the EUT entry above and in ATOSATe below, so a card with
			// this ATR yields all three entries from getFromAtr, in list order.
			mod.getAtr().add("3bf29800ffc11031fe55c80412".toLowerCase());
			lstReturn.add(mod);

			// Only the library name depends on word size. Exactly one of the two SIM2 entries is
			// added, with the _64 library name when Platform.is64Bit() is true.
			if(Platform.is64Bit()) {

				mod = new Module("SIM2", "12345678", "0123456789", 19);
				mod.getLib().add("cardos11_64");
				mod.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				lstReturn.add(mod);

			} else {

				mod = new Module("SIM2", "12345678", "0123456789", 19);
				mod.getLib().add("cardos11");
				mod.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				lstReturn.add(mod);
			}


			mod = new Module("CARDOSCARIGE", "12345678", "0123456789", 2);
			mod.getLib().add("siecap11");
			mod.getAtr().add("3bd21802c10a31fe58c80d51".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("CARDOSCARIGE2", "12345678", "0123456789", 2);
			mod.getLib().add("gclib");
			mod.getAtr().add("3b7d94000080318065b0850200cf83019000".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("GEMALTO", "123456", "12345678", 17);
			mod.getLib().add("eToken");
			mod.getAtr().add("3B7F96000080318065B0850300EF120FFE829000".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("GEMALTO_MD3940", "123456", "12345678", 17);
			mod.getLib().add("eToken");
			mod.getAtr().add("3b7f96000080318065b0855956fb120ffe829000".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("ATOSATe", "12345678", "12345678", 17);
			mod.getLib().add("AtosSCAPIPKCS11");
			mod.getAtr().add("3BFF1800008131FE45006B05052000012101434E5310318079".toLowerCase());
			mod.getAtr().add("3BFF1800008131FE45006B11050700011101434E531131807B".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B02091301011101434E531131809E".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B02090300011101434E531131808F".toLowerCase());
			mod.getAtr().add("3BF29800FFC11031FE55C80412".toLowerCase());
			lstReturn.add(mod);


		} else if(Platform.isLinux()) {

			// The Linux list uses .so file names and registers fewer modules than the Windows
			// branch.
			Module mod = new Module("OCS","12345","12345678",6);
			mod.getLib().add("libbit4xpki.so");
			mod.getLib().add("libbit4opki.so");
			mod.getAtr().add("3bff1800008131fe45006b04050100012101434e5310318059");
			mod.getAtr().add("3bff1800008131fe45006b11050700012101434e531031804a");
			mod.getAtr().add("3bff1800008131fe45006b04050100011101434e5310318069");
			mod.getAtr().add("3bff1800008131fe45006b0405....012101434e53103180..");
			mod.getAtr().add("3bff1800008131fe45006b04050100011202485043ff318083");
			mod.getAtr().add("3bff1800008131fe45006b[01][14]050[17]00011202485043103180..");
			mod.getAtr().add("3bff1800008131fe45006b0405....012101434945103180..");
			mod.getAtr().add("3bdb960080b1fe451f830031c064c30801000f90009b");
			lstReturn.add(mod);


			mod = new Module("INCNEW","12345","123456798",16);
			mod.getLib().add("libSafeDiveP11.so");
			mod.getAtr().add("3BFF1800FF8131FE55006B02091303010101434E531031808D".toLowerCase());
			lstReturn.add(mod);


			mod = new Module("INCV2", "12345678", "12345678", 4);
			mod.getLib().add("libbit4xpki.so");
			mod.getLib().add("libbit4ipki.so");
			mod.getAtr().add("3BFF1800FF8131FE55006B02090200010101434E531031809F".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("INC", "12345678", "12345678", 11);
			mod.getLib().add("libbit4xpki.so");
			mod.getLib().add("libbit4ipki.so");
			mod.getAtr().add("3bff1800ff8131fe55006b02090[23]0[03]01..01434e53..3180..");
			mod.getAtr().add("3bff1800ff8131fe55006b0209....010101434e531031809.");
			mod.getAtr().add("3BFF1800FF8131FE55006B02090300011101434E531131808F".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B02090200011101434E531131808E".toLowerCase());
			mod.getAtr().add("3BFF9600FF8131FE55006B02090403010101434E5310318014".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B0209020001010144534410318092".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B0209030301010144534410318090".toLowerCase());
			mod.getAtr().add("3BFF1800008131FE55006B02090403010101434E5310318065".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B42495434494420312E3000900091".toLowerCase());
			mod.getAtr().add("3bff1800008131fe55006b02090503010101434e5310318064".toLowerCase());
			mod.getAtr().add("3bff1800008131fe55006b02090603010101434e5310318067".toLowerCase());
			lstReturn.add(mod);


			mod = new Module("ATH", "12345", "12345678", 12);
			mod.getLib().add("libASEP11.so");
			mod.getAtr().add("3bdf18008131fe7d006b150c0180010101434e53103180f9");
			mod.getAtr().add("3bdf18008131fe7d006b150c0181011101434e53103180e8");
			mod.getAtr().add("3bdf18008131fe7d006b1f0c0180010001434e53103180f2");
			mod.getAtr().add("3bdf18008131fe7d006b150c0180011101434e53103180e9");
			mod.getAtr().add("3BDF18008131FE7D006B150C018101..01434E53103180..".toLowerCase());
			mod.getAtr().add("3b888001000000003381e1005a");
			lstReturn.add(mod);


			if(Platform.is64Bit()) {

				mod = new Module("SIM2", "12345678", "0123456789", 19);
				mod.getLib().add("libcardos11_64.so");

				mod.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());

				lstReturn.add(mod);

			} else {

				mod = new Module("SIM2", "12345678", "0123456789", 19);
				mod.getLib().add("libcardos11.so");

				mod.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				lstReturn.add(mod);

			}



		} else if(Platform.isMac()) {

			Module mod = new Module("OCS","12345","12345678",6);
			mod.getLib().add("libbit4xpki.dylib");
			mod.getLib().add("libbit4opki.dylib");
			// Besides the bare names, an absolute path is listed as one more library candidate for
			// this entry.
			mod.getLib().add("/Library/bit4id/pkcs11/libbit4xpki.dylib");

			mod.getAtr().add("3bff1800008131fe45006b04050100012101434e5310318059");
			mod.getAtr().add("3bff1800008131fe45006b11050700012101434e531031804a");
			mod.getAtr().add("3bff1800008131fe45006b04050100011101434e5310318069");
			mod.getAtr().add("3bff1800008131fe45006b0405....012101434e53103180..");
			mod.getAtr().add("3bff1800008131fe45006b04050100011202485043ff318083");
			mod.getAtr().add("3bff1800008131fe45006b[01][14]050[17]00011202485043103180..");
			mod.getAtr().add("3bff1800008131fe45006b0405....012101434945103180..");
			mod.getAtr().add("3bdb960080b1fe451f830031c064c30801000f90009b");
			lstReturn.add(mod);

			mod = new Module("INCNEW","12345","12345678",16);
			mod.getLib().add("libSafeDiveP11.dylib");
			mod.getAtr().add("3BFF1800FF8131FE55006B02091303010101434E531031808D".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("INCV2", "12345678", "12345678", 4);
			mod.getLib().add("libbit4xpki.dylib");
			mod.getLib().add("libbit4ipki.dylib");
			mod.getLib().add("/Library/bit4id/pkcs11/libbit4xpki.dylib");
			mod.getAtr().add("3BFF1800FF8131FE55006B02090200010101434E531031809F".toLowerCase());
			lstReturn.add(mod);

			mod = new Module("INC", "12345", "12345678", 11);
			mod.getLib().add("libbit4xpki.dylib");
			mod.getLib().add("libbit4ipki.dylib");
			mod.getLib().add("/Library/bit4id/pkcs11/libbit4xpki.dylib");
			mod.getAtr().add("3bff1800ff8131fe55006b02090[23]0[03]01..01434e53..3180..");
			mod.getAtr().add("3bff1800ff8131fe55006b0209....010101434e531031809.");
			mod.getAtr().add("3BFF1800FF8131FE55006B02090300011101434E531131808F".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B02090200011101434E531131808E".toLowerCase());
			mod.getAtr().add("3BFF9600FF8131FE55006B02090403010101434E5310318014".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B0209020001010144534410318092".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B0209030301010144534410318090".toLowerCase());
			mod.getAtr().add("3BFF1800008131FE55006B02090403010101434E5310318065".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B42495434494420312E3000900091".toLowerCase());
			mod.getAtr().add("3bff1800008131fe55006b02090503010101434e5310318064".toLowerCase());
			mod.getAtr().add("3bff1800008131fe55006b02090603010101434e5310318067".toLowerCase());
			lstReturn.add(mod);


			mod = new Module("ATH", "12345", "12345678", 12);
			mod.getLib().add("libASEP11.dylib");
			mod.getAtr().add("3bdf18008131fe7d006b150c0180010101434e53103180f9");
			mod.getAtr().add("3bdf18008131fe7d006b150c0181011101434e53103180e8");
			mod.getAtr().add("3bdf18008131fe7d006b1f0c0180010001434e53103180f2");
			mod.getAtr().add("3bdf18008131fe7d006b150c0180011101434e53103180e9");
			mod.getAtr().add("3BDF18008131FE7D006B150C018101..01434E53103180..".toLowerCase());
			mod.getAtr().add("3b888001000000003381e1005a");
			lstReturn.add(mod);

			if(Platform.is64Bit()) {

				mod = new Module("SIM2", "12345678", "0123456789", 19);
				mod.getLib().add("libcardos11_64.dylib");

				mod.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());

				lstReturn.add(mod);

			} else {

				mod = new Module("SIM2", "12345678", "0123456789", 19);
				mod.getLib().add("libcardos11.dylib");

				mod.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				lstReturn.add(mod);

			}

			mod = new Module("ATOSATe", "12345678", "12345678", 17);
			mod.getLib().add("libSCAPIPKCS11.dylib");
			mod.getAtr().add("3BFF1800008131FE45006B05052000012101434E5310318079".toLowerCase());
			mod.getAtr().add("3BFF1800008131FE45006B11050700011101434E531131807B".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B02091301011101434E531131809E".toLowerCase());
			mod.getAtr().add("3BFF1800FF8131FE55006B02090300011101434E531131808F".toLowerCase());
			mod.getAtr().add("3BF29800FFC11031FE55C80412".toLowerCase());
			lstReturn.add(mod);


		}
		// Runs after the platform branches on every system. new Byte(String) parses decimal text,
		// so the keys are the byte values 5, 9 and 12 (0x05, 0x09, 0x0C). Each name must equal a
		// Module name in the registry for the fallback to find it.
		mapIct_ModuleName.put(new Byte("05"), "OCS");
		mapIct_ModuleName.put(new Byte("09"), "INC");
		mapIct_ModuleName.put(new Byte("12"), "ATH");

	}


	/**
	 * Returns every registry entry with at least one pattern that fully matches the card's ATR.
	 * When none match, it returns at most one entry chosen by historical byte. An empty list means
	 * nothing fits.
	 */
	public static List<Module> getFromAtr(ATR objAtr) {

		String currentModuleATR;
		Pattern p;
		Matcher m;
		List<Module> objReturn = new ArrayList<Module>();

		// The input is lowered once and each pattern is lowered before compiling, so hex written
		// in either case compares equal.
		final String atrToMatch = objAtr.getMessage().toLowerCase();

		for (final Module mod : lstReturn ) {

			// Logs a fixed message each time the INC entry is examined, whether or not it matches.
			if (mod.getName().equals("INC")) {
				logger.info("bundle_key");
			}

			for (final Iterator<String> itrAtr = mod.getAtr().iterator() ; itrAtr.hasNext();) {

				currentModuleATR =  itrAtr.next();
				// matches() requires the whole ATR to fit, not a substring. For example,
				// 3bff1800ff8131fe55006b0209....010101434e531031809. accepts
				// 3bff1800ff8131fe55006b02090200010101434e531031809f because the four dots take
				// 0200 and the last dot takes f. The same pattern rejects that text with one extra
				// byte appended. That ATR also equals INCV2's literal, so both INCV2 and INC are
				// returned for it.
				p = Pattern.compile(currentModuleATR.toLowerCase());
				m = p.matcher(atrToMatch);

				// The matched text is appended to this entry's own pattern list, and the terminal
				// is recorded on the shared Module. The loop breaks at once, so the list is not
				// iterated again after the add, and each entry is returned at most once per call.
				// Repeated calls keep appending to both lists.
				if (m.matches()) {
					mod.getAtr().add(atrToMatch);
					mod.getTerminalNames().add(objAtr.getTerminalName());
					objReturn.add(mod);
					break;
				}
			}
		}




		// Fallback, reached only when no pattern fit. The hex text is parsed as a full ATR so that
		// its historical bytes can be read.
		if (objReturn.isEmpty()) {

			javax.smartcardio.ATR objAtrSCIO = new javax.smartcardio.ATR(PCSC6.hexStringToByteArray(objAtr.getMessage() ));
			byte[] historicalByte = objAtrSCIO.getHistoricalBytes();

			// For example, historical bytes whose index 3 holds 0x05 select OCS. An ATR with three
			// or fewer historical bytes gets -1, which has no map entry, so the result stays
			// empty.
			byte ict = historicalByte.length > 3 ? historicalByte[3] : -1; // senza byte 3 nessun modulo

			String moduleName = mapIct_ModuleName.get(new Byte(ict));

			if (moduleName != null)

				for (Module mod : lstReturn) {

					// Picks the first entry with that name, in list order. The message is stored
					// as given here, not lower-cased as on the regex path.
					if (mod.getName().equals(moduleName)) {
						mod.getAtr().add(objAtr.getMessage());
						mod.getTerminalNames().add(objAtr.getTerminalName());
						objReturn.add(mod);
						break;
					}
				}
		}
		return objReturn;
	}


	/**
	 * Finalizes the native library of every entry that reports itself initialized. Catching
	 * Throwable for each entry means a failing finalize, even one that throws an Error, is logged
	 * and the remaining entries are still finalized.
	 */
	public static void releaseModules() {

		for (Module mod : lstReturn) {
			if (mod.isInit()) { 
				try {
					mod.getPkcs11().libFinalizePublic();
				} catch (Throwable ex)  {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}

}
