/*
 * Finds smart-card tokens over PKCS#11 and runs operations on them: PIN and PUK handling, RSA key
 * generation, storing certificates and data objects, and building PKCS#10 requests. Card discovery
 * reads the readers' ATRs and picks candidate modules from the global ModulesList registry, or
 * from a configured override library. It then initializes each module's native library and turns
 * the slots that hold a token into Card objects, which retrieveCardMap groups per module. Two
 * static fields carry state between calls: the black-listed serial set by SetBlackList, and the
 * last custom override module. Most card operations open their own session on the Card's slot,
 * clear any earlier login, do their work, then log out and close in a finally block. They usually
 * return OK, an ID or data, or a text starting with KO- instead of throwing.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.util.ATR;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import it.ralvanex.ca.pcsc.SCardUtils;
import it.ralvanex.ca.pkcs11.PKCS11Utils;
import it.ralvanex.ca.pkcs11.Platform;
import it.ralvanex.ca.provider.ArubaKey;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * All members are static, so the black-list serial, the custom module and the ModulesList registry
 * they touch are shared by every caller in the JVM.
 */
public class CardUtils {

    /**
     * Key type codes passed as Type to generateKey: GenerateKeyPair maps 0 to 3 to the ID and
     * label prefixes DS (or Firma), AUTH, CNS and FP11. Any other value leaves the ID and labels
     * empty.
     */
    public static final int KEY_DS = 0;
    public static final int KEY_AUTH = 1;
    public static final int KEY_CNS = 2;
    public static final int KEY_P11 = 3;
    public static final int CNSKEY_SIZE = 1024;
    public static final int DSKEY_SIZE = 2048;
    /**
     * Both card-listing paths skip a token whose serial equals this value. While it is null no
     * serial is skipped, because String.equals(null) is false.
     */
    private static String mstrBlackListSerial; // variabile usata per black list. Valorizzata da funzione esterna SetBlackList.
    /**
     * Module built for the P11override library. It is kept across calls so that the next call can
     * finalize and replace it or, in identifyModules, reuse it when the library path has not
     * changed.
     */
    private static Module lastcustom = null;
    private static final Logger logger = PellaVelLogger.get();
    private static final String CUSTOM_OVERRIDE = "CustomOverride";

    /**
     * The value stays in force for every later scan until it is set again; passing null turns the
     * filter off. Returns 0.
     */
    public static int SetBlackList(String strBlackListSerialNumber) {
        int intReturn = 0;
        try {
            // strBlackListSerialNumber: è il seriale che dovrà essere escluso dal ritrovamento delle card (in presenza di più card)
            // se non esiste è solo una stringa, nessun controllo sui caratteri.
            // se non serve va messo null, in modo che tutte le card saranno controllate normalmente
            mstrBlackListSerial = strBlackListSerialNumber;
        } catch (Exception ex) {
            intReturn = -1;
        }
        return intReturn;
    }

    /**
     * Flattens retrieveCardMap's per-module lists into one list. Every IOException the map builder
     * raises (no card detected, no module, no driver, no card loaded) is logged and becomes an
     * empty list.
     */
    public static List<Card> retrieveCardListV2(ConfigParameter conf) {
        List<Card> cardList = new ArrayList<Card>();
        try {
            Map<Module, List<Card>> mapModule_CardList = retrieveCardMap(conf);
            for (List<Card> currCardList : mapModule_CardList.values()) {
                cardList.addAll(currCardList);
            }
        } catch (IOException ex) {
            logger.error("Errore metodo retrieveCardMap(): " + ex.getMessage(), ex);
            cardList.clear();
        }
        return cardList;
    }

    // *******************************************************************
    // This method retrive the card list and identify the specific card
    // *******************************************************************
    public static Card refreshCard(Card card) {
        Card objRet = null;
        try {
            PellaVelLogger.get().debug("Inizio arubarenewutils.refreshCard");
            // recupero la lista delle card
            List<Card> objCardList = retrieveCardListV2(card.getConf());
            // controllo il risultato, se ne è stata trovata almeno una
            if (objCardList.size() > 0) {
                PellaVelLogger.get().info("scandisco l'elenco delle card");
                for (int intCounter = 0; intCounter < objCardList.size(); intCounter++) {
                    PellaVelLogger.get().info("confronto il seriale card con il seriale previsto dalla richiesta di rinnovo");
                    // se trovato quello giusto, lo restituisco
                    if (objCardList.get(intCounter).getSerial().equals(card.getSerial())) {
                        PellaVelLogger.get().info("card individuata");
                        objRet = objCardList.get(intCounter);
                        break;
                    }
                }
                PellaVelLogger.get().debug("Fine arubarenewutils.refreshCard");
            }
        } catch (Throwable ex) {
            PellaVelLogger.get().error("Errore in fase di recupero card valida: " + ex.getMessage());
        }
        return objRet;
    }

    // This method retrive the card connected with the PC
    // return a List of Card
    public static List<Card> retrieveCardList(ConfigParameter conf) {
        List<Card> objReturn = new ArrayList<Card>();
        List<Module> lstModules = null;
        // HashMap che contiene i serial delle card già caricate
        HashMap<String,String> serialMap  = new HashMap<String,String>();
        // A configured override library takes precedence over ATR matching. Any previous custom
        // module is finalized and removed from the global registry before a new one is registered,
        // so at most one custom module is registered at a time.
        if (conf.getP11override() != null && !conf.getP11override().equals("")) {
            if (lastcustom != null) {
                try {
                    lastcustom.getPkcs11().libFinalizePublic();
                } catch (Throwable ex) {
                    logger.info("errore nel tentativo della chiusura custom :" + ex.getMessage());
                }
                ModulesList.lstToken().remove(lastcustom);
            }

            lastcustom = new Module("CustomOverride", "12345", "12345678", 1);
            lastcustom.getLib().add(conf.getP11override());
            // The custom module is added both to the registry and as the only candidate for this
            // scan.
            ModulesList.lstToken().add(lastcustom);
            ArrayList<Module> lst = new ArrayList<Module>();
            lst.add(lastcustom);
            lstModules = lst;
        } else if (conf.getIgnoreatr() != null && conf.getIgnoreatr().equals("S")) {
            lstModules = new ArrayList<Module>(ModulesList.lstToken());
        } else {
            // RECUPERO ATR ------------------------------------------------------------------------------------------------------------------------------------//
            try {
                // The ATRs of the inserted cards decide which modules are tried. If reading them
                // fails, lstModules stays null, and only the applet branch below can still fill
                // it.
                List<ATR> lstAtr = SCardUtils.retriveATR();

                // potrebbero esserci più atr che sono uguali per più di un modulo.
                // questo ciclo serve ad aggiungere alla lstModules tutti i moduli compatibili
                // con gli atr delle carte attaccate al pc
                for (ATR objAtr : lstAtr) {
                    // The first ATR's module list is used as it is. Later ATRs add only the
                    // modules not already present, as judged by Module.equals, so a module shared
                    // by several ATRs is tried once.
                    if (lstModules == null) lstModules = ModulesList.getFromAtr(objAtr);
                    else {
                        List<Module> mods = ModulesList.getFromAtr(objAtr);
                        for (Module mod : mods) if (!lstModules.contains(mod)) lstModules.add(mod);
                    }
                }


            } catch (Throwable ex) {
                logger.error("Errore nella lista atr moduli " + ex.getMessage(), ex);
            }
            if(lstModules != null) {
                logger.info("Trovati n.{} moduli compatibili.", lstModules.size());
            }
            else {
                logger.info("Nessun Modulo trovato");
            }
        }

        // se attivato su runtimeconfig, in aggiunta carico il modulo Aruba Key
        if (conf.getRuntimetype() == ConfigParameter.CONFIG_RUNTIMETYPE_APPLET) {
            String strLibraryName = "bit4xpki";
            if(Platform.isLinux()) {
            	strLibraryName = "libbit4xpki.so";
            }
            else if(Platform.isMac()) {
            	strLibraryName = "libbit4xpki.dylib";
            }
            Module ArubakeyModule = new Module("ArubaKeyModule", "12345", "12345678", 1);
            ArubakeyModule.getLib().add(strLibraryName);

            // se presente nella lista lo rimuovo
            logger.info("Verifico presenza modulo ArubaKey precaricato");
            // An already registered ArubaKeyModule is removed, and that instance replaces the
            // fresh one built above. Its init state and handle are therefore kept, and the
            // registry ends with a single entry once it is re-added below.
            int i = 0;
            for (Module currMod : ModulesList.lstToken()) {
                if (currMod.getName().equals("ArubaKeyModule")) {
                    logger.info("Trovato - rimuovo");
                    ArubakeyModule = currMod;
                    ModulesList.lstToken().remove(i);
                    break;
                }
                i++;
            }

            // aggiungo il modulo in coda alla lista
            logger.info("Forzo caricamento modulo AK");

            // With no other candidates, the applet module becomes the only one tried; otherwise it
            // is appended if not already present.
            if (lstModules == null) {
                logger.info("Forzo caricamento modulo AK su lista moduli vuota");
                ModulesList.lstToken().add(ArubakeyModule);
                ArrayList<Module> lst = new ArrayList<Module>();
                lst.add(ArubakeyModule);
                lstModules = lst;
            } else {
                logger.info("Forzo caricamento modulo AK su lista moduli preesistente");
                ModulesList.lstToken().add(ArubakeyModule);
                if (!lstModules.contains(ArubakeyModule)) lstModules.add(ArubakeyModule);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Elenco moduli caricati");
            for (Module currMod : ModulesList.lstToken()) {
                logger.debug("Modulo: " + currMod.getName());
            }
        }

        // se la lista dei moduli non è vuota
        if ((lstModules != null) && (lstModules.size() > 0)) {
            for (Module objModule : lstModules) {
                if (objModule != null) {  //safe check
                    logger.info("Tentativo istanziamento modulo " + objModule.getName());

                    // serve per verificare se il modulo pkcs11 è stato inizializzato correttamente
                    NativePKCS11 objPkcs11 = null;
                    try {
                        // First use of the module: load the library, initialize it and store the
                        // handle on the module. Module.isInit separates this case from the reload
                        // path below.
                        if (!objModule.isInit()){ // se il modulo deve essere inizializzato
                            objPkcs11 = PKCS11Utils.getPKCS11(objModule);
                            objPkcs11.libInitializePublic();
                            objModule.setPkcs11(objPkcs11);
                            objModule.setInit(true); //registro il modulo come inizializzato e gli assegno il nuovo token
                        }
                        else {
                            logger.info("Modulo " + objModule.getName() + " inizializzato");
                            // reinizializzo sempre il modulo tranne per athena
                            if (!objModule.getName().equals("ATH")){
                                objModule.getPkcs11().libFinalizePublic();
                                objPkcs11 = PKCS11Utils.getPKCS11(objModule);
                                objPkcs11.libInitializePublic();
                                objModule.setPkcs11(objPkcs11);
                            }
                        }
                    }
                    catch(UnsatisfiedLinkError ex){
    					// libreria del driver non caricabile: il modulo viene saltato
                        objPkcs11 = null;
                        logger.info(ex.getMessage());
    				}
                    catch (Throwable ex) {
                        objPkcs11 = null;
                        logger.info(ex.getMessage());
                    }

                    // verifica se l'istanziamento del modulo è andato a buon fine
                    if (objPkcs11 != null) {
                        logger.info("Modulo istanziato correttamente :" + objModule.getName());

                        // recupero dell'elenco degli slot
                        PKCS11Slot[] arrSlot = null;
                        try {
                            // Passing true asks only for slots that currently hold a token. A
                            // failure leaves arrSlot null, which is reported the same way as an
                            // empty list.
                            arrSlot = objPkcs11.getSlotList(true);
                        } catch (PKCS11Exception e) {
                            logger.error("Errore in fase di recupero info Slot: " + e.getMessage());
                        }
                        // setting del valore di ritorno
                        if ((arrSlot == null) || (arrSlot.length == 0)) {
                            logger.error("Nessuna card individuata");
                        } else {
                            // c'è almeno 1 card?
                            logger.info("Numero carte trovate: " + arrSlot.length);
                            for (int i = 0; i < arrSlot.length; i++) {
                                try {
                                    // verifica marca / modello
                                	PKCS11Slot slot = arrSlot[i];
                                    PKCS11TokenInfo objinfo = slot.getTokenInfo();
                                    String manID = objinfo.manufacturer();

                                    String strSerial = objinfo.serialNumber();
                                    logger.info("Serial: " + strSerial);
                                    // scarto la card se non riconosciuta, se il serial è nella black list
                                    // o se il serial è già stato caricato (doppione)
                                    if (manID.trim().equals("N/A") || (strSerial.equals(mstrBlackListSerial)) || serialMap.containsValue(strSerial)) {
                                        // escludo quella card e vado alla successiva
                                        logger.info("Carta non riconusciuta");
                                    } else {
                                        // registro il serial e creo una nuova card
                                        serialMap.put(objModule.getName(), strSerial);
                                        Card card = new Card();
                                        card.setModule(objModule);
                                        card.setSerial(strSerial);
                                        card.setSlot(arrSlot[i]);
                                        card.setConf(conf);
                                        objReturn.add(card);
                                        logger.info("Carta: " + strSerial);
                                        // in ambiente MAC può essere individuata 1 sola carta
                                        if (Platform.isMac()) {
                                        	logger.info("Uscita Mac");
                                        	break;
                                        }
                                    } // else
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } // for
                        } // else
                    } // if
                } // if
            } // for
        }
        return objReturn;
    }

    // verifica che il pin sia valido per la card
    public static boolean verifyPin(Card objCard, String Pin) throws PKCS11Exception {
        boolean blnReturn = false;

        if (objCard != null) {
            NativePKCS11 objPkcs11 = null;

            // recupero il token
            objPkcs11 = objCard.getModule().getPkcs11();

            // apertura sessione e controllo risultato
            PKCS11Session Session = objCard.getSlot().openSession(6, null, null);
            if (Session != null) {
                try {
                    // prima di tutte le operazioni che necessitano di una sessione
                    // devo assicurarmi che la sessione con la card sia chiusa
                    try {
                        // Logging in while a login is already active on the token fails, so any
                        // earlier login is cleared first. The exception is ignored because there
                        // may be nothing to log out.
                        Session.logout();
                    } catch (PKCS11Exception ex) {
                    }

                    // verifica login reale
                    Session.login(false, Pin);

                    blnReturn = true;
                } catch (PKCS11Exception ex) {
                    // Rethrown unchanged, after the finally block below has logged out and closed
                    // the session.
                    throw ex;
                } finally {
                    if (Session != null) {
                        // al termine chiudo la sessione con la card
                        try {
                            Session.logout();
                        } catch (PKCS11Exception ex) {
                        }
                        Session.close();
                    }
                }
            } // fine apertura sessione and controllo risultato
        }
        return blnReturn;
    } // verifyPin

    /**
     * Loads the AKS key store and picks the first certificate whose issuer and subject DNs contain
     * the given substrings, ignoring case. It then asks the store for that alias's key, using pin
     * as the password. Both substrings must be non-null. It either returns true or throws:
     * CapiException 30008 when no certificate matches, and KeyStoreException when loading or key
     * retrieval fails.
     */
    public static boolean verifyPinForCertificate(String issuerDNsubstr, String subjectDNsubstr, String pin, ConfigParameter conf) throws KeyStoreException, CapiException {
    	boolean blnReturn = false;
    	// creo l'oggetto keyStore
    	KeyStore keyStore = KeyStore.getInstance("AKS");

    	try {
    		// carico il keyStore
    		keyStore.load(conf);
    	} catch(Exception ex) {
    		logger.error("Error loading keyStore: " + ex.getMessage(), ex);
    		throw new KeyStoreException("Error loading keyStore: " + ex.getMessage(), ex);
    	}

    	// recupero l'elenco degli alias contenuti nel keyStore
    	Enumeration<String> aliases = keyStore.aliases();

    	List<String> listaAlias = new ArrayList<String>();
    	List<Certificate> listaCert = new ArrayList<Certificate>();

    	String aliasToCheck = null;
    	while (aliases.hasMoreElements()) {
    		String currAlias = aliases.nextElement();
    		listaAlias.add(currAlias);

    		// recupero il certificato
    		Certificate cert = keyStore.getCertificate(currAlias);
    		listaCert.add(cert);
    		if (cert instanceof X509Certificate) {
    			X509Certificate x509Cert = (X509Certificate) cert;

    			logger.debug("----------");
    			logger.debug("IssuerDN=" + x509Cert.getIssuerDN().getName());
    			logger.debug("SubjectDN=" + x509Cert.getSubjectDN().getName());

    			// Only the first matching alias is kept. The remaining aliases are still read, so
    			// the debug counts cover the whole store.
    			if (aliasToCheck == null) {
	    			boolean matchIssuer = x509Cert.getIssuerDN().getName().toUpperCase().contains(issuerDNsubstr.toUpperCase());
	    			boolean matchSubject = x509Cert.getSubjectDN().getName().toUpperCase().contains(subjectDNsubstr.toUpperCase());
	    			if (matchIssuer && matchSubject) {
	    				aliasToCheck = currAlias;
	    				logger.debug(">>>>> THIS IS THE ALIAS TO CHECK <<<<<");
	    			}
    			}
    		}
		}
    	logger.debug("----------");
    	logger.debug("Numero alias: " + listaAlias.size());
    	logger.debug("Numero cert : " + listaCert.size());

    	if (aliasToCheck == null) {
    		logger.error("Non esiste alcun certificato che contiene i parametri indicati");
    		throw new CapiException("Non esiste alcun certificato che contiene i parametri indicati",30008);
    	}

    	ArubaKey arubaKey = null;
    	try {
    		// recupero la chiave privata associata al certificato
    		arubaKey = (ArubaKey) keyStore.getKey(aliasToCheck, pin.toCharArray());
    	}
    	catch(Exception ex){
    		logger.error("Error getting key from keyStore: " + ex.getMessage(), ex);
    		throw new KeyStoreException("Error getting key from keyStore: " + ex.getMessage(), ex);
    	}

    	// recupero il token dalla chiave
    	arubaKey.getToken();

		blnReturn = true;
		return blnReturn;
	} // verifyPinForCertificate

    /**
     * Messages of the IOExceptions thrown by retrieveCardMap, one for each stage that can fail, so
     * callers can compare getMessage against them.
     */
    public static final String NO_CARD_DETECTED = "No card detected";
    public static final String NO_MODULE_LOADED = "No module loaded";
    public static final String NO_DRIVER_INIT = "No driver initialized for identified modules";
    public static final String NO_CARD_LOADED = "No card loaded";
    public static final String NO_VALID_URL = "Not valid URL:";

    // Funzione ResetPinPuk
    // Effettua il reset del PIN e del PUK ai valori predefiniti del modulo
    // Input: objCard = Oggetto che contiene l'oggetto Slot, oggetto NativePKCS11 e il serial
    //        strOldPuk= PUK in formato stringa in chiaro
    // Ritorna 1 se ok, -3 se fallisce l'init del PIN, -2 se fallisce il cambio PUK, -1 se la card è nulla
    public static int  ResetPinPuk(Card objCard, String strOldPuk) throws PKCS11Exception{
    	int intReturn = -1;
        if (objCard != null) {
        	//inizio: imposto il pin predefinito
            boolean PinReset = initPin(objCard, strOldPuk, objCard.getModule().getDefaultPIN());
            if (PinReset) {
                //Controllo Puk
                boolean PukReset = changePuk(objCard, strOldPuk,  objCard.getModule().getDefaultPUK());
                if (PukReset){
                    intReturn = 1;
                } else{intReturn = -2;}
            } else { intReturn = -3;}
        }
        return intReturn;
    }

    // DecryptCodiceUtente
    public static String DecryptCodiceUtente(String CodiceBusta, String CodiceUtente){
    	String strReturn = "";
    	try {
    		strReturn = Decode( CodiceBusta.getBytes("UTF-8"), org.bouncycastle.util.encoders.Base64.decode(CodiceUtente.getBytes("UTF-8"))).substring(0,8);
    	} catch (UnsupportedEncodingException ex) {strReturn = "KO-Errore in fase di decifratura: " + ex.getMessage();
    	}
    	return strReturn;
    }

    // DecryptPIN
    public static String DecryptPIN(String CodiceBusta, String PIN){
    	String strReturn = "";
    	try {
    		//decodifica PIN e restituisce 5 cifre dal risultato della decodifica
    		strReturn = Decode( CodiceBusta.getBytes("UTF-8"), org.bouncycastle.util.encoders.Base64.decode(PIN.getBytes("UTF-8"))).substring(0,5);
    	} catch (UnsupportedEncodingException ex) {strReturn = "KO-Errore in fase di decifratura: " + ex.getMessage();
    	}
    	return strReturn;
    }

    // DecryptPUK
    public static String DecryptPUK(String CodiceBusta, String PUK){
    	String strReturn = "";
    	try
    	{
    		strReturn = Decode(CodiceBusta.getBytes("UTF-8"), org.bouncycastle.util.encoders.Base64.decode(PUK.getBytes("UTF-8"))).substring(0,8);
    	} catch (UnsupportedEncodingException ex) {strReturn = "KO-Errore in fase di decifratura: " + ex.getMessage();
    	}
    	return strReturn;
    }

    // Decode
    // Decifra con AES-CBC il blocco cifrato usando come chiave lo SHA-256 del codice busta
    // @Param Codice -> codice abbinato alla busta
    // @Param ToDecode -> 8 byte di IV, 8 byte ignorati e 16 byte di blocco cifrato
    // @Return String contenente il codice segreto decifrato
    private static String Decode(byte[] Codice, byte[] ToDecode) {
    	String strReturn="";
    	String strRet="";
    	byte[] bobjReturn=new byte[16]; 
    	byte[] iv = new byte[16];
    	byte[] ToDecodeBlock = new byte[16];    	    	

        // Splits ToDecode. Bytes 0-7 become the first half of the 16-byte IV and IV bytes 8-15
        // stay zero; input bytes 8-15 are skipped; bytes 16-31 form the single cipher block. Bytes
        // past 31 are ignored. ToDecode must hold at least 32 bytes: a shorter array throws
        // ArrayIndexOutOfBoundsException here, outside the try.
        for (int i=0;i<32;i++)
            {
            if (i<16){
                if (i>7)
                	iv[i]=0;
                else
                	iv[i]=ToDecode[i];
            	}
            else
            	ToDecodeBlock[i-16]=ToDecode[i];
            }

            AESEngine engine = new AESEngine();
            CBCBlockCipher objCipher = new CBCBlockCipher(engine);
            PaddedBufferedBlockCipher cip = new PaddedBufferedBlockCipher(objCipher);
            try{
	            // Codice is turned into a String with the platform charset, then hashed as
	            // ISO-8859-1 bytes by SHA256, which gives the 32-byte AES key.
	            cip.init(false,new ParametersWithIV(new KeyParameter(SHA256(new String(Codice))), iv));
	            // A padded cipher that is decrypting holds back the last block, so processBytes on
	            // exactly one block returns 0. doFinal then decrypts that block and strips the
	            // PKCS7 padding, writing from offset 0.
	            int len = cip.processBytes(ToDecodeBlock, 0, 16, bobjReturn, 0);
	            if (len == 0) {
	            	len = cip.doFinal(bobjReturn, len);
	            }
	            // bobjReturn is always 16 bytes, so the positions freed by unpadding stay zero and
	            // appear as NUL characters. Callers keep only a fixed-length prefix.
	            strRet=new String(bobjReturn);
            } catch(Exception e){
            	// A failed PKCS7 check, which Bouncy Castle reports as pad block corrupted, leads
            	// to one retry with zero-byte padding, which strips trailing zero bytes instead.
            	// Any other error becomes a KO- message.
            	if (e.getMessage().equals("pad block corrupted")){
            		// riprovo con padding a zeri
            		objCipher = new CBCBlockCipher(engine);
            		try{
        	            cip = new PaddedBufferedBlockCipher(objCipher,new ZeroBytePadding());
    		            cip.init(false,new ParametersWithIV(new KeyParameter(SHA256(new String(Codice))), iv));
    		            int len = cip.processBytes(ToDecodeBlock, 0, 16, bobjReturn, 0);
    		            if (len == 0) {
    		            	len = cip.doFinal(bobjReturn, len);
    		            }
    		            strRet=new String(bobjReturn);
    		        } catch(Exception ex2) {strRet="KO-Errore in fase di decifratura: " +ex2.getMessage();}
            	} else
            		strRet="KO-Errore in fase di decifratura: "+e.getMessage();
        	} finally{
                strReturn=strRet;
        	}
    	return strReturn;
    }

	// Carica il certificato sulla card
	// @Param -> Card
	// @Param -> PIN in chiaro
	// @Param -> KeyID di riferimento
	// @Param -> stringa base64 contenente l'oggetto X509
	// @Return -> "OK" in caso di avvenuto inserimento dell'oggetto, altrimenti KO-errore
    public static String installX509(Card objCard, String PIN, String KeyID, String X509){
    	return _installX509(objCard, PIN, KeyID, X509);
    }    

    /**
     * The empty PIN makes _installX509 log in with the module's default PIN.
     */
    public static String installX509(Card objCard, String KeyID, String X509){
    	return _installX509(objCard, "", KeyID, X509);
    }
    
    /**
     * Logs in with PIN, or with the module default when PIN is empty. It then adds the certificate
     * as a token object only if no certificate with CKA_ID KeyID is found. Errors from opening the
     * session, logging in, searching, parsing and creating are each mapped to a different KO-
     * text.
     */
    private static String _installX509(Card objCard, String PIN, String KeyID, String X509){
    	String strRet = "";
    	if (objCard != null) {
	    	try {
		        refreshCard(objCard);

		        // apri una nuova sessione
		        PKCS11Session Session = objCard.getSlot().openSession(6, null, null);

		        if (Session != null) {
		            try {
		            	// prima di tutte le operazioni che necessitano di una sessione
		            	// devo assicurarmi che la sessione con la card sia chiusa
		            	try {Session.logout();} catch (PKCS11Exception ex){}
                		//verifica login reale
	            		if(PIN != null && !PIN.equals(""))
	            			Session.login(false, PIN);
	            		else
	            			Session.login(false, objCard.getModule().getDefaultPIN());
	            		int[] intTemplate = {0, 258}; // CKA_CLASS, CKA_ID
	            		Object[] objTemplate = {PKCS11Object.CERTIFICATE, KeyID};
	            		// Installation continues only on a result of 0. A match (1) and a lookup
	            		// error (-1) both end in the message saying that a certificate with that
	            		// ID already exists.
	            		if (ObjectExists(Session, intTemplate, objTemplate) == 0) {
			        		CertificateFactory objCertFact;
			        		objCertFact = CertificateFactory.getInstance("X.509");
			        		// X509 is the Base64 form of the certificate. Decoding or parsing
			        		// errors land in the generic catch below as KO-Errore in fase di
			        		// installazione del certificato.
			        		InputStream objIn = new ByteArrayInputStream(Base64.decode(X509));
			        		X509Certificate objX509 =(X509Certificate) objCertFact.generateCertificate( objIn);
			        		// serve per la costruzione dell'oggetto intero relativo al seriale
			        		ASN1Integer ser = new ASN1Integer(objX509.getSerialNumber());
			        		if (objX509 != null) {
			        			// CLASS, CERTIFICATE_TYPE, PRIVATE, TOKEN, SERIAL_NUMBER, ID, LABEL, VALUE, ISSUER, SUBJECT
				        		int[] intCertTemplate = {0, 128, 2, 1, 130, 258, 3, 17, 129, 257};
				        		// CKA_ID and CKA_LABEL both get KeyID's UTF-8 bytes, so the
				        		// certificate pairs with the keys that carry the same ID bytes.
				        		// PRIVATE false lets it be read without login. Issuer and subject
				        		// are the DER-encoded names taken from the certificate.
				        		Object[] objCertTemplate = {PKCS11Object.CERTIFICATE, PKCS11Object.X_509, PKCS11Object.FALSE, PKCS11Object.TRUE, ser.getEncoded("DER"), KeyID.getBytes("UTF-8"), KeyID.getBytes("UTF-8"), objX509.getEncoded(), PrincipalUtil.getIssuerX509Principal( objX509 ).getEncoded(),PrincipalUtil.getSubjectX509Principal( objX509).getEncoded()};
				        		try{
				        			Session.createObject(intCertTemplate, objCertTemplate);
            			   			strRet = "OK";
				        		}
				        		catch (PKCS11Exception ex)
				                {
				                    strRet = "KO-"+ex.getMessage();
				                }
		            		} else {
		            			//errore in fase di generazione del certificato
		            			strRet = "KO-Errore in fase di generazione dell'oggetto X509";
		            		}
			        	} else {
		            		//la card contiene già un certificato con quell'ID
		            		strRet = "KO-La card contiene gi\u00e0 un certificato con la chiave indicata";
		            	}
	            	} catch (PKCS11Exception ex)
		            {
	            		strRet = "KO-Errore in fase di login alla card";
		            } catch (Exception ex){
	            		strRet = "KO-Errore in fase di installazione del certificato";
		            }finally{
		                if (Session != null) {
		                    // al termine chiudo la sessione con la card
		                    try {Session.logout();} catch (PKCS11Exception ex){}
		                    Session.close();
		                }
		            }
		        }
	    	} catch (PKCS11Exception ex)
	    	{
	    		strRet = "KO-Errore in fase di accesso alla card";
	        }
	    } else {strRet="KO-Nessuna card individuata";}
    	return strRet;
    }


    // Funzione ChangePinPuk
    // Effettua il cambio del PIN e del PUK
    // Input: objCard = Oggetto che contiene l'oggetto Slot, oggetto NativePKCS11 e il serial
    //        OldPIN = PIN Vecchio in formato stringa in chiaro
    //        NewPIN = PIN Nuovo in formato stringa in chiaro
    //        OldPUK = PUK Vecchio in formato stringa in chiaro
    //        NewPUK = PUK Nuovo in formato stringa in chiaro
    // Ritorna "OK" oppure "KO-" con l'indicazione dell'operazione fallita
    public static String  ChangePinPuk(Card objCard, String OldPIN, String NewPIN, String OldPUK, String NewPUK) throws PKCS11Exception {
    	// The PIN is changed first, and the PUK is tried only after that succeeds, so KO-Fallito
    	// changePuk means the new PIN is already in force. PKCS11 failures propagate as
    	// exceptions; other failures give the KO- texts.
    	String strReturn = "KO-";
        boolean PinChanged= changePin(objCard, OldPIN, NewPIN);
        if (PinChanged) {
                //Controllo Puk
                boolean PukChanged = changePuk(objCard, OldPUK, NewPUK);
                if (PukChanged){
                	strReturn = "OK";
                } else{strReturn = "KO-Fallito changePuk";}
        } else{
        	strReturn = "KO-Fallito changePin";}

    	return strReturn;
    }

    // cambia il pin, ritorna true in caso di successo
    public static boolean  changePin(Card objCard,String oldPin, String newPin) throws PKCS11Exception
    {
        // Logs in as user with oldPin, then calls setPIN to replace it. Returns false only for a
        // null card or for a non-PKCS11 exception, which is logged. PKCS11 errors such as a wrong
        // old PIN are rethrown after the session is closed.
        boolean blnReturn = false;

        if (objCard != null)
        {
        	refreshCard(objCard);

            // apertura sessione
            PKCS11Session Session = objCard.getSlot().openSession(6, null, null);
        	try
        	{
        		// prima di tutte le operazioni che necessitano di una sessione
        		// devo assicurarmi che la sessione con la card sia chiusa
        		try {Session.logout();} catch (PKCS11Exception ex){}

        		Session.login(false, oldPin);
                Session.setPIN(oldPin, newPin);
                blnReturn = true;
        	} catch (PKCS11Exception ex)	{throw ex;
        	} catch (Exception ex){ 	logger.error(null, ex); // Gestione errore

            } finally{
                //se esiste la sessione
                if (Session != null) {
                    // al termine chiudo la sessione con la card
                    try {Session.logout();} catch (PKCS11Exception ex){}
                    Session.close();
                }
            }
        }
        return blnReturn;
    } // changePin

    // cambia il PUK, ritorna true in caso di successo
    public static boolean  changePuk(Card objCard,String oldPuk, String newPuk) throws PKCS11Exception
    {
        // Logs in with login(true, oldPuk), the variant this code pairs with the PUK, so the
        // following setPIN replaces the PUK rather than the user PIN. Error handling is the same
        // as in changePin.
        boolean blnReturn = false;

        if (objCard != null)
        {
        	refreshCard(objCard);

            // apertura sessione
            PKCS11Session Session = objCard.getSlot().openSession(6, null, null);
        	try
        	{
        		// prima di tutte le operazioni che necessitano di una sessione
        		// devo assicurarmi che la sessione con la card sia chiusa
        		try{
        			Session.logout();
        	    } catch (PKCS11Exception ex) {}
                Session.login(true, oldPuk);
                Session.setPIN(oldPuk, newPuk);
                blnReturn = true;
        	} catch (PKCS11Exception ex)
            {
        		throw ex;
            } catch (Exception ex){
            	logger.error(null, ex); // Gestione errore
            } finally{
                // se esiste la sessione
                if (Session != null) {
                    // al termine chiudo la sessione con la card
                    try{
                        Session.logout();
                    } catch (PKCS11Exception ex) {}
                    Session.close();
                }
            }
        }
        return blnReturn;
    } // changePuk


    //inizializza il PIN (viene effettuato in caso di reset)
    public static boolean initPin(Card objCard, String Puk, String newPin) throws PKCS11Exception
    {
    	// Logs in with the PUK and calls initPIN, which sets a new user PIN without needing the
    	// old one; this is the reset path used by ResetPinPuk. PKCS11 errors are rethrown, and
    	// other exceptions are logged and give false.
    	boolean blnReturn = false;

        if (objCard != null)
        {
        	refreshCard(objCard);
            //apertura sessione
            PKCS11Session Session = objCard.getSlot().openSession(6, null, null);
        	try
        	{
        		//prima di tutte le operazioni che necessitano di una sessione
        		//devo assicurarmi che la sessione con la card sia chiusa
        		try {Session.logout();} catch (PKCS11Exception ex) {}
        		Session.login(true, Puk);
        		//inizializzazione del nuovo pin
        		Session.initPIN(newPin);
        		blnReturn = true;
        	} catch (PKCS11Exception ex){
        		throw ex;
        	} catch (Exception ex){
        		logger.error(null, ex);					// Gestione errore
            } finally{
                //se esiste la sessione
                if (Session != null) {
                    // al termine chiudo la sessione con la card
                    try{
                        Session.logout();
                    } catch (PKCS11Exception ex) {}
                    Session.close();
                }
            }
        }
        return blnReturn;
    } //initPin


    // generateKey
    // Input:   PIN, Tipo, dimensione, objCard
    //          indice di partenza per l'id chiave
    // Output:  ritorna l'ID della chiave se generata correttamente
    //          altrimenti ritorna KO con descrizione errore
	public static String generateKey(Card objCard, String PIN, int Type, int Size, int baseId) {
		// baseId is the first numeric suffix tried for the key ID; a negative value starts at 0.
		return _generateKey(objCard, PIN, Type, Size, baseId);
	}
    
    public static String generateKey(Card objCard, String PIN, int Type, int Size) {
    	// Starts the suffix search at 0.
    	return _generateKey(objCard, PIN, Type, Size, -1);
    }

    public static String generateKey(Card objCard, int Type, int Size) {
        // Logs in with the module's default PIN and starts the suffix search at 0.
        return _generateKey(objCard, "", Type, Size, -1);
    }

    /**
     * Opens a session, logs in with PIN or the module default, and returns GenerateKeyPair's
     * result: the CKA_ID of the new private key or a KO- message. Every exception becomes a KO-
     * text that starts with this class name.
     */
    private static String _generateKey(Card objCard, String PIN, int Type, int Size, int baseId) {
    	String strRet = "";
    	if (objCard != null) {
    		try{
		        refreshCard(objCard);
		        // apri una nuova sessione
		        PKCS11Session Session = objCard.getSlot().openSession(6,null,null);
		        if (Session != null) {
		            try {
		                if (PIN != null && !PIN.equals("")){ //reauthentication
		                	LoginUser(Session,PIN);
		                } 
		                else{
		                    LoginUser(Session, objCard.getModule().getDefaultPIN());
		                }
		                strRet=GenerateKeyPair(Session,Type,Size,objCard.getModule().getSelected_lib(), baseId);
		            }            
		            catch(Exception ex)
		            {strRet="KO-"+CardUtils.class.getName()+"-"+ex.getMessage();}
		        }
	            // The inner catch handles ordinary exceptions, so this cleanup runs after both
	            // success and failure of the generation.
	            if (Session != null) {
	                // al termine chiudo la sessione con la card
	    			try {Session.logout();} catch (PKCS11Exception ex) {}

	    			Session.close();
            	}
			}
			catch(PKCS11Exception e){strRet="KO-"+CardUtils.class.getName()+"-"+e.getMessage();}
			catch(Exception ex){strRet="KO-"+CardUtils.class.getName()+"-"+ex.getMessage();}
    	}
        else{strRet="KO-"+CardUtils.class.getName()+"-Errore nessuna card individuata";}
    	return strRet;
    }  
	
    // Restituisce il KeyId delle chiavi generate oppure un messaggio contenente "KO-" se si verifica qualche errore
    private static String GenerateKeyPair(PKCS11Session session, int KeyType, int Size, String LibName) {
    	// Overload that lets GenerateKeyPair start the suffix search at 0.
    	return GenerateKeyPair(session, KeyType, Size, LibName, -1);
    }
    
    /**
     * Chooses a free ID of the form prefix plus digit, generates an RSA pair under it, checks the
     * modulus length and retries up to five times. It reports the private-key ID that appeared on
     * the token, or a KO- message. The caller owns the session and must already be logged in.
     */
    private static String GenerateKeyPair(PKCS11Session session, int KeyType, int Size, String LibName, int forcedBaseId) {
		long[] keyref = null;
		// A negative forcedBaseId, including -1 from the overloads, starts the search at 0.
		int BaseID = Math.max(0, forcedBaseId);
    	String ID="",  LabelPub="", LabelPriv="", strReturn="", strRet = "KO-Errore generico in fase di generazione chiave";
    	// Set to 1 when the suffix search gets past 9, which blocks generation.
    	int error = 0;

        try{
            if (session != null) {

                // salva l'elenco delle chiavi presenti prima della generazione in modo da individuare la vera chiave generata
                ObjectsInfo infoKeyIDsBefore = retrieveKeysIDList(session, true); // solo chiavi private

    			// The prefix depends on the type: DS, or Firma when the selected library name
    			// contains asepkcs; AUTH; CNS; FP11. The ID and both labels are the prefix
    			// followed by BaseID, for example DS0.
    			switch (KeyType) {
					case KEY_DS:
                        if(LibName.contains("asepkcs")){ID="Firma"+ String.valueOf(BaseID); LabelPub="Firma"+ String.valueOf(BaseID); LabelPriv="Firma"+ String.valueOf(BaseID);}
                        else{ID="DS"+ String.valueOf(BaseID); LabelPub="DS"+ String.valueOf(BaseID); LabelPriv="DS"+ String.valueOf(BaseID);}
    					break;
					case KEY_AUTH:
						ID="AUTH"+ String.valueOf(BaseID); LabelPub="AUTH"+ String.valueOf(BaseID); LabelPriv="AUTH"+ String.valueOf(BaseID);
						break;
					case KEY_CNS:
						ID="CNS"+ String.valueOf(BaseID); LabelPub="CNS"+ String.valueOf(BaseID); LabelPriv="CNS"+ String.valueOf(BaseID);
						break;
					case KEY_P11:
						ID="FP11"+ String.valueOf(BaseID); LabelPub="FP11"+ String.valueOf(BaseID); LabelPriv="FP11"+ String.valueOf(BaseID);
						break;
					default:
						break;
				}

				int[] intTemplate = {0, 258}; // CKA_CLASS, CKA_ID
                Object[] objTemplate = {PKCS11Object.PRIVATE_KEY, ID};
                // Moves to the next suffix while a private key with this CKA_ID exists. Example:
                // with DS0 and DS1 on the card and baseId -1, the loop tests DS0 and DS1 and stops
                // at DS2. Reaching suffix 10 inside the loop sets error. A free starting suffix of
                // 10 or more skips the loop and is used.
                while(ObjectExists(session, intTemplate, objTemplate) == 1){
        			BaseID = BaseID +1;
        			switch (KeyType) {
    					case KEY_DS:
            				if(LibName.contains("asepkcs")){ID="Firma"+ String.valueOf(BaseID); LabelPub="Firma"+ String.valueOf(BaseID); LabelPriv="Firma"+ String.valueOf(BaseID);}
            				else{ID="DS"+ String.valueOf(BaseID); LabelPub="DS"+ String.valueOf(BaseID); LabelPriv="DS"+ String.valueOf(BaseID);}
    						break;
    					case KEY_AUTH:
    						ID="AUTH"+ String.valueOf(BaseID); LabelPub="AUTH"+ String.valueOf(BaseID); LabelPriv="AUTH"+ String.valueOf(BaseID);
    						break;
    					case KEY_CNS:
    						ID="CNS"+ String.valueOf(BaseID); LabelPub="CNS"+ String.valueOf(BaseID); LabelPriv="CNS"+ String.valueOf(BaseID);
    						break;
    					case KEY_P11:
    						ID="FP11"+ String.valueOf(BaseID); LabelPub="FP11"+ String.valueOf(BaseID); LabelPriv="FP11"+ String.valueOf(BaseID);
    						break;
    					default:
    						break;
        			}
        			// Only the ID in the search template changes; the class stays PRIVATE_KEY.
        			objTemplate[1]=ID;

                	if (BaseID > 9) {error=1; break;} // elenco id esaurito: esco dal while
                }

				if (error == 0) {
					Integer pub = PKCS11Object.PUBLIC_KEY;
		    		Integer priv = PKCS11Object.PRIVATE_KEY;
		    		Boolean decryptVal = false; Boolean wrapVal = false;
		    		// Signature keys (KEY_DS) are created without encrypt, wrap, decrypt and
		    		// unwrap; every other type gets them. Sign, verify and their recover variants
		    		// are set for all types.
		    		if (KeyType != KEY_DS) {decryptVal = true; wrapVal = true;}

		    		// CLASS, ID, PRIVATE, TOKEN, LABEL, ENCRYPT, VERIFY, WRAP, MODULUS_BITS, PUBLIC_EXPONENT, VERIFY_RECOVER
		    		int[] intPubKeyTemplate = {0, 258, 2, 1, 3, 260, 266, 262, 289, 290, 267};
		            // Public template: a token object that is not private, with the modulus size
		            // taken from Size and the public exponent F4, which is 65537. The ID is stored
		            // as bytes of the prefix string, so it can be read back as text.
		            Object[] objPubKeyTemplate = {pub, ID.getBytes(), PKCS11Object.FALSE, PKCS11Object.TRUE, LabelPub, decryptVal,
		                PKCS11Object.TRUE, wrapVal, Size, RSAKeyGenParameterSpec.F4, PKCS11Object.TRUE};
		
		            // CLASS, ID, PRIVATE, TOKEN, LABEL, SENSITIVE, DECRYPT, SIGN, UNWRAP, SIGN_RECOVER
		            int[] intPriKeyTemplate = {0, 258, 2, 1, 3, 259, 261, 264, 263, 265};
		            // The private key is private and sensitive: using it needs a login, and its
		            // secret parts cannot be read out.
		            Object[] objPriKeyTemplate = {priv, ID.getBytes(), PKCS11Object.TRUE, PKCS11Object.TRUE, LabelPriv, PKCS11Object.TRUE, 
		                decryptVal, PKCS11Object.TRUE, wrapVal, PKCS11Object.TRUE};
		            try{
		            	boolean bCheckModLen=true;
		            	if(bCheckModLen){
		            		boolean bGenerationBitsOk=false;
		            		final int MAX_GEN_TRY=5;//provo un massimo di 5 generazioni delle chiavi
		            		// Up to five generations. A pair is destroyed and generation repeated
		            		// when either modulus does not have exactly Size bits, or when its top
		            		// eight bits read as zero. Example: with Size 2048, a 2047-bit modulus
		            		// fails the first check.
		            		for(int iTry=0;iTry<MAX_GEN_TRY;iTry++){
			            		final PKCS11Object[] objects = session.generateKeyPair(0, null, intPubKeyTemplate, objPubKeyTemplate,
			            				intPriKeyTemplate, objPriKeyTemplate);
			            		// objects[0] and objects[1] are the two halves of the pair and
			            		// both expose CKA_MODULUS. bitLength counts from the highest set
			            		// bit, so leading zero bits make it shorter than Size.
			            		int nBitsKey0 = objects[0].getBigIntegerAttributeValue(288).bitLength(); // CKA_MODULUS
			            		int nBitsKey1 = objects[1].getBigIntegerAttributeValue(288).bitLength();
		
		            			//check della dimensione della chiave
			            		if(				(nBitsKey0!=Size) 
			            				||			(nBitsKey1!=Size)){
					            	objects[0].destroy();
					            	objects[1].destroy();
			            			logger.error(String.format("errore %d: le chiavi dovevano essere a %d bit. La chiave 0 e' a %d bit e la chiave 1 e' a %d bit",iTry,Size,nBitsKey0,nBitsKey1));
			            			continue;
			            		}
			            		
			            		//check che il primo byte del modulo non sia 00
			            		BigInteger shifted0=objects[0].getBigIntegerAttributeValue(288).shiftRight(nBitsKey0-8);
			            		if(		(shifted0.intValue()==0))
			            		{
					            	objects[0].destroy();
					            	objects[1].destroy();
			            			logger.error(String.format("errore %d: La chiave 0 e' lunga %d bit ma il primo byte \u00e8 a zero",iTry,nBitsKey0));
			            			continue;
			            		}
		
			            		BigInteger shifted1=objects[1].getBigIntegerAttributeValue(288).shiftRight(nBitsKey1-8);
			            		if(		(shifted1.intValue()==0))
			            		{
					            	objects[0].destroy();
					            	objects[1].destroy();
			            			logger.error(String.format("errore %d: La chiave 1 e' lunga %d bit ma il primo byte \u00e8 a zero",iTry,nBitsKey1));
			            			continue;
			            		}

			            		logger.info("chiavi generate con la dimensione richiesta");
			            		bGenerationBitsOk=true;
			            		break;
		            		}
		
		            		// After a good pair, the first private-key ID that is present now but
		            		// was not in the earlier list is returned. If no ID is new, strRet
		            		// keeps its generic KO- text.
		            		if(bGenerationBitsOk){
			                    // salva l'elenco delle chiavi presenti dopo la generazione
			                    ObjectsInfo infoKeyIDsAfter = retrieveKeysIDList(session, true); // solo chiavi private
			                    
			                    // individuo dalla nuova lista l'ID della nuova chiave generata
			                    for(int iAfterId=0; iAfterId<infoKeyIDsAfter.getIDs().size(); iAfterId++){
			                        String curId = infoKeyIDsAfter.getIDs().get(iAfterId);
			                        boolean bFound = false;
			                        for(int iBeforeId=0; iBeforeId<infoKeyIDsBefore.getIDs().size(); iBeforeId++){
			                            if(curId.equals(infoKeyIDsBefore.getIDs().get(iBeforeId))){
			                                bFound=true;
			                                break;
			                            }
			                        }
			                        if(!bFound){
			                            strRet = curId;
			                            break;
			                        }
			                    }
		            		}
		            		else{
		            			// Reached after five pairs in a row failed the size checks; all of
		            			// them have been destroyed.
		            			strRet="KO-Errore generazione chiave "+ID+". Dimensione chiave non conforme alla richiesta";
		            		}
		            	}
		            	else{
		            		session.generateKeyPair(0, null, intPubKeyTemplate, objPubKeyTemplate,intPriKeyTemplate, objPriKeyTemplate);
		            		strRet=ID;
		            	}
		            }
		            catch(Exception ex)
		            {strRet="KO-Errore generazione chiave "+ID+" "+ ex.getMessage();}
				} else {
					// Reached when the suffix search went past 9.
					strRet="KO-"+CardUtils.class.getName() + "Errore in fase di generazione chiave: elenco chiavi esaurito";
				}
            } 
            else{strRet="KO-"+CardUtils.class.getName() + "Errore in fase di generazione chiave: sessione non valida";}
        }
        catch(Exception ex)
        {strRet="KO-" + CardUtils.class.getName() + "Errore in fase di generazione chiave: " + ex.getMessage(); 
        } finally {
        	strReturn = strRet;
        }
        return strRet;
    } //GenerateKeyPair
    
    
    // existObject
    // in base al template passato, ritorna 1 se l'oggetto esiste, 0 se non esiste e -1 in caso di errore
    public static int existObject(Card objCard, int[]intTemplate, Object[] objTemplate, String strPIN) {
        // Opens its own session and logs in with strPIN before searching, so a wrong PIN gives -1,
        // not 0. objCard must be non-null: a null card throws NullPointerException out of this
        // method, because only PKCS11Exception is caught.
        int intReturn=0;
        int intTemp=0;
        long intSession = 0;

        try
        {
			PKCS11Session Session = null;
	        try {
		        // apertura nuova sessione
		        Session = objCard.getSlot().openSession(6, null, null);
		        LoginUser(Session,strPIN);
		        if (Session != null && intTemp == 0){
		            intTemp = ObjectExists(Session, intTemplate, objTemplate);
		        }
	        }
			catch (PKCS11Exception exx) {intTemp=-1;}
	        finally{
	            //se esiste la sessione
	            if (Session != null) {
	                // al termine chiudo la sessione con la card
	            	  try {Session.logout();} catch (PKCS11Exception ex) {}
	                  Session.close();
	            	}
		        }
	    } catch (PKCS11Exception ex)
	    {intTemp=-1;
	    } finally{
	        intReturn=intTemp;
	    }
    	return intReturn;
    }

    // in base al template passato, ritorna 1 se l'oggetto esiste, 0 se non esiste e -1 in caso di errore
    private static int ObjectExists(PKCS11Session Session, int[] intTemplate, Object[] objTemplate)
    {
    	int intReturn=0;
        int intTemp=0;
    	try{
        PKCS11Object objFound;
    	Session.findObjectsInit(intTemplate, objTemplate);
        objFound = Session.findObject();
        Session.findObjectsFinal();

        if (objFound != null) { intTemp=1;        }
        } catch (PKCS11Exception ex)
    	{
    		intTemp=-1;
        } finally{
        	intReturn=intTemp;
        }
    	return intReturn;
    }

    /**
     * Removes every '+' from s; for example O=A+B becomes O=AB. Applied to the whole DN before
     * X500Principal parses it, because an unescaped + there joins attributes into a single
     * multi-valued RDN.
     */
    private static String formatPlus(String s) {
        int i;
        char c[] = s.toCharArray();
        String s1 = "";
        for (i = 0; i <= c.length - 1; i++) {
            if (!(c[i] == '+'))
                s1 = s1 + c[i];
        }
        return s1;
    }
    
    // Converte il numero in esadecimale con zeri iniziali fino a Lunghezza caratteri
    private static String getHexFromNumber(int Numero, int Lunghezza){
    	String strHexString=Integer.toHexString(Numero);
    	for (int i=1;i<=Lunghezza;i++){
    		if (strHexString.length()<Lunghezza)
    			strHexString="0"+strHexString;}
    	return strHexString;
    }    


    // elimina dalla card il file dati utente (PDATA) previa login con il pin
    public static String destroyUserDataFile(Card objCard, String PIN) {
    	// Logs in with PIN, destroys the first DATA object found, then checks that no DATA object
    	// is left. Returns OK, a KO- message, or an empty string when the card holds no DATA
    	// object at all.
    	String strReturn="", strUserHash="", strRet="";
    	try {
    		if (objCard != null){ 
		        // apertura sessione e controllo risultato
		        PKCS11Session Session = null;
		        try{ 
		            Session = objCard.getSlot().openSession(6, null, null);
		        } catch (PKCS11Exception e) {strRet="KO-Errore in fase di apertura sessione: "+ e.getMessage();}

		        if (Session != null) {
			            try {
			            	// An empty strRet here means the session opened without error.
			            	if (strRet.equals("")) {
			            		LoginUser(Session,PIN);
			            		int[] intTemplate = {0}; // CKA_CLASS
					        	Object[] objTemplate = {PKCS11Object.DATA};
					        	// ricerca l'oggetto
				        		PKCS11Object objFound=null;
				        		Session.findObjectsInit(intTemplate, objTemplate);
				        		objFound = Session.findObject();
				        		Session.findObjectsFinal();
				        		if (objFound != null) {
				        			objFound.destroy();
				                	if (ObjectExists(Session, intTemplate, objTemplate) != 1) //se non è più presente
				        			{
				                		strRet="OK";
				                	} else{strRet="KO-Errore in fase di cancellazione PDATA";}
				                }
			                }
			            } catch (PKCS11Exception ex){strRet="KO-Errore in fase di Login: "+ex.getMessage();}
			            finally{
				            if (Session != null) {
				                // al termine chiudo la sessione con la card
				            	try {Session.logout();} catch (PKCS11Exception ex) {}
				 	        	Session.close();
				                }
			            }
			    	}
			    }
    	} catch (Exception ex)
    	{strRet="KO-"+ex.getMessage();} finally{
    		// strUserHash is never set in this method, so an empty strRet gives an empty result.
    		if (strRet.equals(""))	{strReturn=strUserHash;}
        	else{strReturn=strRet;}
    	}
    	return strReturn;
	}
    
    /*
     * Restituisce in base64 il valore del certificato definito da intTemplate e objTemplate,
     * vuoto se non trovato, KO- in caso di errore
     * Nb: questa funzione non fa logout e close della sessione ma solo findObjectsFinal()
     */
    public static String retrieveCertificate(PKCS11Session Session, int[] intTemplate, Object[] objTemplate) {
    	// Searches twice, first through ObjectExists and then again to fetch the object, and
    	// returns its CKA_VALUE in Base64. It returns an empty string when nothing matches and KO-
    	// on any exception. The caller owns the session, including login and closing.
    	PKCS11Object objFound = null;
    	String strReturn = "", strRet = "KO-Errore in fase di recupero certificato da rimuovere";
    	try {
    		if(Session != null) {
    			if (ObjectExists(Session, intTemplate, objTemplate) == 1) { // se esiste
					Session.findObjectsInit(intTemplate, objTemplate);
					objFound = Session.findObject();
					Session.findObjectsFinal();
					byte[] value = objFound.getByteArrayAttributeValue(17); // CKA_VALUE
					strRet = new String(Base64.encode(value));
    			} else {strRet="";}
    		}
    	} catch (Exception ex){strRet="KO-"+ex.getMessage();}
    	finally{strReturn=strRet;}

    	return strReturn;
    }
    
    /*
     * Restituisce in base64 il valore del certificato definito da intTemplate e objTemplate,
     * vuoto se non trovato, KO- in caso di errore
     */
    public static String retrieveCertificate(Card objCard, int[] intTemplate, Object[] objTemplate) {
    	// Opens a session without logging in, so only objects readable without login are found.
    	// The session is logged out and closed here, whatever the result.
    	String strReturn = "", strRet = "KO-Errore in fase di recupero certificato da rimuovere";
    	try {
    		if(objCard != null){ 
    			PKCS11Session Session = null;
    			try {
			        // apertura sessione e controllo risultato
			        try{ 
			            Session = objCard.getSlot().openSession(6, null, null);
			        } catch (PKCS11Exception e) {strRet="KO-Errore in fase di apertura sessione: "+ e.getMessage();}
		
			        if (Session != null){
			            strRet = retrieveCertificate(Session, intTemplate, objTemplate);
			        }
    			} catch (PKCS11Exception e){strRet="KO-Errore in fase di apertura sessione: "+ e.getMessage();} finally{
		        	if (Session != null) 
		        	{ // se esiste
		                try{ // al termine chiudo la sessione con la card
		                    Session.logout();
		                }catch (PKCS11Exception ex) {}
		                Session.close();
		            }
		       	}
    		}
	    } catch (Exception ex){strRet="KO-"+ex.getMessage();}
    	finally{strReturn=strRet;}
    	return strReturn;
    }
    
    /*
     * Restituisce l'oggetto certificato definito da KeyId
     */
    public static String retrieveCertificate(Card objCard, String KeyID)
    {
    	// Matches class CERTIFICATE together with CKA_ID KeyID. A null card returns the initial
    	// KO- text.
    	String strRet = "KO-Errore in fase di recupero certificato da rimuovere";
    	try{ 
    		if (objCard != null) {
				int[] intTemplate = {0, 258}; // CKA_CLASS, CKA_ID
            	Object[] objTemplate = {PKCS11Object.CERTIFICATE, KeyID};
            	return retrieveCertificate(objCard, intTemplate, objTemplate);
		     }
		} catch (Exception ex)
	    {strRet="KO-"+ex.getMessage();}
		return strRet;
	}
 
    /*
     * ottiene la lista dei certificati rispondenti alla stringa di criteri di ricerca
     */
    public static List<CertificateInfo> retrieveCertificates(Card objCard, int[]intTemplate, Object[] objTemplate) {
    	// Collects every match as a CertificateInfo holding the Base64 value and the ID decoded
    	// with the platform charset. There is no login. Errors leave a partial or empty list: the
    	// result is never null and nothing is thrown.
    	List<CertificateInfo> lstReturn = null;
    	List<CertificateInfo> lstRet = new ArrayList<CertificateInfo>();
    	try {
    		if(objCard != null){ 
    			PKCS11Session Session = null;
    			try {
			        Session = objCard.getSlot().openSession(6, null, null);
			        if (Session != null && ObjectExists(Session, intTemplate, objTemplate) > 0)
		        	{
		        		Session.findObjectsInit(intTemplate, objTemplate);
		                PKCS11Object obj = null;
		                while ((obj = Session.findObject()) != null) {
		                	byte[] value = obj.getByteArrayAttributeValue(17); // CKA_VALUE
		                	byte[] id = obj.getByteArrayAttributeValue(258); // CKA_ID
		                	CertificateInfo objInfo = new CertificateInfo();
		                	objInfo.setX509(new String(Base64.encode(value)));
		                	objInfo.setID(new String(id));
		                	lstRet.add(objInfo);
		                }
		        	}
    			} catch (PKCS11Exception e){}
		    	catch(Exception ex){logger.error(ex.getMessage(), ex);}
		    	finally{
		        	if (Session != null) 
		        	{ // se esiste
		                try{ // al termine chiudo la sessione con la card
		                    Session.logout();
		                }catch (PKCS11Exception ex) {}
		                Session.close();
		            }
		       	}
    		}
	    } catch (Exception ex) {}
    	finally{
        	lstReturn=lstRet;
       	}
    	return lstReturn;
    }

    
    /**
     * Lists the CKA_ID of every private key (blnPrivate true) or public key as UTF-8 strings; Tipo
     * says which kind. Errors set Esito to KO- but keep any IDs read before the failure. The
     * caller owns the session and its login state.
     */
    private static ObjectsInfo retrieveKeysIDList(PKCS11Session session, boolean blnPrivate) {
    	ObjectsInfo objRet = new ObjectsInfo();
        objRet.setEsito("OK"); objRet.setTipo("PubKey");
        if (blnPrivate) objRet.setTipo("PriKey");
        try{
        	int[] intTemplate = {0}; // CKA_CLASS
        	// The initial PRIVATE_KEY is only a placeholder: the class is set just below in both
        	// branches.
        	Object[] objTemplate = {PKCS11Object.PRIVATE_KEY};
        	if (blnPrivate) objTemplate[0] = PKCS11Object.PRIVATE_KEY;
        	else objTemplate[0] = PKCS11Object.PUBLIC_KEY;
        	// The quick check skips the full search when nothing matches, leaving an empty list
        	// with Esito OK.
        	if (ObjectExists(session, intTemplate, objTemplate) > 0){
            session.findObjectsInit(intTemplate, objTemplate);
            PKCS11Object obj = null;
            try {
	                while ((obj = session.findObject()) != null) {
	                    // IDs are assumed to be UTF-8 text; IDs stored as other bytes come back
	                    // altered by the decoding.
	                    String id = new String(obj.getByteArrayAttributeValue(258), "UTF-8"); // CKA_ID
	                    objRet.getIDs().add(id);
	                }
            }catch (PKCS11Exception ex) {throw ex;}
            finally{session.findObjectsFinal();}
        	}
        	else{objRet.setEsito("OK");}
        } catch (PKCS11Exception ex){objRet.setEsito("KO-"+ex.getMessage());}
        catch (UnsupportedEncodingException ex){objRet.setEsito("KO-"+ex.getMessage());}
        return objRet;
    }

    /**
     * Metodo per il recupero degli id delle chiavi (pubbliche o private) presenti sulla card.
     * @param objCard Oggetto che contiene l'oggetto Slot, oggetto NativePKCS11 e il serial  
     * @param strPIN PIN 
     * @param blnPrivate true nel caso di chiave privata, altrimenti false per chiave pubblica
     * @return lista (ObjectsInfo) di ID in formato stringa
     */
    public static ObjectsInfo retrieveKeysIDList(Card objCard, String strPIN, boolean blnPrivate) {
    	ObjectsInfo objReturn = new ObjectsInfo();
    	try {
        if (objCard != null) {
        	PKCS11Session session = null;
            try{	
            	// refreshCard replaces objCard. When no card with this serial is found it returns
            	// null, and the slot access throws NullPointerException. The outer catch then
            	// returns Esito KO- with IDs set to null.
            	objCard = refreshCard(objCard);
                session = objCard.getSlot().openSession(6, null, null);
                if (session != null) {
                    LoginUser(session, strPIN);
                    objReturn = retrieveKeysIDList(session, blnPrivate);
	                }
            }catch (PKCS11Exception e){ objReturn.setEsito("KO-"+ e.getMessage());
            }finally{
                if (session != null) {
	                    // al termine chiudo la sessione con la card
	                    try{
	                        session.logout();
	                    }catch (PKCS11Exception ex) {}
	                    session.close();
	                }
            }
        } else{objReturn.setEsito("KO-Errore in fase listing chiavi");}
        } catch (Exception ex){
        	objReturn.setEsito("KO-"+ex.getMessage());
            objReturn.setIDs(null);
        }
        return objReturn;
    }

    /**
     * Metodo per il recupero degli id dei certificati presenti sulla card.
     * @param objCard Oggetto che contiene l'oggetto Slot, oggetto NativePKCS11 e il serial  
     * @param strPIN PIN 
     * @return lista (ObjectsInfo) di ID in formato stringa
     */
    public static ObjectsInfo retrieveCertsIDList(Card objCard, String strPIN) {
    	// Same as the key listing but for certificates, with a login first. Esito OK with an empty
    	// ID list means the card has no certificate.
    	ObjectsInfo objReturn = null;
    	ObjectsInfo objRet = new ObjectsInfo();
        objRet.setEsito("OK"); objRet.setTipo("Cert");
        try {
        if (objCard != null) {
        	PKCS11Session Session = null;
            try{	
                Session = objCard.getSlot().openSession(6, null, null);
                if (Session != null) {
                	try {
	                	LoginUser(Session, strPIN);
	                	int[] intTemplate = {0}; // CKA_CLASS
	                	Object[] objTemplate = {PKCS11Object.CERTIFICATE};
	                	if (ObjectExists(Session, intTemplate, objTemplate) > 0){
	                	Session.findObjectsInit(intTemplate, objTemplate);
	                    PKCS11Object obj = null;
	                    while ((obj = Session.findObject()) != null) {
	                        String id = new String(obj.getByteArrayAttributeValue(258), "UTF-8"); // CKA_ID
	                        objRet.getIDs().add(id);
	                    }
	                	}
	                	else{objRet.setEsito("OK");}
	                }catch (PKCS11Exception ex) {objRet.setEsito("KO-"+ex.getMessage());}
	                finally{
		                if (Session != null) {
		                    // al termine chiudo la sessione con la card
		                    try{
		                        Session.logout();
		                    }catch (PKCS11Exception ex) {}
		                    Session.close();
		                }
	                }
	            }
            }catch (PKCS11Exception e) {objRet.setEsito("KO-"+ e.getMessage());}
        } else{objRet.setEsito("KO-Errore in fase listing certificati");}
        } catch (Exception ex){
        	objRet.setEsito("KO-"+ex.getMessage());
            objRet.setIDs(null);
        } finally{objReturn=objRet;}
        return objReturn;
    }

    /*
     * Restituisce gli oggetti dataFile (ex PDATA) definiti da intTemplate e objTemplate
     * lista vuota se non trovato
     */
    public static List<DataFileInfo> retrieveDataFiles(Card objCard, int[]intTemplate, Object[] objTemplate) {
    	// Same as retrieveCertificates but returns DataFileInfo entries: the Base64 content of
    	// each matching object and its ID in the platform charset.
    	List<DataFileInfo> lstReturn = null;
    	List<DataFileInfo> lstRet = new ArrayList<DataFileInfo>();
    	try {
    		if(objCard != null){ 
    			PKCS11Session Session = null;
    			try {
			        Session = objCard.getSlot().openSession(6, null, null);
			        if (Session != null && ObjectExists(Session, intTemplate, objTemplate) > 0)
		        	{
		        		Session.findObjectsInit(intTemplate, objTemplate);
		                PKCS11Object obj = null;
		                while ((obj = Session.findObject()) != null) {
		                	byte[] value = obj.getByteArrayAttributeValue(17); // CKA_VALUE
		                	byte[] id = obj.getByteArrayAttributeValue(258); // CKA_ID
		                	DataFileInfo objInfo = new DataFileInfo();
		                	objInfo.setContent(new String(Base64.encode(value)));
		                	objInfo.setID(new String(id));
		                	lstRet.add(objInfo);
		                }
		        	}
    			} catch (PKCS11Exception e){}
		    	catch(Exception ex){logger.error(ex.getMessage(), ex);}
		    	finally{
		        	if (Session != null) 
		        	{ // se esiste
		                try{ // al termine chiudo la sessione con la card
		                    Session.logout();
		                }catch (PKCS11Exception ex) {}
		                Session.close();
		            }
		       	}
    		}
	    } catch (Exception ex) {}
    	finally{
        	lstReturn=lstRet;
       	}
    	return lstReturn;
    }

 // Restituisce il contenuto del dataFile (PDATA) se presente
 // Restituisce vuoto se il dataFile non è presente
 // Restituisce KO- in caso di errore
	public static String retrieveUserDataFile(Card objCard)
    { String strReturn="", strUserHash="", strRet="";
    	// No login is done, so only DATA objects readable without login are seen. Returns the
    	// first DATA object's CKA_VALUE decoded with the platform charset, an empty string when
    	// there is none, and KO- on any Throwable. A value written by createUserDataFileV2 is 400
    	// bytes long, so its trailing NUL characters come back as well.
    	try{
    		logger.info("Inizio retrieveUserDataFile");
    		if (objCard != null) {
		        // apertura sessione e controllo risultato
		        PKCS11Session Session = null;
		        try{ 
		        	logger.info("Apro sessione");
		            Session = objCard.getSlot().openSession(6, null, null);
		        } catch (PKCS11Exception e) { 
		        	strRet="KO-Errore in fase di apertura sessione: "+ e.getMessage(); 
		        }
		        
		        if (Session != null && strRet.equals("")){
		        	logger.info("Sessione aperta");
		            try { 
		            	if (strRet.equals("")) {
		            		logger.info("Ricerco PDATA");
		            		int[] intTemplate = {0}; // CKA_CLASS
			        		Object[] objTemplate = {PKCS11Object.DATA};
			        		
			        		if (ObjectExists(Session, intTemplate, objTemplate) == 1){ //se è individuato
			            		logger.info("PDATA Individuato");
			        			PKCS11Object objFound=null;
			        			// ottiene il puntatore all'oggetto cercato
			        			Session.findObjectsInit(intTemplate, objTemplate);
			        			logger.info("FindObjectsInit eseguito");
			        			objFound = Session.findObject();
			        			logger.info("FindObjects eseguito");
			        			Session.findObjectsFinal();
			        			logger.info("FindObjectsFinal eseguito");
			        			logger.info("Recupero attributo VALUE");
			        			strRet = new String(objFound.getByteArrayAttributeValue(17)); // CKA_VALUE
			        			logger.info("Recupero il valore ottenuto: "+strRet);
			            	} else {
			            		logger.info("PDATA Assente");
			            		strRet = ""; 
			            		}
		            	}
		            }
		        	catch (PKCS11Exception ex){
		            	strRet="KO-"+ex.getMessage();} 
		            catch (Exception ex) {
		            	strRet="KO-"+ex.getMessage();}
		            catch (Error ex) {
		            	strRet="KO-"+ex.getMessage();}
		            catch (Throwable ex) {
		            	strRet="KO-"+ex.getMessage();}
		        	finally{
		        		if (Session != null) {
		        				// al termine chiudo la sessione con la card
		        				try {Session.logout();} catch (PKCS11Exception ex) {}
		        			Session.close();
		        		}
		        	}
    			}
		        
    		}
    	} catch (Exception ex)
    	{strRet="KO-"+ex.getMessage();}
    	catch (Error ex)
    	{strRet="KO-"+ex.getMessage();}
  		catch (Throwable ex)
    	{strRet="KO-"+ex.getMessage();}
  		finally{
    		if (strRet.equals(""))
    			strReturn=strUserHash;
    		else
    			strReturn=strRet;
    	}
    	logger.info("Fine retrieveUserDataFile");
    	return strReturn;
	}
	
	/*
	 * Restituisce in base64 il modulo della chiave indicata presente nella smartcard
	 * Restituisce KO- se la chiave non è presente o in caso di errore
	 */
	public static String retrieveKeyModulus(Card objCard, String KeyID, String strPIN, boolean blnPrivate){
    	// Logs in, finds the private or public key with CKA_ID KeyID, and returns its CKA_MODULUS
    	// in Base64. A failed login, a missing key and a session error each give their own KO-
    	// text.
    	String strRet="KO-Errore in fase di recupero del modulo della chiave "+KeyID;
    	try{
	    	if (objCard != null) {
	        PKCS11Session Session = null;
	        try{ 
	            Session = objCard.getSlot().openSession(6, null, null);
		        if (Session != null)
		        {
					boolean blnGo=true;
					try {
						LoginUser(Session,strPIN);
					} catch(PKCS11Exception ex){
						blnGo=false; 
						strRet="KO-Errore in fase di login per recupero oggetto privato: "+ex.getMessage();
					}
					// Searching only happens after a successful login, because private keys are
					// not visible without one.
					if (blnGo){ //verifica se riuscito il login per recupero oggetto privato
			        	int[] intTemplate = {0, 258}; // CKA_CLASS, CKA_ID
			            Object[] objTemplate = {PKCS11Object.PRIVATE_KEY, KeyID};
			        	if (blnPrivate) objTemplate[0] = PKCS11Object.PRIVATE_KEY;
			        	else objTemplate[0] = PKCS11Object.PUBLIC_KEY;
			            if (ObjectExists(Session, intTemplate, objTemplate)==1){
			        			PKCS11Object objFound=null;
			        			// ottiene il puntatore all'oggetto cercato
			        			Session.findObjectsInit(intTemplate, objTemplate);
			        			objFound = Session.findObject();
			        			Session.findObjectsFinal();
			        			strRet = new String(Base64.encode(objFound.getByteArrayAttributeValue(288))); // CKA_MODULUS
			            }
			            else{	strRet="KO-chiave non trovata";	}
					}
		    	} 
	        } catch (PKCS11Exception ex){
            	strRet="KO-Errore in fase di apertura sessione: "+ ex.getMessage();	            	
            } finally{	
            	if (Session != null) {
	                try {Session.logout();
	                } catch(PKCS11Exception ex){}
	                Session.close();
            	}
            }
	    	} 
    	} catch (Exception ex)
    	{strRet="KO-"+ex.getMessage();}
    	return strRet;
	}	


	// Elimina Certificato
	// @Param - objCard -> Card
	// @Param - KeyID -> KeyID del certificato
	// @Param - strPin -> Pin Card
	// @Return - stringa KO- o OK. OK indica l'eliminazione riuscita smartcard, KO- indica un errore di eliminazione
	public static String destroyCert(Card objCard, String KeyID, String strPIN){
    	// Removes the certificate, the private key and the public key that share CKA_ID KeyID, in
    	// that order. A missing object counts as success. Each later deletion runs only while the
    	// result is still OK, so a failure midway leaves the earlier objects already removed.
    	String strReturn="", strUserHash="", strRet="";
    	try{
    		logger.info("Avvio destroyCert");
    		if (objCard != null) {
		        // apertura sessione e controllo risultato
		        PKCS11Session Session = null;
		        try{ 
		            Session = objCard.getSlot().openSession(6, null, null);
		        } catch (PKCS11Exception e) 
		        	{strRet="KO-Errore in fase di apertura sessione: "+ e.getMessage();
		        }
		        if (Session != null && strRet.equals(""))
		        {
		            try {
						logger.info("Eseguo login");
		        		LoginUser(Session,strPIN);
						logger.info("Verifico presenza certificato");
						int[] intTemplate = {0, 258}; // CKA_CLASS, CKA_ID
			        	Object[] objTemplate = {PKCS11Object.CERTIFICATE, KeyID};
						PKCS11Object objFound=null;
						Session.findObjectsInit(intTemplate, objTemplate);
						objFound = Session.findObject();
						Session.findObjectsFinal();
						if (objFound != null)
						{
							logger.info("Avvio eliminazione certificato");
							try {
								objFound.destroy();
								strRet = "OK";
								logger.info("Certificato eliminato con successo");
							} catch (PKCS11Exception ex){
								logger.error("Errore in fase di eliminazione del certificato", ex);
								strRet = "KO-Errore in fase di cancellazione Certificato";
							}
						}
						else{
							logger.info("Certificato non presente");
							strRet = "OK";
						}
						
						if(strRet.equals("OK")){
							logger.info("Verifico presenza chiave privata");
							objTemplate[0] = PKCS11Object.PRIVATE_KEY;
							Session.findObjectsInit(intTemplate, objTemplate);
							objFound = Session.findObject();
							Session.findObjectsFinal();
							if (objFound != null)
							{
								logger.info("Avvio eliminazione chiave privata");
								try {
									objFound.destroy();
									strRet = "OK";
									logger.info("Chiave privata eliminata con successo");
								} catch (PKCS11Exception ex){
									logger.error("Errore in fase di eliminazione di chiave privata", ex);
									strRet = "KO-Errore in fase di cancellazione chiave privata";
								}
							}
							else{
								logger.info("Chiave privata non presente");
								strRet = "OK";
							}
						} 
						
						if(strRet.equals("OK")){
							logger.info("Verifico presenza chiave pubblica");
							objTemplate[0] = PKCS11Object.PUBLIC_KEY;
							Session.findObjectsInit(intTemplate, objTemplate);
							objFound = Session.findObject();
							Session.findObjectsFinal();
							if (objFound != null)
							{
								logger.info("Avvio eliminazione chiave pubblica");
								try {
									objFound.destroy();
									strRet = "OK";
									logger.info("Chiave pubblica eliminata con successo");
								} catch (PKCS11Exception ex){
									logger.error("Errore in fase di eliminazione di chiave pubblica", ex);
									strRet = "KO-Errore in fase di cancellazione chiave pubblica";
								}
							}
							else{
								logger.info("Chiave pubblica non presente");
								strRet = "OK";
							}
						} 
			    	} 
		            catch (PKCS11Exception ex){
		            	logger.error("Errore destroyCert", ex);
		            	strRet="KO-"+ex.getMessage();
		            } finally{	
		            	if (Session != null) {
			                try {Session.logout();
			                } catch(PKCS11Exception ex){}
			            	Session.close();
		            	}
		            }
		        }
    		}
    	} 
    	catch (PKCS11Exception ex) {
    		strRet="KO-PKCS11Exception:"+ex.getMessage();
    		logger.error("PKCS11Exception", ex);
    	}
    	catch (Exception ex)
    	{strRet="KO-"+ex.getMessage();
    	} finally{
    		logger.info("Fine destroyCert");
    		// An empty strRet, as with a null card or a null session, is reported as OK.
    		if (strRet.equals(""))	{strReturn="OK";}
        	else{strReturn=strRet;}
    	}
    	return strReturn;
	}

	
	// Verifica l'esistenza sulla card del certificato con l'ID indicato
	// @Param KeyID -> ID del certificato
	// @Return "OK" se esiste il certificato con quell'ID
	// @Return "KO" se non esiste alcun certificato con quell'ID
	// @Return "KO-" + MESSAGGIO ERRORE nel caso in cui ci fossero errori nella ricerca
	public static String existsCert(Card objCard, String KeyID, String strPIN){
		// Opens a session and hands it to the session overload, which logs in, searches and closes
		// it. Returns OK, KO when the certificate is absent, or a KO- error text.
		String strReturn="", strRet="KO-Errore verifica esistenza certificato";

			try{
			if (objCard != null) {
				refreshCard(objCard);
		        // apri una nuova sessione
		        PKCS11Session Session = null;
				try{ 
					Session = objCard.getSlot().openSession(6, null, null);
					// Ownership of the session passes to the overload, which closes it in all
					// cases.
					return existsCert(Session, KeyID, strPIN);
			    } catch (PKCS11Exception e) {strRet="KO-"+ e.getMessage();} // Errore	    	
			    
			}
			} catch (Exception ex) {strRet="KO-"+ex.getMessage();} 
			finally{strReturn=strRet;}
	    	return strReturn;
	}
	
	public static String existsCert(PKCS11Session Session, String KeyID, String strPIN){
		// Logs in with strPIN, then looks for a certificate with CKA_ID KeyID. It closes the
		// session it is given in its finally block, so the caller must not use that session
		// afterwards.
		String strReturn="", strRet="KO-Errore verifica esistenza certificato";
				try{
				if (Session != null) {
			    	try  {
						LoginUser(Session,strPIN);
						//ottiene il puntatore all'oggetto cercato
						int[] intTemplate = {0, 258}; // CKA_CLASS, CKA_ID
						Object[] objTemplate = {PKCS11Object.CERTIFICATE, KeyID};
						PKCS11Object objFound=null;
						Session.findObjectsInit(intTemplate, objTemplate);
						objFound = Session.findObject();
						Session.findObjectsFinal();
						// esiste oggetto
						if (objFound != null)
						{
							strRet="OK";
						} else { // non esiste
							strRet="KO"; 
						} 	
			    	} catch (PKCS11Exception ex){strRet="KO-"+ex.getMessage();} 
			    	finally{
						if (Session != null) { 
					            try {Session.logout();} catch(PKCS11Exception ex){}
							Session.close();
			    		}
		    		}
	    		} 
				} catch (Exception ex) {strRet="KO-"+ex.getMessage();} 
				finally{strReturn=strRet;}
		    	return strReturn;						
	}
	
	/**
	 * verifica esistenza alias chiave privata o pubblica.
	 * Ritorna "OK" se presente, "KO" se assente, "KO-<messaggio>" in caso di errore
	 * @param objCard
	 * @param KeyID
	 * @param strPIN PIN
	 * @param blnPrivate true se chiave privata altrimenti false per chiave pubblica
	 */
	public static String existsKey(Card objCard, String KeyID, String strPIN, boolean blnPrivate){
		// Like existsCert, but for the private or public key with CKA_ID KeyID. Opens, logs into
		// and closes its own session.
		String strReturn="", strRet="KO-Errore verifica esistenza certificato";
		try{
		if (objCard != null) {
			refreshCard(objCard);
	        // apri una nuova sessione
	        PKCS11Session Session = null;
			try{ 
				Session = objCard.getSlot().openSession(6, null, null);
				if (Session != null)
				{
			    	try  {
						LoginUser(Session,strPIN);
						//ottiene il puntatore all'oggetto cercato
						int[] intTemplate = {0, 258}; // CKA_CLASS, CKA_ID
						Object[] objTemplate = {PKCS11Object.PRIVATE_KEY, KeyID};
						if (blnPrivate) objTemplate[0] = PKCS11Object.PRIVATE_KEY;
						else objTemplate[0] = PKCS11Object.PUBLIC_KEY;
						
						PKCS11Object objFound=null;
						Session.findObjectsInit(intTemplate, objTemplate);
						objFound = Session.findObject();
						Session.findObjectsFinal();
						// esiste oggetto
						if (objFound != null)
						{
							strRet="OK";
						} else { // non esiste
							strRet="KO"; 
						} 	
			    	} catch (PKCS11Exception ex){strRet="KO-"+ex.getMessage();} 
			    	finally{
						if (Session != null) { 
				            try {Session.logout();} catch(PKCS11Exception ex){}
				        	Session.close();
			    		}
		    		}
				} 
		    } catch (PKCS11Exception e) {strRet="KO-"+ e.getMessage();} // Errore	    	
		}
		} catch (Exception ex) {strRet="KO-"+ex.getMessage();} 
		finally{strReturn=strRet;}
    	return strReturn;
	}	
	
	/*
	 * Metodo per la compilazione del file pdata da scrivere nella smartcard 
	 * 
	 */
	public static String createUserDataFile(Card objCard, String DataEmissione, String DataScadenza, String Cognome, String Nome, 
			String DataNascita, String Sesso, String Statura, String CodiceFiscale, String Cittadinanza, String ComuneNascita, 
			String ComuneResidenza, String IndirizzoResidenza, String AnnotazioniEspatrio, String AmministrazioneEmittente, 
			String Nazione, String Matricola)
    { String strReturn="", strUserHash="", strRet="";
    	try{
    		if (objCard != null) {
		        // apertura sessione e controllo risultato
		        PKCS11Session Session = null;
		        try{ 
		            Session = objCard.getSlot().openSession(6, null, null);
		        } catch (PKCS11Exception e) {
		        	strRet="KO-Errore in fase di apertura sessione: "+ e.getMessage();}
		        	
		        if (Session != null && strRet.equals("")) {
		            try {
		        		LoginUser(Session,objCard.getModule().getDefaultPIN());
		        	    if (strRet.equals("")) {
		        	    	int[] intTemplate = {0}; // CKA_CLASS
		        	    	Object[] objTemplate = {PKCS11Object.DATA};
		        	    	if (ObjectExists(Session, intTemplate, objTemplate) != 1){
			            		// Lengths are counted in Java chars. The fields whose length is
			            		// fixed at 0 (statura, cittadinanza, foreign birth state, birth
			            		// record, residence address, notes) are written as a bare 00 with
			            		// no content.
			            		int len = 6, lenEmettitore = 4, lenDataEmissione = DataEmissione.length(), lenDataScadenza = DataScadenza.length(), lenCognome = Cognome.length(), lenNome = Nome.length(),
			            		lenDataNascita = DataNascita.length(), lenSesso = Sesso.length(), lenStatura = 0, lenCodiceFiscale = CodiceFiscale.length(), lenCittadinanza = 0, lenComuneNascita = ComuneNascita.length(), 
			            		lenStatoEsteroNascita = 0, lenEstremiAttoNascita = 0, lenComuneResidenza = ComuneResidenza.length(), lenIndirizzoResidenza = 0, lenMatricola = Matricola.length();

			            		int lenAnnotazioni = 0;
			                	//inizializza buffer
			                	String strBuffer="";
			                	// Accepted lengths: issuer 4 (fixed), emission and expiry dates
			                	// 1-8, surname 1-49, given name 0-49, birth date 1-8, sex exactly
			                	// 1, fiscal code 16, birth and residence municipality codes 4
			                	// each. Anything else gives the malformed-data KO-.
			                	if (lenEmettitore > 0 && lenEmettitore <5 && lenDataEmissione > 0 && lenDataEmissione <9 && lenDataScadenza >0 && lenDataScadenza <9 && lenCognome >0 && lenCognome <50 
			                		&& lenNome <50 && lenDataNascita >0 && lenDataNascita <9 && lenSesso == 1 && lenCodiceFiscale ==16 && lenComuneNascita ==4 && lenComuneResidenza == 4)
			                	{
			                		// Each field is two lower-case hex digits giving its length,
			                		// followed by its text; for example surname ABC becomes 03ABC.
			                		// The issuer field is 04 followed by the first four characters
			                		// of the card serial, so the serial must have at least four
			                		// characters.
			                		strBuffer = getHexFromNumber (lenEmettitore, 2) + objCard.getSerial().substring(0,4) + getHexFromNumber (lenDataEmissione, 2) + DataEmissione + getHexFromNumber (lenDataScadenza, 2) + DataScadenza + getHexFromNumber (lenCognome, 2) + Cognome + 
			                		getHexFromNumber (lenNome, 2) + Nome + getHexFromNumber (lenDataNascita, 2) + DataNascita + getHexFromNumber (lenSesso, 2) + Sesso + getHexFromNumber (lenStatura, 2) + getHexFromNumber (lenCodiceFiscale, 2) + CodiceFiscale + 
			                		getHexFromNumber (lenCittadinanza, 2) + getHexFromNumber (lenComuneNascita, 2) + ComuneNascita + getHexFromNumber (lenStatoEsteroNascita, 2) + getHexFromNumber (lenEstremiAttoNascita, 2) + getHexFromNumber (lenComuneResidenza, 2) + ComuneResidenza + 
			                		getHexFromNumber (lenIndirizzoResidenza, 2) + getHexFromNumber (lenAnnotazioni, 2);
			                		
			                		int intLenBuffer = strBuffer.length();
			                		len = len + intLenBuffer;
			                		// The header is six hex digits of the total length, counting
			                		// the header itself: a 150-character body gives 156 and the
			                		// prefix 00009c.
			                		strBuffer = getHexFromNumber (len, 6) + strBuffer;
				                	try
				                    {
				                		// The hash covers the record text only, not the NUL
				                		// padding or the Matricola written later.
				                		strUserHash = SHA1(strBuffer);
				                        if (strUserHash != ""){
				                        	// Fixed 400-character value with unused positions left
				                        	// NUL. Under the limits above the record has at most
				                        	// 189 characters, so it never reaches position 201,
				                        	// where Matricola starts. A Matricola of 1-199
				                        	// characters ends at index 399 at most.
				                        	char[] bufPDATA = new char[400];
				                        	char[] bufTempPDATA = strBuffer.toCharArray();
				                            for (int i=0;i<bufTempPDATA.length;i++)
				                            	bufPDATA[i]=bufTempPDATA[i];
				                            // la matricola viene scritta a partire dalla posizione 201
				                            if (lenMatricola > 0 && lenMatricola < 200){
				                            	char[] bufMatricola = Matricola.toCharArray();
				                            	for (int i=0; i<lenMatricola;i++)
				                            		bufPDATA[201+i] = bufMatricola[i];
				                            }
				                            	
				                            int[] intTemplateCreate = {0, 3}; // CKA_CLASS, CKA_LABEL
				                            Object[] objTemplateCreate = {PKCS11Object.DATA, "PDATA"};
				                            // Second check by class and label PDATA, made just
				                            // before the object is created.
				                            if (ObjectExists(Session, intTemplateCreate, objTemplateCreate) != 1){
									            try
									            {
									                int[] intPrivateDataTemplate = {0, 1, 3, 17}; // CKA_CLASS, CKA_TOKEN, CKA_LABEL, CKA_VALUE
								                    // The value is given as a 400-character String; how
								                    // it becomes bytes on the token is up to
								                    // PKCS11Session.
								                    Object[] objPrivateDataTemplate = {PKCS11Object.DATA,PKCS11Object.TRUE,"PDATA",new String(bufPDATA)};
								                    
								                    try
													{
								            			Session.createObject(intPrivateDataTemplate, objPrivateDataTemplate);
													}
													catch (PKCS11Exception ex)
													{
														strRet = "KO-Errore in fase di creazione file dati personali: "+ex.getMessage();
													}
									            }
							                    catch (Exception ex)
												{
							                    	strRet = "KO-Errore in fase di ricerca file dati personali: "+ex.getMessage();                    	
												}
				                        	}
				                        }
				                    }
				                	catch (NoSuchAlgorithmException ex)
				                    {	strRet = "KO-Errore in fase di creazione file dati personali: "+ex.getMessage();
				                    }
				                	catch (UnsupportedEncodingException ex2)
				                    {	strRet = "KO-Errore in fase di creazione file dati personali: "+ex2.getMessage();
				                    }
			                	}  else
			                	{strRet = "KO-I dati forniti son malformati";}
		                	} else {strRet = "KO-La card contiene gia' un PDATA";}
		        	    }
		            }
		            catch (Exception ex)
					{strRet="KO-Errore in fase di Login: "+ex.getMessage();}
	    	    	finally{
		                //se esiste la sessione
		                if (Session != null) {
		                    // al termine chiudo la sessione con la card
		                    try{
		                        Session.logout();
		                    } catch (PKCS11Exception ex) {}
		                  	  	Session.close();
		                }
	    	    	}
	    	    }
    		}
    	} catch (Exception ex)
    	{strRet="KO-: "+ex.getMessage();} finally{
    		if (strRet.equals(""))
    			strReturn=strUserHash;
    		else
    			strReturn=strRet;
    	}
    	return strReturn;
	}

	/*
	 * Metodo per la compilazione del file pdata da scrivere nella smartcard
	 * Restituisce il pdata impacchettato come stringa senza scriverlo sulla card
	 * 
	 */
	public static String createUserDataFileString(Card objCard, String DataEmissione, String DataScadenza, String Cognome, String Nome, 
			String DataNascita, String Sesso, String Statura, String CodiceFiscale, String Cittadinanza, String ComuneNascita, 
			String ComuneResidenza, String IndirizzoResidenza, String AnnotazioniEspatrio, String AmministrazioneEmittente, 
			String Nazione, String Matricola)
    { String strReturn="", strUserHash="", strRet="";
    	// Builds the same record as createUserDataFile and returns it as text, with no login and
    	// no write. The session is opened only to check that no DATA object exists yet. Returns
    	// the record or a KO- message.
    	try{
    		if (objCard != null) {
		        // apertura sessione e controllo risultato
		        PKCS11Session Session = null;
		        try{ 
		            Session = objCard.getSlot().openSession(6, null, null);
		        } catch (PKCS11Exception e) {
		        	strRet="KO-Errore in fase di apertura sessione: "+ e.getMessage();}
		        	
		        if (Session != null && strRet.equals("")) {
		            try {
		        	    if (strRet.equals("")) {
		        	    		int[] intTemplate = {0}; // CKA_CLASS
		        	    		Object[] objTemplate = {PKCS11Object.DATA};
		        	    		if (ObjectExists(Session, intTemplate, objTemplate) != 1){
		            		int len = 6, lenEmettitore = 4, lenDataEmissione = DataEmissione.length(), lenDataScadenza = DataScadenza.length(), lenCognome = Cognome.length(), lenNome = Nome.length(),
		            		lenDataNascita = DataNascita.length(), lenSesso = Sesso.length(), lenStatura = 0, lenCodiceFiscale = CodiceFiscale.length(), lenCittadinanza = 0, lenComuneNascita = ComuneNascita.length(), 
		            		lenStatoEsteroNascita = 0, lenEstremiAttoNascita = 0, lenComuneResidenza = ComuneResidenza.length(), lenIndirizzoResidenza = 0, lenMatricola = Matricola.length();

		            		int lenAnnotazioni = 0;
		                	//inizializza buffer
		                	String strBuffer="";
		                	if (lenEmettitore > 0 && lenEmettitore <5 && lenDataEmissione > 0 && lenDataEmissione <9 && lenDataScadenza >0 && lenDataScadenza <9 && lenCognome >0 && lenCognome <50 
		                		&& lenNome <50 && lenDataNascita >0 && lenDataNascita <9 && lenSesso == 1 && lenCodiceFiscale ==16 && lenComuneNascita ==4 && lenComuneResidenza == 4)
		                	{
		                		strBuffer = getHexFromNumber (lenEmettitore, 2) + objCard.getSerial().substring(0,4) + getHexFromNumber (lenDataEmissione, 2) + DataEmissione + getHexFromNumber (lenDataScadenza, 2) + DataScadenza + getHexFromNumber (lenCognome, 2) + Cognome + 
		                		getHexFromNumber (lenNome, 2) + Nome + getHexFromNumber (lenDataNascita, 2) + DataNascita + getHexFromNumber (lenSesso, 2) + Sesso + getHexFromNumber (lenStatura, 2) + getHexFromNumber (lenCodiceFiscale, 2) + CodiceFiscale + 
		                		getHexFromNumber (lenCittadinanza, 2) + getHexFromNumber (lenComuneNascita, 2) + ComuneNascita + getHexFromNumber (lenStatoEsteroNascita, 2) + getHexFromNumber (lenEstremiAttoNascita, 2) + getHexFromNumber (lenComuneResidenza, 2) + ComuneResidenza + 
		                		getHexFromNumber (lenIndirizzoResidenza, 2) + getHexFromNumber (lenAnnotazioni, 2);
		                		
		                		int intLenBuffer = strBuffer.length();
		                		len = len + intLenBuffer;
		                		strBuffer = getHexFromNumber (len, 6) + strBuffer;
		                		
		                		// The record itself, header included, is the success result; no
		                		// hash is computed here.
		                		strRet = strBuffer;
		                	}  else
		                	{strRet = "KO-I dati forniti son malformati";}
		                	} else {strRet = "KO-La card contiene gi\u00e0\u00a0un PDATA";}
		        	    }
		            }
		            catch (Exception ex){
		            	strRet="KO-Errore in fase di creazione stringa PDATA: "+ex.getMessage();
		            }
		        	finally {
		        		// al termine chiudo la sessione con la card
		                try{
		                	Session.logout();
		                } 
		                catch (PKCS11Exception ex) {}
		                Session.close();
		            }
		        }
		        
    		}
    	} catch (Exception ex)
    	{strRet="KO-: "+ex.getMessage();} finally{
    		if (strRet.equals(""))
    			strReturn=strUserHash;
    		else
    			strReturn=strRet;
    	}
    	return strReturn;
	}
	
	// Metodo per la creazione del PDATA sulla card a partire dal buffer passato
	// @Param objCard -> Oggetto Card
	// @Param strBuffer -> contenuto del PDATA
	// @Param Pin -> PIN della carta (se vuoto viene usato il PIN predefinito del modulo)
	// @Return hash SHA1 del buffer se la creazione avviene con successo, altrimenti KO- con la descrizione dell'errore
	public static String createUserDataFileV2(Card objCard, String strBuffer, String Pin)
    { String strReturn="", strUserHash="", strRet="";
    	// Writes a record built by the caller. It logs in with Pin, or with the module default
    	// when Pin is empty, and refuses when any DATA object exists. strBuffer is stored as
    	// ISO-8859-1 bytes in a 400-byte, zero-padded value labelled PDATA, and the Base64 SHA-1
    	// of strBuffer is returned. strBuffer must fit in 400 bytes.
    	try{
        	logger.info("Inizio createUserDataFileV2");
        	logger.info("Buffer: "+strBuffer);
    		if (objCard != null) {
		        // apertura sessione e controllo risultato
		        PKCS11Session Session = null;
		        try{ 
		            Session = objCard.getSlot().openSession(6, null, null);
		        } catch (PKCS11Exception e) {
		        	strRet="KO-Errore in fase di apertura sessione: "+ e.getMessage();}
		        // Se ancora non ci sono errori
		        if (Session != null && strRet.equals("")) {
		            try {
		        		logger.info("Effettuo login");
		        		String strPin=Pin;
		        		// Pin must be non-null: null makes equals throw, and the catch below
		        		// reports it as a login error.
		        		if(strPin.equals("")) strPin=objCard.getModule().getDefaultPIN();
		        		LoginUser(Session,strPin);
		        	    	
	        	    	if(strRet.equals("")){
	        	    		int[] intTemplate = {0}; // CKA_CLASS
	        	    		Object[] objTemplate = {PKCS11Object.DATA};
	        	    		logger.info("Verifico presenza oggetto dati");
	        	    		if (ObjectExists(Session, intTemplate, objTemplate) != 1){
	        	    			logger.info("Oggetto dati assente provvedo a creazione");
			                	try {
			                		logger.info("Calcolo hash del buffer");
			                		// Hashed before padding, so the hash matches the one
			                		// createUserDataFile returns for the same record text.
			                		strUserHash = SHA1(strBuffer);
			                        if (strUserHash != ""){
			                        	//Setto il buffer dei dati
			                        	byte[] bufPDATA = new byte[400];
			                        	//Converto in array di byte la stringa da salvare su card
			                        	byte[] bufTempPDATA = strBuffer.getBytes("ISO-8859-1");
			                            for (int i=0;i<bufTempPDATA.length;i++)
			                            	bufPDATA[i]=bufTempPDATA[i];
			                            
			                            //Verifico che non esista già un PDATA
			                            int[] intTemplateCreate = {0, 3}; // CKA_CLASS, CKA_LABEL
			                            Object[] objTemplateCreate = {PKCS11Object.DATA, "PDATA"};
			                            logger.info("Verifico presenza PDATA");
			                            if (ObjectExists(Session, intTemplateCreate, objTemplateCreate) != 1){
			                            	logger.info("PDATA assente avvio creazione");
							            try
							            {	logger.info("Definizione template");
							                int[] intPrivateDataTemplate = {0, 1, 3, 17}; // CKA_CLASS, CKA_TOKEN, CKA_LABEL, CKA_VALUE
						                    Object[] objPrivateDataTemplate = {PKCS11Object.DATA,PKCS11Object.TRUE,"PDATA",bufPDATA};
						                    
						                    try
											{
						                    	logger.info("Avvio creazione");
						            			Session.createObject(intPrivateDataTemplate, objPrivateDataTemplate);
												// On success the hash is the result; the finally
												// block below logs out and closes the session.
												strRet = strUserHash;
											}
											catch (PKCS11Exception ex)
											{
												logger.error("Errore in fase di installazione PDATA: "+ex.getMessage());
												strRet = "KO-Errore in fase di installazione PDATA: "+ex.getMessage();
											}
							            }
							            catch (Exception ex) 
										{	logger.error("Errore in fase di creazione Template PDATA: "+ex.getMessage());
						                	strRet = "KO-Errore in fase di creazione Template PDATA: "+ex.getMessage();                    	
										}
			                        } 
			                        }
			                    }
			                	catch (NoSuchAlgorithmException ex)
			                    {logger.error("Errore in fase di installazione PDATA: "+ex.getMessage());	strRet = "KO-Errore in fase di installazione PDATA: "+ex.getMessage();
			                    }
			                	catch (UnsupportedEncodingException ex2)
			                    {	strRet = "KO-Errore in fase di installazione PDATA: "+ex2.getMessage();
			                    }
	        	    		}
	        	    		else{	logger.error("La card contiene gi\u00e0\u00a0 un PDATA"); strRet = "KO-La card contiene gi\u00e0\u00a0 un PDATA"; }
	        	    	}
		            }
		            catch (Exception ex)
					{
		            	logger.error("Errore in fase di Login: "+ex.getMessage());
		            	strRet="KO-Errore in fase di Login: "+ex.getMessage();}
	        	    finally{
	        			if (Session != null) {
	        				// al termine chiudo la sessione con la card
	        				try {Session.logout();} catch (PKCS11Exception ex) {}
	        				Session.close();
	        			}
	        	    }
		        }
    		}
    	} 
    	
    	catch (Exception ex)
    	{	strRet="KO-: "+ex.getMessage();
    	logger.error("Errore in fase di generazione PDATA: "+ex.getMessage());
    	}
    	finally{
    		if (strRet.equals(""))
    			strReturn=strUserHash;
    		else
    			strReturn=strRet;
    		logger.info("Valore di ritorno: "+strReturn);
        	logger.info("Fine createUserDataFileV2");
    	}
    	return strReturn;
    }	
	
	public static String createCSR(Card objCard, String PIN, String strTipoCSR, String KeyID, String Nome,
			String Cognome, String Organizzazione, String UnitaOrganizzativa1, String UnitaOrganizzativa2,
			String UnitaOrganizzativa3, String UnitaOrganizzativa4, String UnitaOrganizzativa5, String Localita,
			String SerialeUtente, String Titolo, String Email, String upn, String Description, String DateOfBirth,
			String HashPDATA, String OrgId) {
		// Full form, including the organization identifier OrgId.
		return _createCSR(objCard, PIN, strTipoCSR, KeyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1,
				UnitaOrganizzativa2, UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita,
				SerialeUtente, Titolo, Email, upn, Description, DateOfBirth, HashPDATA, OrgId);
	}

	public static String createCSR(Card objCard, String PIN, String strTipoCSR, String KeyID, String Nome,
			String Cognome, String Organizzazione, String UnitaOrganizzativa1, String UnitaOrganizzativa2,
			String UnitaOrganizzativa3, String UnitaOrganizzativa4, String UnitaOrganizzativa5, String Localita,
			String SerialeUtente, String Titolo, String Email, String upn, String Description, String DateOfBirth,
			String HashPDATA) {
		// Overload without OrgId, so no organization identifier goes into the DN.
		return createCSR(objCard, PIN, strTipoCSR, KeyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1,
				UnitaOrganizzativa2, UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita,
				SerialeUtente, Titolo, Email, upn, Description, DateOfBirth, HashPDATA, null);
	}

	public static String createCSR(Card objCard, String strTipoCSR, String KeyID, String Nome, String Cognome,
			String Organizzazione, String UnitaOrganizzativa1, String UnitaOrganizzativa2, String UnitaOrganizzativa3,
			String UnitaOrganizzativa4, String UnitaOrganizzativa5, String Localita, String SerialeUtente,
			String Titolo, String Email, String upn, String Description, String DateOfBirth, String HashPDATA) {
		// Empty PIN overload; the empty string is passed unchanged to the private-key lookup in
		// _createCSR.
		return createCSR(objCard, "", strTipoCSR, KeyID, Nome, Cognome, Organizzazione, UnitaOrganizzativa1,
				UnitaOrganizzativa2, UnitaOrganizzativa3, UnitaOrganizzativa4, UnitaOrganizzativa5, Localita,
				SerialeUtente, Titolo, Email, upn, Description, DateOfBirth, HashPDATA);
	}
	
    /**
     * Crea il CSR firmato con la chiave indicata da KeyID.
     * @param objCard Card
     * @param PIN PIN della carta
     * @param strTipoCSR Tipo di certificato (se inizia con "FIRMA" viene costruito il DN di firma)
     * @param KeyID id della chiave
     * @param DateOfBirth data in formato GG/MM/AAAA
     * @return contenuto CSR in base64 oppure KO- con la descrizione dell'errore
     */
	private static String _createCSR(Card objCard, String PIN, String strTipoCSR, String KeyID, String Nome, String Cognome, String Organizzazione, 
			String UnitaOrganizzativa1, String UnitaOrganizzativa2, String UnitaOrganizzativa3, String UnitaOrganizzativa4, String UnitaOrganizzativa5, String Localita, String SerialeUtente, 
			String Titolo, String Email, String upn, String Description, String DateOfBirth, String HashPDATA, String OrgId) {
			// Cleans every DN field and opens a session without login. It rebuilds the RSA public
			// key from the token's modulus and exponent, and gets the private key through an
			// ArubaKey with PIN. It then adds an extensionRequest holding the subject alternative
			// name and, when present, the date of birth, and signs a PKCS#10 request. Returns the
			// Base64 DER of the request or a KO- text.
			String strReturn="";
			String strRet="";
			
			// stampa sul log di tutti i dati necessari x formare la stringa DN
			PellaVelLogger.get().debug("createCSR dump:");
			PellaVelLogger.get().debug("    TipoCSR="+strTipoCSR);
			PellaVelLogger.get().debug("    KeyID="+KeyID);
			PellaVelLogger.get().debug("    Nome="+Nome);
			PellaVelLogger.get().debug("    Cognome="+Cognome);
			PellaVelLogger.get().debug("    Organizzazione="+Organizzazione);
			PellaVelLogger.get().debug("    UnitaOrganizzativa1="+UnitaOrganizzativa1);
			PellaVelLogger.get().debug("    UnitaOrganizzativa2="+UnitaOrganizzativa2);
			PellaVelLogger.get().debug("    UnitaOrganizzativa3="+UnitaOrganizzativa3);
			PellaVelLogger.get().debug("    UnitaOrganizzativa4="+UnitaOrganizzativa4);
			PellaVelLogger.get().debug("    UnitaOrganizzativa5="+UnitaOrganizzativa5);
			PellaVelLogger.get().debug("    Localita="+Localita);
			PellaVelLogger.get().debug("    SerialeUtente="+SerialeUtente);
			PellaVelLogger.get().debug("    Titolo="+Titolo);
			PellaVelLogger.get().debug("    Email="+Email);
			PellaVelLogger.get().debug("    upn="+upn);
			PellaVelLogger.get().debug("    Description="+Description);
			PellaVelLogger.get().debug("    DateOfBirth="+DateOfBirth);
			PellaVelLogger.get().debug("    HashPDATA="+HashPDATA);
			PellaVelLogger.get().debug("    OrgId="+OrgId);

			
			//1. Controllo presenza almeno uno dei parametri
			boolean bNoData = true;
			// Each DN field has its attribute prefix removed and its DN special characters
			// escaped, and counts as data only if something is left. Email, HashPDATA and
			// DateOfBirth do not count. Example: SERIALNUMBER=X1 becomes X1.
			if(SerialeUtente != null && !SerialeUtente.isEmpty()) {
				// se stringa non vuota controllo 
				SerialeUtente = SerialeUtente.replace("SERIALNUMBER=", "");
				SerialeUtente = removeIllegalChars(SerialeUtente);
				if(!SerialeUtente.isEmpty()) bNoData = false;
			}
			
			if(Cognome != null && !Cognome.isEmpty()) {
				// se stringa non vuota controllo 
				Cognome = Cognome.replace("SURNAME=", "");
				Cognome = removeIllegalChars(Cognome);
				if(!Cognome.isEmpty()) bNoData = false;
			}

			if(Nome != null && !Nome.isEmpty()) {
				// se stringa non vuota controllo 
				Nome = Nome.replace("GIVENNAME=", "");
				Nome = removeIllegalChars(Nome);
				if(!Nome.isEmpty()) bNoData = false;
			}
			
			if(Titolo != null && !Titolo.isEmpty()) {
				// se stringa non vuota controllo 
				Titolo = Titolo.replace("T=", "");
				Titolo = removeIllegalChars(Titolo);
				if(!Titolo.isEmpty()) bNoData = false;
			}
			
			if(Localita != null && !Localita.isEmpty()) {
				// se stringa non vuota controllo 
				Localita = Localita.replace("C=", "");
				Localita = removeIllegalChars(Localita);
				if(!Localita.isEmpty()) bNoData = false;
			}
			
			if(Organizzazione != null && !Organizzazione.isEmpty()) {
				// se stringa non vuota controllo 
				Organizzazione = Organizzazione.replace("O=", "");
				Organizzazione = removeIllegalChars(Organizzazione);
				if(!Organizzazione.isEmpty()) bNoData = false;
			}
			
			if(OrgId != null && !OrgId.isEmpty()) {
				// se stringa non vuota controllo 
				OrgId = OrgId.replace("O=", "");
				OrgId = removeIllegalChars(OrgId);
				if(!OrgId.isEmpty()) bNoData = false;
			}

			if(UnitaOrganizzativa5 != null && !UnitaOrganizzativa5.isEmpty()) {
				// se stringa non vuota controllo
				UnitaOrganizzativa5 = UnitaOrganizzativa5.replace("OU=", "");
				UnitaOrganizzativa5 = removeIllegalChars(UnitaOrganizzativa5);
				if(!UnitaOrganizzativa5.isEmpty()) bNoData = false;
			}

			if(UnitaOrganizzativa4 != null && !UnitaOrganizzativa4.isEmpty()) {
				// se stringa non vuota controllo
				UnitaOrganizzativa4 = UnitaOrganizzativa4.replace("OU=", "");
				UnitaOrganizzativa4 = removeIllegalChars(UnitaOrganizzativa4);
				if(!UnitaOrganizzativa4.isEmpty()) bNoData = false;
			}
			
			if(UnitaOrganizzativa3 != null && !UnitaOrganizzativa3.isEmpty()) {
				// se stringa non vuota controllo
				UnitaOrganizzativa3 = UnitaOrganizzativa3.replace("OU=", "");
				UnitaOrganizzativa3 = removeIllegalChars(UnitaOrganizzativa3);
				if(!UnitaOrganizzativa3.isEmpty()) bNoData = false;
			}
			
			if(UnitaOrganizzativa2 != null && !UnitaOrganizzativa2.isEmpty()) {
				// se stringa non vuota controllo
				UnitaOrganizzativa2 = UnitaOrganizzativa2.replace("OU=", "");
				UnitaOrganizzativa2 = removeIllegalChars(UnitaOrganizzativa2);
				if(!UnitaOrganizzativa2.isEmpty()) bNoData = false;
			}

			if(UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.isEmpty()) {
				// se stringa non vuota controllo
				UnitaOrganizzativa1 = UnitaOrganizzativa1.replace("OU=", "");
				UnitaOrganizzativa1 = removeIllegalChars(UnitaOrganizzativa1);
				if(!UnitaOrganizzativa1.isEmpty()) bNoData = false;
			}
			
			if(Description != null && !Description.isEmpty()) {
				// se stringa non vuota controllo
				Description = Description.replace("2.5.4.13=", "");
				Description = removeIllegalChars(Description);
				if(!Description.isEmpty()) bNoData = false;
			}
			
			// se tutti i campi sono vuoti
			if (bNoData) {
				strReturn = "KO-Errore generale: parametri non validi per la creazione del CSR.";
			}
			else {
				// A null Email becomes empty so that the alternative name below can be built; an
				// empty address still produces an rfc822Name entry.
				if(Email==null) Email="";
		    	try{
		    		if (objCard != null) {
				        // apertura sessione e controllo risultato
				        PKCS11Session Session = null;
				        try{
					        refreshCard(objCard);
				        	Session = objCard.getSlot().openSession(6, null, null);
				        } catch (PKCS11Exception e) {
				        	logger.error("rrore in fase di apertura sessione", e);
				        	strRet = "KO-Errore in fase di apertura sessione: "+e.getMessage();
				        }
						// The session is never logged in here: the public-key search runs without
						// login, and only the private-key access below uses PIN.
						if (Session != null && strRet.equals("")) {
					    	try {
		
					    		int[] intTemplate = {0, 258}; // CKA_CLASS, CKA_ID
					    		Object[] objTemplate = {PKCS11Object.PUBLIC_KEY, KeyID};
					    		PKCS11Object objFound = null;
					    		try
					    		{
					    			Session.findObjectsInit(intTemplate, objTemplate);
									objFound = Session.findObject();
					    			Session.findObjectsFinal();
								}
								catch(PKCS11Exception ex){
									logger.error("Errore in fase di recupero chiave pubblica", ex);
									strRet = "KO-" +
											CardUtils.class.getName() + "-" +
											"Errore in fase di ricerca chiave pubblica: "+ex.getMessage();
								}
					    		if (strRet.equals("")) {
						    		if (objFound != null) {
						            	//Strutture dati utilizzate per il CSR
						            	PublicKey objPubKey = null;
						    			PrivateKey objPriKey = null;
						    			try {
							        		try {
							        			// The modulus is read as unsigned bytes (signum 1)
							        			// so that its top bit is not taken as a sign.
							        			// getPositiveValue reads the exponent's encoding as
							        			// unsigned for the same reason.
							        			BigInteger modulus = new BigInteger(1, objFound.getByteArrayAttributeValue(288)); // CKA_MODULUS
							        			BigInteger exponent = new ASN1Integer(objFound.getBigIntegerAttributeValue(290)).getPositiveValue(); // CKA_PUBLIC_EXPONENT
			
					        					RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(modulus, exponent);
					        					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					        			
					        					objPubKey = keyFactory.generatePublic(rsaKeySpec);
					        		        } catch (NoSuchAlgorithmException e) {
												logger.error("Errore in fase di recupero chiave pubblica", e);
												strRet = "KO-" +
														CardUtils.class.getName() + "-" +
														"Errore in fase di recupero chiave pubblica: "+e.getMessage();
											} catch (InvalidKeySpecException e) {
												logger.error("Errore in fase di recupero chiave pubblica", e);
												strRet = "KO-" +
														CardUtils.class.getName() + "-" +
														"Errore in fase di recupero chiave pubblica: "+e.getMessage();											
											} 
											catch (Exception e) {
												logger.error("Errore in fase di recupero chiave pubblica", e);
												strRet = "KO-" +
														CardUtils.class.getName() + "-" +
														"Errore in fase di recupero chiave pubblica: "+e.getMessage();											
											}
							        		
							        		//recupero chiave privata
							        		String ralvanex_alias = "P11_" + objCard.getModule().getName() + "_" 
				        							+ objCard.getSerial() + "_"
				        							+ ((NativePKCS11Slot) objCard.getSlot()).getNativeID() + "_"
				        							+ new String(Hex.encode(KeyID.getBytes())).toUpperCase();
							        		
							        		try {
						    					// instanzia la chiave privata
						    					ArubaKey key;
						    					key = new ArubaKey(ralvanex_alias, null, null);
						    					// PIN must be non-null here; an empty PIN from the
						    					// shorter overloads is passed unchanged.
						    					key.setPin(PIN.toCharArray());
						    					
						    					TokenSpi tk = key.getToken();
						    					// Every object the token lists under type code 12 is
						    					// scanned, and its hex-decoded object ID is compared
						    					// with KeyID. With no break in the loop, the private
						    					// key of the last match is kept.
						    					String[] cert_alias = TokenHelper.listObjects(tk, null, (byte) 12);
						    					for(String alias : cert_alias)
						    					{
						    						if(KeyID.equals(new String(Hex.decode(TokenHelper.getObjectID(tk, alias)))))
						
						    							objPriKey = TokenHelper.getPrivateKeyByAlias(tk, alias);
						    					}
						    					
							        		} catch (Exception ex) {
												logger.error("Errore in fase di recupero chiave privata", ex);
												strRet = "KO-" +
														CardUtils.class.getName() + "-" +
														"Errore in fase di recupero chiave privata: "+ex.getMessage();
											}
						    			} catch (Exception ex) {
						    				logger.error("Errore in fase di recupero chiave", ex);
						    				strRet = "KO-" +
						    						CardUtils.class.getName() + "-" +
						    						"Errore in fase di recupero chiave: "+ex.getMessage();
						    			}
			
						        		try {
					    					// costruisco e inserisco l'estensione con l'indirizzo e-mail
					    					GeneralNames subjectAltName = new GeneralNames(new GeneralName(1, Email.toLowerCase().replace("\"", "")));
					    					Vector oids = new Vector();
		
					    					Vector values = new Vector();
					    					oids.add(X509Extension.subjectAlternativeName);
					    					values.add(new X509Extension(false, new DEROctetString(subjectAltName)));
											
					    					// se ho la data di nascita, allora la inserisco
					    					if (DateOfBirth != null && !DateOfBirth.equals("") && DateOfBirth.matches("^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$")){
					    						oids.add(X509Extension.subjectDirectoryAttributes);
					    						
					    						ASN1EncodableVector objVec = new ASN1EncodableVector();
											 
					    						// Example: 15/03/1980 becomes 19800315000000Z, a
					    						// GeneralizedTime at midnight UTC.
					    						DateOfBirth = new SimpleDateFormat("yyyyMMdd").format(new SimpleDateFormat("dd/MM/yyyy").parse(DateOfBirth)) + "000000Z";
					    						objVec.add(new DERGeneralizedTime(DateOfBirth));
					    						Attribute objDOBAttr= new Attribute(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.9.1"),
					    								new DERSet(objVec));
		
					    						Vector<Attribute> objVecL = new Vector<Attribute>();
					    						objVecL.add(objDOBAttr);
					    						SubjectDirectoryAttributes objSDA = new SubjectDirectoryAttributes(objVecL);
					    						values.add(new X509Extension(false, new DEROctetString(objSDA)));
					    					}
		
					    					// aggiunta estensioni al CSR
					    					X509Extensions objExtensions = new X509Extensions(oids, values);
					    					// The extensions are carried in a PKCS#9
					    					// extensionRequest attribute, which is how a PKCS#10
					    					// request asks for certificate extensions.
					    					Attribute objAttribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,new DERSet(objExtensions));
					    											    								    															   	    					
					    					X500Principal objPrincipal = null;
											String strDN = "";
											// Signature DN, in order: SERIALNUMBER, C, CN as
											// surname space given name, GIVENNAME, SURNAME, T, O,
											// the OrgId attribute, OU 5 down to 1, and the
											// Description attribute. Example: serial X1, C IT,
											// Nome AAA and Cognome BBB give SERIALNUMBER=X1, C=IT,
											// CN=BBB AAA, GIVENNAME=AAA, SURNAME=BBB.
											if (strTipoCSR.startsWith("FIRMA")) {
		
												if (SerialeUtente != null && !SerialeUtente.equals("")){
													strDN = strDN + "SERIALNUMBER="+SerialeUtente;
												}
		
												if (Localita != null && !Localita.equals("")){
													strDN = strDN + ", C="+Localita;
												}
		
												if (Nome != null && !Nome.equals("")
														&& Cognome != null && !Cognome.equals("")) {
													strDN = strDN + ", CN=" + Cognome + " " + Nome;
												}
		
												if (Nome != null && !Nome.equals("")) {
													strDN = strDN + ", GIVENNAME=" + Nome;
												}
		
												if (Cognome != null && !Cognome.equals("")) {
													strDN = strDN + ", SURNAME=" + Cognome;
												}
		
												if (Titolo != null && !Titolo.equals("")) {
													strDN = strDN + ", T=" + Titolo;
												}
		
												if (Organizzazione != null && !Organizzazione.equals("")) {
													strDN = strDN + ", O="+Organizzazione;
												}
												
												if (OrgId != null && !OrgId.equals("")) {
													strDN = strDN + ", 2.5.4.97="+OrgId;
												}
		
												if (UnitaOrganizzativa5 != null && !UnitaOrganizzativa5.equals("")) {
													strDN = strDN + ", OU="+UnitaOrganizzativa5;
												}
				
												if (UnitaOrganizzativa4 != null && !UnitaOrganizzativa4.equals("")) {
													strDN = strDN + ", OU="+UnitaOrganizzativa4;
												}
		
												if (UnitaOrganizzativa3 != null && !UnitaOrganizzativa3.equals("")) {
													strDN = strDN + ", OU="+UnitaOrganizzativa3;
												}
		
												if (UnitaOrganizzativa2 != null && !UnitaOrganizzativa2.equals("")) {
													strDN = strDN + ", OU="+UnitaOrganizzativa2;
												}
		
												if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.equals("")) {
													strDN = strDN + ", OU="+UnitaOrganizzativa1;
												}

												if (Description != null && !Description.equals("")) {
													strDN = strDN + ", 2.5.4.13="+Description;
												}
											}
											else {
		
												// Other request types put in CN the user serial, a
												// slash, the card serial, a dot and HashPDATA, for
												// example X1/123.abc, and CN appears only when both
												// the user serial and the hash are set. Only the
												// first OU is used; OrgId and Description are left
												// out.
												if (SerialeUtente != null && !SerialeUtente.equals("")){
													strDN = strDN + "SERIALNUMBER="+SerialeUtente;
												}
		
												if (Localita != null && !Localita.equals("")){
													strDN = strDN + ", C="+Localita;
												}
		
												if (SerialeUtente != null && !SerialeUtente.equals("")
														&& HashPDATA != null && !HashPDATA.equals("")) {
													strDN = strDN + ", CN=" + SerialeUtente + "/" + objCard.getSerial() + "." + HashPDATA;
												}
												
												if (Nome != null && !Nome.equals("")) {
													strDN = strDN+", GIVENNAME="+Nome;
												}
		
												if (Cognome != null && !Cognome.equals("")) {
													strDN = strDN+", SURNAME="+Cognome;
												}
		
												if (Titolo != null && !Titolo.equals("")) {
													strDN = strDN+", T="+Titolo;
												}
								
												if (Organizzazione != null && !Organizzazione.equals("")) {
													strDN=strDN+", O="+Organizzazione;
												}
								
												if (UnitaOrganizzativa1 != null && !UnitaOrganizzativa1.equals("")) {
													strDN = strDN+", OU="+UnitaOrganizzativa1;
												}
											}


											// When SERIALNUMBER is absent the DN starts with a
											// separator, which is cut off here.
											if (strDN.startsWith(", ")) {
												strDN = strDN.substring(2);
											}

											// Double quotes are removed from the whole DN before
											// it is parsed.
											strDN = strDN.replace("\"", "");

											objPrincipal = new X500Principal(formatPlus(strDN));
					    					try {
					    						
					    						// --------------------------------------------------------- con BC -----------------------------------------
				    							PKCS10CertificationRequestBuilder requestBuilder =
				    									new JcaPKCS10CertificationRequestBuilder(objPrincipal, objPubKey);
				    							
				    							requestBuilder.addAttribute(objAttribute.getAttrType(),
				    									objAttribute.getAttributeValues());					    								    							
				    							// The request is signed with SHA1withRSA using the
				    							// token private key, through the provider returned
				    							// by getSellatecProvider. The result is the
				    							// DER-encoded request.
				    							PKCS10CertificationRequestHolder P10Req = requestBuilder.build(
				    									new JcaContentSignerBuilder("SHA1WithRSAEncryption")
				    									.setProvider(SellatecSingleton.getSellatecProvider())									
				    									.build(objPriKey));
				    							
				    							byte[] objCSR = P10Req.getEncoded();
				    							// --------------------------------------------------------------------------------------------------------------------
		
					    						// codifico in base64 la richiesta e la restituisco
					    						if (objCSR != null) {
					    							strRet = new String(Base64.encode(objCSR));
					    						}
					    					} catch (Exception ex) {
												logger.error("Errore in fase di costruzione del CSR", ex);
												strRet = "KO-" +
														CardUtils.class.getName() + "-" +
														"Errore in fase di costruzione del CSR: "+ex.getMessage();
											}
					    				} catch (Exception ex) {
											logger.error("Errore in fase di costruzione del CSR", ex);
											strRet = "KO-" +
													CardUtils.class.getName() + "-" +
													"Errore in fase di costruzione del CSR: "+ex.getMessage();
										}
						    		}else{strRet = "KO-" +
											CardUtils.class.getName() + "-" +
											"Nessuna chiave pubblica corrispondente al keyID passato trovata";}
					    			}
					    		} catch (Exception ex) {
		            			logger.error("Errore in fase di Login", ex);
					            strRet = "KO-" +
                                    CardUtils.class.getName() + "-" +
                                    "Errore in fase di Login: " +
                                    ex.getMessage();
								} finally {
		            			//se esiste la sessione
		            			if (Session != null) {
		            				// al termine chiudo la sessione con la card
		            				try {
		            					try {
		            						Session.logout();
		            					} catch (PKCS11Exception ex) {
		            					}
		            					Session.close();
		            				} catch (Exception e) {}
		            			}
		            		}
		        	    }
		    		}
		    	} catch (PKCS11Exception ex) {
					strRet = "KO-" +
							CardUtils.class.getName() + "-" +
							ex.getMessage();
				} finally {
		    		// A null card leaves strRet empty, so the method then returns an empty string.
		    		strReturn = strRet;
		    	}
			}
	    	return strReturn;	    	
		}
	
	public static String createCSR_CNS(Card objCard, String SerialNumber, String KeyID, String Country, String CommonName, String GivenName, String Surname,
			String Organization, String OrganizationUnit, String DateOfBirth, String Email, String HashPDATA, String Title, String SmartLogOn){
		// Empty PIN overload; the empty string reaches the private-key lookup unchanged.
		return _createCSR_CNS(objCard, "", SerialNumber, KeyID, Country, CommonName, GivenName, Surname,
				Organization, OrganizationUnit, DateOfBirth, Email, HashPDATA, Title, SmartLogOn);
	}
	
	public static String createCSR_CNS(Card objCard, String PIN, String SerialNumber, String KeyID, String Country, String CommonName, String GivenName, String Surname,
			String Organization, String OrganizationUnit, String DateOfBirth, String Email, String HashPDATA, String Title, String SmartLogOn){
		return _createCSR_CNS(objCard, PIN, SerialNumber, KeyID, Country, CommonName, GivenName, Surname,
				Organization, OrganizationUnit, DateOfBirth, Email, HashPDATA, Title, SmartLogOn);
	
	}
	
	/**
	 * CNS form of _createCSR: the same flow, with a fixed DN layout and an optional second
	 * alternative name. It returns early with KO- for a null card, for all-empty DN fields and for
	 * a session that fails to open. The CommonName argument is not used to build the DN.
	 */
	private static String _createCSR_CNS(Card objCard, String PIN, String SerialNumber, String KeyID, String Country,
			String CommonName, String GivenName, String Surname, String Organization, String OrganizationUnit,
			String DateOfBirth, String Email, String HashPDATA, String Title, String SmartLogOn) {
		// stampa sul log di tutti i dati necessari x formare la stringa DN
		PellaVelLogger.get().debug("createCSR_CNS dump:");
		PellaVelLogger.get().debug("    SerialNumber="+SerialNumber);
		PellaVelLogger.get().debug("    KeyID="+KeyID);
		PellaVelLogger.get().debug("    Country="+Country);
		PellaVelLogger.get().debug("    CommonName="+CommonName);
		PellaVelLogger.get().debug("    GivenName="+GivenName);
		PellaVelLogger.get().debug("    Surname="+Surname);
		PellaVelLogger.get().debug("    Organization="+Organization);
		PellaVelLogger.get().debug("    OrganizationUnit="+OrganizationUnit);
		PellaVelLogger.get().debug("    DateOfBirth="+DateOfBirth);
		PellaVelLogger.get().debug("    Email="+Email);
		PellaVelLogger.get().debug("    HashPDATA="+HashPDATA);
		PellaVelLogger.get().debug("    Title="+Title);
		PellaVelLogger.get().debug("    SmartLogOn="+SmartLogOn);

		if(objCard == null) return "KO-oggetto card non valido";

		//1. Controllo presenza almeno uno dei parametri
		boolean bNoData = true;
		if(SerialNumber != null && !SerialNumber.isEmpty()) {
			// se stringa non vuota controllo
			SerialNumber = SerialNumber.replace("SERIALNUMBER=", "");
			SerialNumber = removeIllegalChars(SerialNumber);
			if(!SerialNumber.isEmpty()) bNoData = false;
		}

		if(GivenName != null && !GivenName.isEmpty()) {
			// se stringa non vuota controllo
			GivenName = GivenName.replace("GIVENNAME=", "");
			GivenName = removeIllegalChars(GivenName);
			if(!GivenName.isEmpty()) bNoData = false;
		}

		if(Surname != null && !Surname.isEmpty()) {
			// se stringa non vuota controllo
			Surname = Surname.replace("SURNAME=", "");
			Surname = removeIllegalChars(Surname);
			if(!Surname.isEmpty()) bNoData = false;
		}

		if(Organization != null && !Organization.isEmpty()) {
			// se stringa non vuota controllo
			Organization = Organization.replace("O=", "");
			Organization = removeIllegalChars(Organization);
			if(!Organization.isEmpty()) bNoData = false;
		}

		if(OrganizationUnit != null && !OrganizationUnit.isEmpty()) {
			// se stringa non vuota controllo
			OrganizationUnit = OrganizationUnit.replace("OU=", "");
			OrganizationUnit = removeIllegalChars(OrganizationUnit);
			if(!OrganizationUnit.isEmpty()) bNoData = false;
		}

		if(Country != null && !Country.isEmpty()) {
			// se stringa non vuota controllo
			Country = Country.replace("C=", "");
			Country = removeIllegalChars(Country);
			if(!Country.isEmpty()) bNoData = false;
		}

		if(Title != null && !Title.isEmpty()) {
			// se stringa non vuota controllo
			Title = Title.replace("T=", "");
			Title = removeIllegalChars(Title);
			if(!Title.isEmpty()) bNoData = false;
		}

		// se tutti i campi sono vuoti
		if (bNoData) {
			return "KO-parametri non validi per la creazione del CSR: SerialNumber, GivenName, Surname, Organization, OrganizationUnit, Country, Title non possono essere tutti nulli";
		}

		if(Email==null) Email="";
		String strRet="";
		try{
			// apertura sessione e controllo risultato
			PKCS11Session Session = null;
			try{
				refreshCard(objCard);
				Session = objCard.getSlot().openSession(6, null, null);
			} catch (PKCS11Exception e) {
				logger.error("rrore in fase di apertura sessione", e);
				// altrimenti notifica errore
				strRet = "KO-Errore in fase di apertura sessione: "+e.getMessage();
				return strRet;
			}
			if (Session != null) {
				try{
					//controllo esistenza chiave pubblica
					int[] intTemplate = {0, 258}; // CKA_CLASS, CKA_ID
					Object[] objTemplate = {PKCS11Object.PUBLIC_KEY, KeyID};

					// All public keys with CKA_ID KeyID are collected first. The loop below reads
					// each ID again as UTF-8 and keeps the index of the last one that equals
					// KeyID.
					PKCS11Object[] objFound = null;
					try {
						List<PKCS11Object> lstObj = new ArrayList<PKCS11Object>();
						Session.findObjectsInit(intTemplate, objTemplate);
						PKCS11Object obj = null;
						while ((obj = Session.findObject()) != null) {
							lstObj.add(obj);
						}
						objFound = lstObj.toArray(new PKCS11Object[lstObj.size()]);
						Session.findObjectsFinal();
					} catch (PKCS11Exception ex){
						logger.error(ex.getMessage(), ex);
						strRet = "KO-"+ex.getMessage();
					}
					if (strRet.equals("")){
						if (objFound != null) {
							// verifica che tra gli oggetti trovati ci sia l'id richiesto
							int keyIndex = -1;
							for (int j =0; j< objFound.length; j++) {
								// UTF-8 is always available, so UnsupportedEncodingException
								// cannot occur here; the outer catch covers the checked type.
								String id = new String(objFound[j].getByteArrayAttributeValue(258), "UTF-8"); // CKA_ID
								if (id.equals(KeyID)) {
									keyIndex = j;
								}
							}

							if (keyIndex >= 0) {
								//Strutture dati utilizzate per il CSR
								PublicKey objPubKey = null;
								PrivateKey objPriKey = null;
								try {
									try {
										BigInteger modulus = new BigInteger(1, objFound[keyIndex].getByteArrayAttributeValue(288)); // CKA_MODULUS
										BigInteger exponent = new ASN1Integer(objFound[keyIndex].getBigIntegerAttributeValue(290)).getPositiveValue(); // CKA_PUBLIC_EXPONENT
										RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(modulus, exponent);
										KeyFactory keyFactory = KeyFactory.getInstance("RSA");

										objPubKey = keyFactory.generatePublic(rsaKeySpec);
									} catch (NoSuchAlgorithmException e) {
										strRet = "KO-"+e.getMessage();
									} catch (InvalidKeySpecException e) {
										strRet = "KO-"+e.getMessage();
									} catch (Exception e) {
										strRet = "KO-"+e.getMessage();
									}

									String ralvanex_alias = "P11_" + objCard.getModule().getName() + "_"
											+ objCard.getSerial() + "_"
											+ ((NativePKCS11Slot) objCard.getSlot()).getNativeID() + "_"
											+ new String(Hex.encode(KeyID.getBytes())).toUpperCase();
									//recupero chiave privata
									try {
										// instanzia la chiave privata
										ArubaKey key = new ArubaKey(ralvanex_alias, null, null);
										key.setPin(PIN.toCharArray());

										TokenSpi tk = key.getToken();
										String[] cert_alias = TokenHelper.listObjects(tk, null, (byte) 12);
										for (String alias : cert_alias)
										{
											// Unlike _createCSR, this loop stops at the first
											// object whose decoded ID equals KeyID.
											if(KeyID.equals(new String(Hex.decode(TokenHelper.getObjectID(tk, alias)))))
											{
												objPriKey = TokenHelper.getPrivateKeyByAlias(tk, alias);
												break;
											}
										}
									} catch (Exception ex) {
										logger.error("Errore in fase di recupero chiave privata: ", ex);
										strRet = "KO-" + CardUtils.class.getName() + "-" + "Errore in fase di recupero chiave privata: "+ex.getMessage();
									}
								} catch (Exception ex) {
									logger.error(ex.getMessage(), ex);
									strRet = "KO-"+ex.getMessage();
								}

								try{
									// costruisco e inserisco l'estensione con l'indirizzo e-mail
									// ed eventualmente l'OtherName con lo UPN per lo smart card logon
									GeneralNames subjectAltName = null;

									// A non-blank SmartLogOn adds an OtherName after the e-mail
									// entry: a SEQUENCE of the fixed OID and the value as an
									// explicitly tagged [0] UTF8String.
									if(SmartLogOn != null && !SmartLogOn.trim().equals(""))
									{
										DERSequence SmartLogOnNameSequence = new DERSequence(
												new ASN1Encodable[] {
														new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"),
														new DERTaggedObject(true, 0, new DERUTF8String(SmartLogOn))
												}
										);

										GeneralName SmartLogOnName = new GeneralName(GeneralName.otherName, SmartLogOnNameSequence);
										GeneralName EmailName = new GeneralName(GeneralName.rfc822Name, Email.toLowerCase().replace("\"", ""));

										subjectAltName = new GeneralNames(new DERSequence(new GeneralName[]{EmailName,SmartLogOnName}));
									}
									else
									{
										subjectAltName = new GeneralNames(new GeneralName(GeneralName.rfc822Name, Email.toLowerCase().replace("\"", "")));
									}

									Vector oids = new Vector();
									Vector values = new Vector();

									oids.add(X509Extension.subjectAlternativeName);
									values.add(new X509Extension(false, new DEROctetString(subjectAltName)));

									// se ho la data di nascita, allora la inserisco
									if (DateOfBirth != null && !DateOfBirth.equals("") && DateOfBirth.matches("^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$")){
										oids.add(X509Extension.subjectDirectoryAttributes);

										ASN1EncodableVector objVec = new ASN1EncodableVector();

										DateOfBirth = new SimpleDateFormat("yyyyMMdd").format(new SimpleDateFormat("dd/MM/yyyy").parse(DateOfBirth)) + "000000Z";
										objVec.add(new DERGeneralizedTime(DateOfBirth));
										Attribute objDOBAttr= new Attribute(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.9.1"),
												new DERSet(objVec));

										Vector<Attribute> objVecL = new Vector<Attribute>();
										objVecL.add(objDOBAttr);
										SubjectDirectoryAttributes objSDA = new SubjectDirectoryAttributes(objVecL);
										values.add(new X509Extension(false, new DEROctetString(objSDA)));
									}

									// aggiunta estensioni al CSR
									X509Extensions objExtensions = new X509Extensions(oids, values);
									Attribute objAttribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,new DERSet(objExtensions));
									X500Principal objPrincipal = null;
									String strDN = "";

									// DN order: SERIALNUMBER, C, CN, GIVENNAME, SURNAME, T, O, OU.
									// Example: SerialNumber X1, Country IT, card serial 123 and
									// HashPDATA h give SERIALNUMBER=X1, C=IT, CN=X1/123.h.
									if (SerialNumber != null && !SerialNumber.equals("")){
										strDN = strDN + "SERIALNUMBER="+SerialNumber;
									}

									if (Country != null && !Country.equals("")){
										strDN = strDN + ", C="+Country;
									}

									if (SerialNumber != null && !SerialNumber.equals("")
											&& HashPDATA != null && !HashPDATA.equals("")) {
										strDN = strDN + ", CN=" + SerialNumber + "/" + objCard.getSerial() + "." + HashPDATA;
									}

									if (GivenName != null && !GivenName.equals("")) {
										strDN = strDN+", GIVENNAME="+GivenName;
									}

									if (Surname != null && !Surname.equals("")) {
										strDN = strDN+", SURNAME="+Surname;
									}

									if (Title != null && !Title.equals("")) {
										strDN = strDN+", T="+Title;
									}

									if (Organization != null && !Organization.equals("")) {
										strDN = strDN+", O="+Organization;
									}

									if (OrganizationUnit != null && !OrganizationUnit.equals("")) {
										strDN = strDN+", OU="+OrganizationUnit;
									}

									if (strDN.startsWith(", ")) {
										strDN = strDN.substring(2);
									}

									strDN = strDN.replace("\"", "");

									objPrincipal = new X500Principal(formatPlus(strDN));
									try
									{
										// --------------------------------------------------------- con BC -----------------------------------------
										PKCS10CertificationRequestBuilder requestBuilder =
												new JcaPKCS10CertificationRequestBuilder(objPrincipal, objPubKey);

										requestBuilder.addAttribute(objAttribute.getAttrType(),
												objAttribute.getAttributeValues());
										PKCS10CertificationRequestHolder P10Req = requestBuilder.build(
												new JcaContentSignerBuilder("SHA1WithRSAEncryption")
														.setProvider(SellatecSingleton.getSellatecProvider())
														.build(objPriKey));

										byte[] objCSR = P10Req.getEncoded();
										// --------------------------------------------------------------------------------------------------------------------

										// codifico in base64 la richiesta e la restituisco
										if (objCSR != null) {
											strRet = new String(Base64.encode(objCSR));
										}
									}
									catch (Exception ex)
									{
										logger.error(ex.getMessage(), ex);
										strRet = "KO-"+ex.getMessage();
									}
								}
								catch (Exception ex)
								{
									logger.error(ex.getMessage(), ex);
									strRet = "KO-"+ex.getMessage();
								}
							} else
							{strRet = "KO-Nessuna chiave pubblica corrispondente al keyID passato trovata";}
						} else
						{strRet = "KO-Nessuna chiave pubblica corrispondente al keyID passato trovata";}
					}
				} catch (Exception ex)
				{
					logger.error(ex.getMessage(), ex);
					strRet = "KO-"+ex.getMessage();
				} finally {
					if (Session != null) {
						// al termine chiudo la sessione con la card
						try{
							try {Session.logout();} catch (PKCS11Exception ex) {}

							Session.close();
						} catch (Exception e){}
					}
				}
				// The result is returned from inside the try; the line after this block covers a
				// session that is null.
				return strRet;
			}
			return "KO-Errore in fase di apertura sessione";
		} catch (PKCS11Exception ex)
		{
			logger.error(ex.getMessage(), ex);
			strRet = "KO-"+ex.getMessage();
		}
		return strRet;
	}
	
	/**
	 * Applica l'escape ai caratteri speciali del DN e rimuove gli spazi finali non protetti
	 */
	protected static String removeIllegalChars(String inputString) {
		// Escapes DN special characters that are not yet escaped and trims unescaped surrounding
		// spaces. Examples: Rossi, M becomes Rossi\, M; #abc becomes \#abc; a space followed by
		// abc and a space becomes a backslash, a space and abc. null and empty input both give an
		// empty string.
		if(inputString == null) return "";
		if(inputString.isEmpty()) return "";
		
		String outputString = "";
		
		// An input that already starts with an escaped space or # is passed through unchanged, so
		// calling the method again does not escape it twice.
		if(inputString.startsWith("\\ ") || inputString.startsWith("\\#")) {
			// se stringa inizia con \  o \#
			// vuol dire che è già stata gestita una prima volta. Non fare niente.
			// Riporta la sotto stringa in outputString.
			outputString = inputString.substring(0, 2);
			inputString = inputString.substring(2);
		}
		else if(inputString.startsWith(" ") || inputString.startsWith("#")) {
			// se stringa inizia con spazio o # aggiungi prima \
			// Riporta la sotto stringa in outputString (Nota: non in inputString).
			outputString = "\\"+inputString.substring(0, 1);
			inputString = inputString.substring(1);
		}
		// This loop only runs after a leading space was escaped. The extra spaces then follow the
		// backslash and survive the final trim, because the output no longer starts with
		// whitespace.
		while (inputString.length() > 0 && inputString.startsWith(" ")) {
			// sposta gli spazi iniziali nell'output
			outputString = outputString + " ";
			inputString = inputString.substring(1);
		}
		
		boolean endWithSpace = false;
		
		if (inputString.endsWith(" ")) endWithSpace = true;
		
		boolean makeTrim = true;
		int countEscape = 0;
		// countEscape counts the run of backslashes just read. A special character gets a new
		// backslash only when an even number of them precede it, so a,b becomes a\,b while a\,b is
		// left as it is.
		for (int i = 0; i < inputString.length() ; i++) {
			char thisChar = inputString.charAt(i);
			
			if(thisChar == '\\') {
				countEscape = countEscape + 1;
			} 
			else if(thisChar == ',' || thisChar == '+' || thisChar == '<' || thisChar == '>' || thisChar == ';' || thisChar == '"') {
				if(i == 0 || (countEscape % 2 == 0)) {
					// carattere speciale non protetto: aggiungo l'escape
					outputString = outputString + "\\";
				}
				countEscape = 0;
			}
			else if(endWithSpace && thisChar == ' ' && i >= inputString.trim().length() ) {
				if (countEscape % 2 != 0) 
					// spazio finale protetto da escape
					makeTrim = false;
				else
					outputString = outputString.trim();
				countEscape = 0;
			}
			else {
				// An odd run of backslashes before an ordinary character gets one more backslash,
				// so a\b becomes a\\b.
				if(countEscape % 2 != 0) {
					// escape dispari davanti a un carattere normale
					outputString = outputString + "\\";
				}
				countEscape = 0;
			}
			outputString = outputString + thisChar;
		} // fine for
		// A trailing odd run is completed the same way: abc\ becomes abc\\.
		if(countEscape % 2 != 0)
			outputString = outputString + "\\";	
		
		if(makeTrim) outputString = outputString.trim();
		return outputString;
	}
	
    private static String SHA1(String Text) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
		// Returns the Base64 form of the 20-byte SHA-1, 28 characters. The byte count given is
		// Text.length(), which matches the ISO-8859-1 bytes because that charset uses one byte per
		// char.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash = new byte[40];
		md.update(Text.getBytes("iso-8859-1"), 0, Text.length());
		sha1hash = md.digest();
		return new String(Base64.encode(sha1hash));
    }

    private static byte[] SHA256(String Text) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
		// Raw 32-byte SHA-256 of Text's ISO-8859-1 bytes; Decode uses it directly as the AES key.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(Text.getBytes("iso-8859-1"), 0, Text.length());
		return md.digest();
    }

    /**
     * Clears any active login, whose failure is ignored, then logs in as user, because a second
     * login on a token that is already logged in would fail. A wrong PIN propagates as
     * PKCS11Exception.
     */
    private static void LoginUser(PKCS11Session Session, String pin) throws PKCS11Exception
	{
        try{Session.logout();}catch (PKCS11Exception e){}
        Session.login(false, pin);
	}
    
    // restituisce la lista dei moduli compatibili con la ricerca degli ATR
    // SENZA istanziare i moduli. Se il modulo va istanziato viene poi chiamato initModule()
    private static List<Module> identifyModules(ConfigParameter conf, List<ATR> lstATR) {
    	// Also called for each slot by retrieveCardListFromModule, with a single ATR. Every call
    	// therefore repeats the custom-module and applet-module updates of the global registry.
    	logger.debug("Inizio identifyModules()...");
    	List<Module> lstModules = null;

		if (conf.getP11override() != null && !conf.getP11override().equals("")) {
			if (lastcustom != null) {
				// se la libreria è la stessa di prima riuso il modulo esistente
				if( ! lastcustom.getLib().get(0).equalsIgnoreCase(conf.getP11override())) {
					try {
						if(lastcustom.isInit()) 
							lastcustom.getPkcs11().libFinalizePublic();
					} catch (Throwable ex) {
						logger.error("errore nel tentativo della chiusura custom: " + ex.getMessage());
					}
					ModulesList.lstToken().remove(lastcustom);
					lastcustom = null;
					
					// crea il modulo
					lastcustom = new Module("CustomOverride", "12345", "12345678", 1);
					lastcustom.getLib().add(conf.getP11override());
					ModulesList.lstToken().add(lastcustom);
				}
				
			} else {
				// crea il modulo se è il primo
				lastcustom = new Module("CustomOverride", "12345", "12345678", 1);
				lastcustom.getLib().add(conf.getP11override());
				ModulesList.lstToken().add(lastcustom);
			}

			lstModules = new ArrayList<Module>();			
			lstModules.add(lastcustom);
		} 
		else if (conf.getIgnoreatr() != null && conf.getIgnoreatr().equals("S")) {
	        // getFromAtr is called for each ATR with its result discarded; every registered module
	        // is then used.
	        for (ATR objAtr : lstATR) {
	            ModulesList.getFromAtr(objAtr);
	        }
			lstModules = new ArrayList<Module>(ModulesList.lstToken()); // usa tutti i moduli noti
		} 
		else {		
			try {				
		        for (ATR objAtr : lstATR) {
		            if (lstModules == null) {
		            	// compila la lista dei moduli con i moduli compatibili con gli ATR trovati
		            	lstModules = ModulesList.getFromAtr(objAtr);
		            }
		            else {
		            	// per ogni ATR aggiungi alla lista dei moduli tutti i moduli compatibili con l'ATR trovato
		            	List<Module> mods = ModulesList.getFromAtr(objAtr);
		            	for(Module mod : mods) if(! lstModules.contains(mod)) lstModules.add(mod);
		            } 
		        }
		    } catch (Throwable ex) {
		        logger.error("Errore nella lista atr moduli " + ex.getMessage(), ex);
		    }
			if(lstModules != null) logger.info("Trovati n.{} moduli compatibili.", lstModules.size());
			else logger.info("Nessun modulo trovato");	    
		}
		
		// Same applet handling as in retrieveCardList. Removing the existing instance and
		// re-adding it keeps exactly one ArubaKeyModule entry in the registry, even across the
		// repeated per-slot calls.
		if (conf.getRuntimetype() == ConfigParameter.CONFIG_RUNTIMETYPE_APPLET) {
			String strLibraryName = "bit4xpki";
	        if(Platform.isLinux()) {
	        	strLibraryName = "libbit4xpki.so";
	        }
	        else if(Platform.isMac()) {
	        	strLibraryName = "libbit4xpki.dylib";
	        }	        
			Module ArubakeyModule = new Module("ArubaKeyModule", "12345", "12345678", 1);
			ArubakeyModule.getLib().add(strLibraryName);

			// se presente nella lista lo rimuovo
			logger.info("Verifico presenza modulo ArubaKey precaricato");
			int i = 0;
			for (Module currMod : ModulesList.lstToken()) {
				if (currMod.getName().equals("ArubaKeyModule")) {
					logger.info("Trovato - rimuovo");
					ArubakeyModule = currMod;
					ModulesList.lstToken().remove(i);
					break;
				}
				i++;
			}

			// aggiungo il modulo in coda alla lista
			logger.info("Forzo caricamento modulo AK");

			if (lstModules == null) {
				logger.info("Forzo caricamento modulo AK su lista moduli vuota");
				ModulesList.lstToken().add(ArubakeyModule);
				ArrayList<Module> lst = new ArrayList<Module>();
				lst.add(ArubakeyModule);
				lstModules = lst;
			} else {
				logger.info("Forzo caricamento modulo AK su lista moduli preesistente");
				ModulesList.lstToken().add(ArubakeyModule);
				if (!lstModules.contains(ArubakeyModule)) lstModules.add(ArubakeyModule);
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Elenco moduli caricati");
			for (Module currMod : ModulesList.lstToken()) 
				logger.debug("Modulo: " + currMod.getName());
		}
		logger.debug("...fine identifyModules()");
		return lstModules;
	}
    
    // verifica se il modulo pkcs11 è stato inizializzato correttamente
    // se non inizializzato (o non più utilizzabile) lo inizializza e ne restituisce l'istanza. 
    public static NativePKCS11 initModule(Module objModule)throws CapiException {
    	// Returns a working NativePKCS11 for the module but does not store it; callers call
    	// setPkcs11. On success isInit becomes true. On any Exception it becomes false and
    	// CapiException 11000 is thrown. On UnsatisfiedLinkError it becomes false and null is
    	// returned.
    	logger.debug("Inizio initModule()...");
        NativePKCS11 objPkcs11 = null;
        try {
        	if(objModule.isInit() && objModule.getPkcs11() != null) {
        		objPkcs11 = objModule.getPkcs11();
        		PKCS11Slot[] slots = null;
        		// An initialized module is probed with a slot list call and reloaded only if that
        		// call throws, so a library that still answers is not reinitialized.
        		try {slots = objPkcs11.getSlotList(true);}
        		catch(PKCS11Exception ex) {
        			// il modulo non risponde: lo reinizializzo
        			objPkcs11 = PKCS11Utils.getPKCS11(objModule, false);
                    objPkcs11.libInitializePublic();
					}
        	}
        	else {
        		objPkcs11 = PKCS11Utils.getPKCS11(objModule, false);
                objPkcs11.libInitializePublic();
                }
            objModule.setInit(true);
        } catch (Exception e) {
        	objModule.setInit(false);
            String errMsg = "Errore initModule() -> getModule(): " + e.getMessage();
            logger.error(errMsg, e);
            throw new CapiException(errMsg, 11000);
        }
        catch(UnsatisfiedLinkError ule){
        	objModule.setInit(false);
        	String infoMsg = "Metodo initModule() -> getModule(): " + ule.getMessage();
        	logger.info(infoMsg, ule);
        	}
        logger.debug("...fine initModule()");
        return objPkcs11;
    }
    
    // indica se il modulo richiede una doppia inizializzazione (non per ATH e INCNEW)
    private static boolean needDoubleInit(Module objModule) throws Exception {
    	// Throws for a null module; returns false only for the names ATH and INCNEW and true for
    	// every other name.
    	if(objModule == null) throw new Exception("no module defined");
    	if(objModule.getName().equals("ATH")) return false;
    	if(objModule.getName().equals("INCNEW")) return false;
    	return true;
    }
    
    // Viene chiamata internamente da retrieveCardMap: restituisce le card gestite dal modulo indicato.
    // La funzione assume che objModule non sia null e che objModule contenga una libreria valida.
    private static List<Card> retrieveCardListFromModule(Module objModule, Map<Module, List<Card>> mapModule_CardList, ConfigParameter conf, List<ATR> atrList) {
    	// Turns the module's token slots into Cards. A slot is kept only when its reader's ATR
    	// maps back to this module, and its token passes the manufacturer, terminal, black-list
    	// and duplicate checks. Any failure of the module itself returns an empty list; a failure
    	// on one slot skips that slot only.
    	logger.debug("Inizio retrieveCardListFromModule()...");
    	final String TAB = "   ", TABx2 = "      ", TABx3 = "         ";

    	List<Card> lstCard = new ArrayList<Card>();
    	
    	logger.info("Analizzo modulo " + objModule.getName() + " (" + objModule.getLib() + ")");
		List<String> moduleTerminalNames = objModule.getTerminalNames();
		logger.info(TAB + "Module terminal names..: " + moduleTerminalNames);
    	// verifica se pkcs11 è stato inizializzato correttamente
        NativePKCS11 objPkcs11 = null;
        try {
        	try {
	        	if(!objModule.isInit()) {
	        		// initModule can return null for a library that cannot be linked; that case
	        		// becomes CapiException 1003, and the module yields no cards.
	        		objPkcs11 = initModule(objModule);
	        	} else {
	        		objPkcs11 = objModule.getPkcs11();
	        	}
	        	if(objPkcs11 == null) throw new CapiException("pkcs11 null", 1003);
        	}
			catch(CapiException e) {logger.error("Errore inizializzazione modulo: " + e.getMessage()); lstCard.clear(); return lstCard;}
			
        	objModule.setPkcs11(objPkcs11);
        	// Manufacturer ID of the driver library, compared below with each card's manufacturer.
        	final String pkcs11ManId = objPkcs11.getInfo().manufacturerID();
    		logger.info(TAB + "Drive manufacturer.....: " + pkcs11ManId);
    				
    		PKCS11Slot[] arrSlot = null;
            try {
            	arrSlot = objPkcs11.getSlotList(true);
                // An empty slot list is treated like a failed call: it is logged and an empty list
                // returned.
                if (arrSlot == null || arrSlot.length == 0) throw new PKCS11Exception("Nessuna card individuata");
            } catch (PKCS11Exception e) {logger.error("Errore in fase di recupero info Slot: " + e.getMessage()); lstCard.clear(); return lstCard;}
            logger.info(TAB + "Numero carte trovate: " + arrSlot.length);

            // setting del valore di ritorno
            for (int i = 0; i < arrSlot.length; i++) {
                try {
                	logger.info(TABx2 + "Esamino carta " + (i+1) + " di " + arrSlot.length);
                    // verifica marca / modello
                    PKCS11Slot slot = arrSlot[i];
                    
                    // verifica che l'ATR del terminale dello slot sia compatibile con il modulo attuale
                    boolean checkMatch = true;
                    if(checkMatch) {
                    	// The slot description is taken as the reader name. It must match an ATR's
                    	// terminal name, ignoring case and surrounding spaces, or the slot is
                    	// skipped.
                    	PKCS11SlotInfo slotInfo = slot.getInfo();
                    	ATR curATR = getATRByTerminalName(atrList, slotInfo.description());
                    	if(curATR == null) continue;
                    	List<ATR> curATRList = new ArrayList<ATR>();
                    	curATRList.add(curATR);
                    	// identifyModules for that ATR alone must include this module, as judged
                    	// by Module.equals. This stops a module from taking a reader whose ATR
                    	// maps only to other modules.
                    	List<Module> modulesByAtr = identifyModules(conf, curATRList);
                    	// un certo atr può comprendere più di 1 modulo
                    	boolean bModuleMatch = false;
                    	if(modulesByAtr != null) {
                    		for(int iMod=0; iMod<modulesByAtr.size(); iMod++) {
                    			if(modulesByAtr.get(iMod).equals(objModule)) {
                    				bModuleMatch = true;
                    				break;
                    			}
                    		}
                    	}
                    	if(! bModuleMatch) continue;
                    } // if(checkMatch)
                    
                    PKCS11TokenInfo objinfo = null;
                    String cardManID = "";
                    String cardSerial = "";
                    String cardSlotName = "";
                    
                    if(slot instanceof NativePKCS11Slot) logger.info(TABx3 + "Slot native ID......: " + ((NativePKCS11Slot) slot).getNativeID());
                    try {
	                    objinfo = slot.getTokenInfo();
	                    cardManID = objinfo.manufacturer().trim();
	                    cardSerial = objinfo.serialNumber().trim();
	                    cardSlotName = slot.getInfo().description().trim();
	                    
	                    logger.info(TABx3 + "Card manufacturer...: [{}]", cardManID);
	                    logger.info(TABx3 + "Card serial.........: [{}]", cardSerial);
	                    logger.info(TABx3 + "Card slot name......: [{}]", cardSlotName);
	                    
	                    // A card whose manufacturer contains ATHENA is skipped when the driver's
	                    // manufacturer does not.
	                    if(cardManID.toUpperCase().contains("ATHENA") && ! pkcs11ManId.toUpperCase().contains("ATHENA")) {
	                    	logger.info(TABx3 + "Smartcard Athena su driver non-Athena");
	                    	// Code 225 is used only as an internal skip signal, caught a few lines
	                    	// below. Any other PKCS11Exception from reading token or slot info is
	                    	// rethrown and ends this slot through the per-slot catch.
	                    	throw new PKCS11Exception(225);
	                    }
	                    
	                    // Except for CustomOverride, one of the module's terminal names must
	                    // contain the slot's reader name; see terminalMatching.
	                    if(! objModule.getName().equals("CustomOverride"))
	                    	if( ! terminalMatching(moduleTerminalNames, cardSlotName)) {
	                    		logger.info(TABx3 + "Il terminale della smartcard non corrisponde a quello del modulo");
	                    		throw new PKCS11Exception(225);
	                    	}
                    } catch (PKCS11Exception ex) {
	                    if (ex.getCode() == 225) {
	                        logger.info(TABx3 + "Trovata smartcard con driver di altro produttore: salto");
	                        continue;
	                    } else {
	                        throw ex;
	                    }
                    }
            
                    // verifico che la smartcard sia riconosciuta
                    if (cardManID.trim().equals("N/A")) {
                        // escludo quella card e vado alla successiva
                        logger.info(TABx3 + "Carta non riconusciuta: scarto");
                    } else {
	                    // verifico che il serial della card non sia nella blackList
	                    if (cardSerial.equals(mstrBlackListSerial)) {
	                        // escludo quella card e vado alla successiva
                            logger.info(TABx3 + "Carta in black list: scarto");
	                    } else {
	                    	// verifico che il serial della card non sia già stato riconosciuto
	                    	if (isMapContainSerial(cardSerial, mapModule_CardList)) {
	                    		// escludo quella card e vado alla successiva
	                    		logger.info(TABx3 +"Carta gi\u00e0 caricata: scarto");
	                    	} else {
	    	                    Card card = new Card();
		                        card.setModule(objModule);
		                        card.setSerial(cardSerial);
		                        card.setSlot(arrSlot[i]);
		                        card.setConf(conf);
		                        
		                        // aggiungi la card alla lista da restituire
		                        lstCard.add(card);
	                            logger.info(TABx3 + "Carta caricata correttamente");
		                        
				                // in ambiente MAC può essere individuata 1 sola carta
		                        if (Platform.isMac()) {
			                    	logger.info(TABx3 + "Uscita Mac");
			                    	break;
			                    }
	                    	} // else isMapContainSerial
	                    } // else black list
                    } // else card riconosciuta
                } // try
                catch (Exception ex) {logger.error(ex.getMessage(), ex);}
            } // for controllo multiple card
        }
        catch (Exception ex) {logger.error(ex.getMessage(), ex); }
    	logger.debug("...fine retrieveCardListFromModule()");

    	return lstCard;
    }
    
    /**
     * Returns the first ATR whose terminal name equals terminalName, ignoring case and surrounding
     * spaces, or null when there is none. terminalName must be non-null.
     */
    private static ATR getATRByTerminalName(List<ATR> atrList, String terminalName) {
    	terminalName = terminalName.trim();
    	for(int iAtr = 0 ; iAtr<atrList.size() ; iAtr++) {
    		String atrTerminalName = atrList.get(iAtr).getTerminalName();
    		atrTerminalName = atrTerminalName.trim();
    		if(atrTerminalName.equalsIgnoreCase(terminalName)) return atrList.get(iAtr);
    	}
    	return null;
    }
    
    // This method retrieve the card connected with the PC
    // return a Map of Module -> List of Card.
    public static Map<Module, List<Card>> retrieveCardMap(ConfigParameter conf) throws IOException {
    	// Reads the ATRs once, chooses the modules, initializes each one, and maps every module
    	// with a token present to the cards it accepted. Modules that fail to initialize, give no
    	// slots or have no token are left out. Any failure to come up with at least one card
    	// throws an IOException carrying one of the NO_ messages.
    	logger.debug("Inizio retrieveCardMap()...");
    	
    	List<ATR> lstATR = SCardUtils.retriveATR();
    	// numero di card presenti considerando anche quelle su cui, ad esempio, non ho i driver, ecc.
    	int cardsPresent = lstATR.size();
    	Map<Module, List<Card>> mapModule_CardList = new HashMap<Module, List<Card>>();
    	
    	List<Module> lstModules = identifyModules(conf, lstATR);
    	if (lstModules != null) {
	        // se la lista dei moduli contiene qualcosa li provo a istanziare
	        for (Module objModule : lstModules) {
	            if (objModule != null) {
		            NativePKCS11 objPkcs11 = null;
		            try {
						objPkcs11 = initModule(objModule);
						objModule.setPkcs11(objPkcs11);
		            } catch (CapiException ex) {logger.error(null, ex); continue;} // if exception, continue with next module
		            
					if(objPkcs11 == null) continue;
	
	        		// recupera gli slot con token presente
	                PKCS11Slot[] slots = null;
	                try {slots = objPkcs11.getSlotList(true);} catch(PKCS11Exception ex){logger.error(null, ex);}
	                if(slots == null) continue;
	                
	                boolean atLeastOneCardCurrModule = false;
	                // Counts token-present slots; modules without any are not put in the map.
	                for(PKCS11Slot c : slots) if(c.getInfo().tokenPresent()) {
	                	atLeastOneCardCurrModule = true; cardsPresent++;
	                }
	                // se il modulo non ha alcuna card presente passo al successivo
	                if(! atLeastOneCardCurrModule) continue;
	                
	                List<Card> lstCard = retrieveCardListFromModule(objModule, mapModule_CardList, conf, lstATR);
	
	            	mapModule_CardList.put(objModule, lstCard);
	            } // if the current module is not null
	        } // for each module
		} // if lstModules not null
        
        // Checks run in this order: nothing detected, no module in the map, no module with a
        // driver, and finally zero cards summed over all modules.
        if(cardsPresent == 0) throw new IOException(CardUtils.NO_CARD_DETECTED);
        
    	if (mapModule_CardList.isEmpty()) throw new IOException(CardUtils.NO_MODULE_LOADED);
    		else {
	        	int numberOfModulesWithDriver = 0;
	        	int numberOfLoadedCard = 0;
    			for(Module objModule : mapModule_CardList.keySet()) {
    				numberOfLoadedCard += mapModule_CardList.get(objModule).size();
    				if(objModule.getPkcs11() != null) numberOfModulesWithDriver++;
    			}
    			if(numberOfModulesWithDriver == 0)
    				throw new IOException(CardUtils.NO_DRIVER_INIT);
    			if(numberOfLoadedCard == 0)
    				throw new IOException(CardUtils.NO_CARD_LOADED);
    		}    		
    	
    	logger.debug("...fine retrieveCardMap()");

    	
        return mapModule_CardList;
    } 
    
    // verifica se nella mappa mapModule_CardList esiste una card con serial uguale a strSerial
    private static boolean isMapContainSerial(String strSerial, Map<Module, List<Card>> mapModule_CardList) {
    	// Exact serial comparison over every list in the map; each Card in it must have a non-null
    	// serial.
    	for(List<Card> lstCard : mapModule_CardList.values()) {
    		for(Card card : lstCard) if(card.getSerial().equals(strSerial)) return true;
    	}
    	return false;
    }
    
    private static void addCardForModuleToMap(Card card, Module objModule, Map<Module, List<Card>> mapModule_CardList) {
    	// Gets or creates the module's list in the map, then appends the card to it.
    	List<Card> lstCard = mapModule_CardList.get(objModule);
    	if(lstCard == null) {
    		lstCard = new ArrayList<Card>();
    		mapModule_CardList.put(objModule, lstCard);
    	}
    	lstCard.add(card);
    }
    
    // verifica che nella lista dei nomi di terminale ce ne sia uno che contiene il nome terminal
    private static boolean terminalMatching(List<String> terminalList, String terminal) {
    	// True when some module terminal name contains the reader name, both trimmed and
    	// upper-cased; for example a module name READER X 01 matches the reader READER X. An empty
    	// list matches nothing, and an empty reader name matches any entry.
    	boolean match = false;
    	for(String currTerminal : terminalList) {
    		if(currTerminal.trim().toUpperCase().contains(terminal.trim().toUpperCase())) {
    			match = true;
    			break;
    		}
    	}
    	return match;
    }
}
