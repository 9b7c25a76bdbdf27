/*
 * Drives PKCS#11 smart-card tokens through the CE wrapper. It finds the cards on each loaded
 * module, manages PIN and PUK, generates RSA key pairs, installs, reads and deletes certificates
 * and keys, stores and reads a personal-data object labelled PDATA, and builds PKCS#10 requests
 * signed on the card. retriveCardList has to run first: it initializes each module and returns the
 * Card objects (module, slot, serial) that every other public method takes. Each card operation
 * opens its own read-write session on the card's slot, logs in when it needs to, and closes the
 * session before returning. blackList and customModule are static state shared by all callers.
 */
package it.ralvanex.ca.pkcs11.card;

import com.sun.jna.Memory;
import com.sun.jna.Platform;

import it.ralvanex.ca.pcsc.SCardUtils;
import it.ralvanex.ca.pkcs11.C;
import it.ralvanex.ca.pkcs11.CE;
import it.ralvanex.ca.pkcs11.CKA;
import it.ralvanex.ca.pkcs11.CKM;
import it.ralvanex.ca.pkcs11.CKRException;
import it.ralvanex.ca.pkcs11.CK_TOKEN_INFO;
import it.ralvanex.ca.pkcs11.LongRef;
import it.ralvanex.ca.provider.ArubaKey;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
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
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

/*
 * PKCS#11 codes are used as plain numbers:
 * session flags 6 = CKF_SERIAL_SESSION | CKF_RW_SESSION, user types 0 = SO, 1 = USER;
 * attributes 0 = CLASS, 1 = TOKEN, 2 = PRIVATE, 3 = LABEL, 17 = VALUE, 258 = ID,
 * 288 = MODULUS, 290 = PUBLIC_EXPONENT;
 * object classes 0 = DATA, 1 = CERTIFICATE, 2 = PUBLIC_KEY, 3 = PRIVATE_KEY.
 */
public class CardUtils {
    
    private static final Logger logger = PellaVelLogger.get();
    public static final int KEY_DS = 0;
    /**
     * KEY_DS, KEY_AUTH, KEY_CNS and KEY_P11 choose the ID prefix in generateKeyPairInSession: DS
     * (or Firma), AUTH, CNS and FP11. KEY_DS is also the only type generated with blnEncrypValue
     * and blnWrapValue left false.
     */
    public static final int KEY_AUTH = 1;
    public static final int KEY_CNS = 2;
    public static final int KEY_P11 = 3;
    /**
     * Raw token serial that retriveCardList skips. It is compared untrimmed with the token's
     * serial field, so it must match that field exactly, including any trailing padding. While it
     * is null no card is skipped, because equals(null) is false.
     */
    private static String blackList;
    /**
     * Module built from the override library path. It is kept across calls so the next
     * retriveCardList can Finalize it and remove it from ModulesList.lstToken() before it builds a
     * replacement.
     */
    private static Module customModule = null;

    /**
     * Stores the serial that retriveCardList excludes and returns 0. Passing null clears the
     * exclusion.
     */
    public static int SetBlackList(String blackListCard) {
        int res = 0;
        try {
            blackList = blackListCard;
        } catch (Exception ex) {
            res = -1;
        } finally {
            return res;
        }
    }
    
    
    /**
     * Builds the list of Card objects for every token present on any compatible module. Modules
     * come from one source, tried in this order: the override library path, then every registered
     * module when ignoreatr is "S", then the modules matching each reader ATR. Each module is then
     * initialized, or initialized again, and its slots with a token are read. A module that fails
     * to load or initialize is only skipped; the others are still scanned.
     */
    public static List retriveCardList(ConfigParameter configParameter)
    {
        List lstReturn = new ArrayList();
	List lstModule = null;
        
        // An override library replaces ATR matching. Any previous custom module is finalized and
        // removed from the registry first, so only one custom module is registered at a time.
        if(configParameter.getP11override()!=null && !"".equals(configParameter.getP11override()))
        {
            if(customModule!=null)
            {
                try
                {
                    customModule.getPkcs11().Finalize();
                }
                catch(CKRException ckrEx)
                {
                    PellaVelLogger.get().log(Level.INFO,"errore nel tentativo della chiusura custom :"+ckrEx.getMessage());
                }
                ModulesList.lstToken().remove(customModule);
            }
            // The new module is added to ModulesList.lstToken() as well as to the local scan list,
            // so later calls without the override still see it among the registered modules.
            customModule = new Module("CustomOverride",configParameter.getP11override(),"12345","12345678",1);
            ModulesList.lstToken().add(customModule);
            lstModule = new ArrayList();
            lstModule.add(customModule);
        }
        else if(configParameter.getIgnoreatr()!=null && configParameter.getIgnoreatr().equals("S"))
        {
            // ignoreatr set to "S" skips reader ATR detection and scans every registered module.
            lstModule = ModulesList.lstToken();
        }
        else
        {
            try {
                // One ATR comes back per reader, and the modules matching each ATR are merged into
                // one list. With two readers whose ATRs match modules A and B, both A and B are
                // scanned. Any failure here is logged, and whatever was merged so far is used.
                List lstAtrs = SCardUtils.retriveATR();
                for (Iterator it = lstAtrs.iterator(); it.hasNext();) {
                    String current = (String) it.next();
                    if(lstModule==null)
                    {
                        lstModule = ModulesList.getFormAtr(current);
                    }
                    else
                    {
                        List tmp = ModulesList.getFormAtr(current);
                        for (Iterator it1 = tmp.iterator(); it1.hasNext();) {
                            lstModule.add((Module)it1.next());
                        }
                    }
                }
            } catch (Throwable th) {
                logger.log(Level.SEVERE, "Errore nella lista atr moduli" + th.getMessage(), th);
            }
            if (lstModule != null) {
                PellaVelLogger.get().log(Level.INFO, "Trovati n." + lstModule.size() + " di moduli compatibili.");
            }else{
                PellaVelLogger.get().log(Level.INFO, "Nessun Modulo trovato");
            }
        }
        
        // A null or empty module list returns an empty card list; no exception reaches the caller.
        if (lstModule != null && lstModule.size() > 0) {
            for (Iterator it = lstModule.iterator(); it.hasNext();) {
                
                Module mdlCurrent = (Module) it.next();
                if (mdlCurrent != null) {
                    CE pkcs11 = null;
                    PellaVelLogger.get().log(Level.INFO, "Tentativo istanziamento modulo "+mdlCurrent.getName());
                    try{
                        // On first use the native library is loaded and initialized. setInit(true)
                        // runs only after Initialize succeeds, so a module that failed to load
                        // stays uninitialized and is tried again on the next call.
                        if (mdlCurrent.isInit() == false) {
                            pkcs11 = new CE (new C(mdlCurrent.getLib()));
                            pkcs11.Initialize();
                            mdlCurrent.setPkcs11(pkcs11);
                            mdlCurrent.setInit(true);
                        } else {
                            pkcs11 = mdlCurrent.getPkcs11();
                            // A module that is already initialized is finalized and initialized
                            // again before its slots are read. The module named ATH is the
                            // exception: it keeps its current state.
                            if(!mdlCurrent.getName().equals("ATH")){
                                System.out.println("Inizio Finalizzazione drive :"+mdlCurrent.getName());
                                pkcs11.Finalize();
                                System.out.println("Finalizato drive :"+mdlCurrent.getName());
                                pkcs11.Initialize();
                                System.out.println("Inizializzato drive drive :"+mdlCurrent.getName());
                            }

                        }
                    }
                    catch (UnsatisfiedLinkError usatErr)
                    {
                        // A library that can't be linked, or whose Initialize or Finalize throws,
                        // leaves pkcs11 null, and the finally block below then skips this module.
                        pkcs11 = null;
                        PellaVelLogger.get().log(Level.INFO, usatErr.getMessage());
                    }
                    catch(Throwable ex)
                    {
                        pkcs11 = null;
                        PellaVelLogger.get().log(Level.INFO, ex.getMessage());
                    }
                    finally{
                        // Slot scanning sits in finally and runs only with a live pkcs11. An
                        // exception from GetSlotList here is not caught inside the method, so it
                        // leaves retriveCardList.
                        if(pkcs11!=null)
                        {
                            System.out.println("Modulo istanziato correttamente :"+mdlCurrent.getName());
                            PellaVelLogger.get().log(Level.INFO, "Modulo istanziato correttamente :"+mdlCurrent.getName());
                            // Passing true asks only for slots that currently hold a token.
                            int[] slots = pkcs11.GetSlotList(true);
                            if (slots != null) {
                                if (slots.length != 0) {
                                    PellaVelLogger.get().log(Level.INFO, "Trovate Carte n. " + slots.length);
                                    for (int i = 0; i < slots.length; i++) {
                                        try {
                                            CK_TOKEN_INFO tokenInfo = pkcs11.GetTokenInfo(slots[i]);
                                            String manufacturerID = new String(tokenInfo.manufacturerID);
                                            String serialCard = new String(tokenInfo.serialNumber);

                                            // A token reporting manufacturer N/A is skipped, and
                                            // so is the token whose raw serial equals blackList.
                                            // Every other token becomes a Card bound to this
                                            // module and slot.
                                            if (!manufacturerID.trim().equals("N/A")) {
                                                if (!serialCard.equals(blackList)) {
                                                    Card card = new Card();
                                                    card.setModule(mdlCurrent);
                                                    card.setSerial(serialCard);
                                                    card.setSlot(slots[i]);
                                                    lstReturn.add(card);
                                                    PellaVelLogger.get().log(Level.INFO, "Carta " + serialCard);
                                                    // On macOS only the first accepted card of each
                                                    // module is kept. The break leaves the slot loop
                                                    // only, so the next module is still scanned.
                                                    if (Platform.isMac()) {
                                                        PellaVelLogger.get().log(Level.INFO, "Uscita Mac");
                                                        break;
                                                    }
                                                } else {
                                                    PellaVelLogger.get().log(Level.INFO, "Carta non riconusciuta");
                                                }
                                            } else {
                                                PellaVelLogger.get().log(Level.INFO, "Carta non riconusciuta");
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return lstReturn;
    }
    
    
    /**
     * Checks a user PIN by logging in on a fresh read-write session. Returns true on success, and
     * false for a null card or a session handle of 0 or less. A PKCS#11 error such as a wrong PIN
     * is rethrown as CKRException instead of becoming false. The session is closed in every case
     * once it is open.
     */
    public static boolean verifyPin(Card card, String pin) {
        boolean res = false;
        if (card != null) {
            CE pkcs11 = card.getModule().getPkcs11();
            int sess = pkcs11.OpenSession(card.getSlot(), 6, null, null);
            if (sess > 0) {
                try {
                    pkcs11.Login(sess, 1, pin.getBytes());
                    res = true;
                } catch (CKRException ex) {
                    throw ex;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                } finally {
                    pkcs11.CloseSession(sess);
                }
            }
        }

        return res;
    }

    
    /**
     * Uses frase as the SO credential. It sets the user PIN to the module's default PIN, then
     * changes the SO PIN from frase to the module's default PUK. Returns 1 on success, -3 when
     * initPin returns false, -2 when changePuk returns false, and -1 for a null card. A PKCS#11
     * error in either step propagates as CKRException. The PUK step runs only after the PIN step
     * succeeds.
     */
    public static int ResetPinPuk(Card card, String frase) {
        int res = -1;
        if (card != null) {
            if (initPin(card, frase, card.getModule().getDefaultPIN())) {
                if (changePuk(card, frase, card.getModule().getDefaultPUK())) {
                    res = 1;
                } else {
                    res = -2;
                }
            } else {
                res = -3;
            }
        }
        return res;
    }
    
    /**
     * Base64-decodes sCodUtente, decrypts it with a key derived from sFrase and keeps the first 8
     * characters. The same cut applies when decryptData returns its KO- message, so a decryption
     * failure gives the caller "KO-Error".
     */
    public static String DecryptCodiceUtente(String sFrase, String sCodUtente) {
        String sReturn ;
        
        try {
            sReturn = (decryptData(sFrase.getBytes("UTF-8"),Base64.decode(sCodUtente.getBytes("UTF-8")))).substring(0,8);
        } catch (UnsupportedEncodingException ex) {
            sReturn = "KO-Errore in fase di decifratura: " + ex.getMessage();
        }
        return sReturn;
    }
    
    /**
     * Same path as DecryptCodiceUtente, but keeps 5 characters, so a decryption failure gives
     * "KO-Er".
     */
    public static String DecryptPIN(String sFrase, String sPIN) {
        String sReturn ;
        
        try {
            sReturn = (decryptData(sFrase.getBytes("UTF-8"),Base64.decode(sPIN.getBytes("UTF-8")))).substring(0,5);
        } catch (UnsupportedEncodingException ex) {
            sReturn = "KO-Errore in fase di decifratura: " + ex.getMessage();
        }
        return sReturn;
    }
    
    /**
     * Same path as DecryptCodiceUtente, keeping 8 characters.
     */
    public static String DecryptPUK(String sFrase, String sPUK) {
        String sReturn ;
        
        try {
            sReturn = (decryptData(sFrase.getBytes("UTF-8"),Base64.decode(sPUK.getBytes("UTF-8")))).substring(0,8);
        } catch (UnsupportedEncodingException ex) {
            sReturn = "KO-Errore in fase di decifratura: " + ex.getMessage();
        }
        return sReturn;
    }
    
    

    /**
     * Decrypts one 16-byte AES-CBC block. The key is the SHA-256 of the phrase, 32 bytes, so
     * AES-256 is used. PKCS#7 padding, the default of PaddedBufferedBlockCipher, is tried first;
     * when that reports a corrupted pad block, the block is decrypted again with zero-byte
     * padding. Returns the 16-byte output buffer as a String, or a KO- message for any other
     * failure.
     */
    private static String decryptData(byte[] sFrase, byte[] bytesInput) {
        byte[] bytesKey = null;
        byte[] bytesOut = new byte[16];
        byte[] bytesIV = new byte[16];
        byte[] bytesToDecrypt = new byte[16];

        // bytes 0-7 of the input are the IV (zero padded to 16), bytes 16-31 the ciphertext
        for (int i = 0; i < 32; i++) {
            // Input bytes 8 to 15 are never read, and the upper half of the IV is always zero. The
            // decoded input must hold at least 32 bytes; shorter input fails on indexing here,
            // before the try block.
            if (i < 16) {
                 if (i > 7) {
                     bytesIV[i] = 0;
                 } else {
                    bytesIV[i] = bytesInput[i];
                 }
            } else {
                bytesToDecrypt[i-16] = bytesInput[i];
            }
        }
        AESEngine aesEngine = new AESEngine();
        CBCBlockCipher cbc = new CBCBlockCipher(aesEngine);
        PaddedBufferedBlockCipher pbc = new PaddedBufferedBlockCipher(cbc);
        int len;

        try{
            // The phrase arrives as UTF-8 bytes, is turned back into a String with the platform
            // charset, and is hashed as ISO-8859-1. For an ASCII phrase such as abc, the key is
            // the SHA-256 of those three bytes.
            bytesKey = sha256(new String(sFrase));
            pbc.init(false,
                     new ParametersWithIV(new KeyParameter(bytesKey), bytesIV));
            len = pbc.processBytes(bytesToDecrypt,
                                   0,
                                   bytesToDecrypt.length,
                                   bytesOut,
                                   0);
            // In decrypt mode the padded cipher holds back the last full block, so feeding exactly
            // 16 bytes returns 0. doFinal then decrypts the block, strips the padding and copies
            // only the unpadded bytes into bytesOut.
            if (len == 0) {
                pbc.doFinal(bytesOut, len);
            }

        }catch(Exception e){
            // Only the pad-check message of BouncyCastle's InvalidCipherTextException starts the
            // retry. The retry reuses the same key, IV and engine; zero-byte padding drops
            // trailing zero bytes instead of reading a pad count.
            if(e.getMessage().equals("pad block corrupted")){
                try {
                    pbc = new PaddedBufferedBlockCipher(new CBCBlockCipher(aesEngine), new ZeroBytePadding());

                    pbc.init(false, new ParametersWithIV(new KeyParameter(bytesKey), bytesIV));
                    len = pbc.processBytes(bytesToDecrypt,
                                           0,
                                           bytesToDecrypt.length,
                                           bytesOut,
                                           0);
                    if (len == 0) {
                        pbc.doFinal(bytesOut, len);
                    }
                } catch (Exception ex) {
                    return "KO-Errore in fase di decifratura: " + ex.getMessage();
                }

            }else{
                return "KO-Errore in fase di decifratura: " + e.getMessage();
            }
        }
        // Bytes removed as padding stay zero. With a 16-byte block ending in 3 padding bytes, 13
        // bytes are copied and the last 3 become NUL characters, which the Decrypt* callers cut
        // off.
        return new String(bytesOut);
    }
    

    
    /**
     * Installs a Base64 DER certificate under ID and label caName, logging in with frase, or with
     * the default PIN when frase is empty.
     */
    public static String installX509(Card card, String frase, String caName, String b64cert) {
        return installX509Certificate(card, frase, caName, b64cert);
    }
    
    
    /**
     * Installs a Base64 DER certificate under ID and label caName, logging in with the module's
     * default PIN.
     */
    public static String installX509(Card card, String caName, String b64cert) {
        return installX509Certificate(card, "", caName, b64cert);
    }
    
    /**
     * Logs in as user with frase or the default PIN, refuses when a certificate with ID caName
     * already exists, then creates a token certificate object from the decoded certificate.
     * Returns OK or a KO- message. It returns an empty string when OpenSession gives a handle of 0
     * or less.
     */
    private static String installX509Certificate(Card card, String frase, String caName, String b64cert) {
        
        String res = "";
        
        if (card != null) {
            CE pkcs11 = card.getModule().getPkcs11();
            try {
                int sess = pkcs11.OpenSession(card.getSlot(),
                                              6,
                                              null,
                                              null);
                if (sess > 0) {
                    try {
                        if (frase != null && !frase.equals("")) {
                            pkcs11.Login(sess,
                                         1,
                                         frase.getBytes());
                        } else {
                            pkcs11.Login(sess,
                                         1,
                                         card.getModule().getDefaultPIN().getBytes());
                        }
                        // Only a result of 0 lets the install go ahead. Both a match (1) and a
                        // search error (-1) give the already-present message.
                        long lResult = findObject(sess,
                                                  new CKA[]{new CKA(0, 1),
                                                            new CKA(258, caName)},
                                                  pkcs11);
                        if (lResult == 0) {
                            X509Certificate cert_fromB64 = null;
                            DERInteger serial = null;
                            CertificateFactory cF = CertificateFactory.getInstance("X.509");
                            // The Base64 text is decoded to DER. A malformed string or certificate
                            // throws, and the catch below maps it to the installation-error
                            // message.
                            ByteArrayInputStream caInStream = new ByteArrayInputStream(Base64.decode(b64cert));
                            cert_fromB64 = (X509Certificate) cF.generateCertificate(caInStream);
                            // The serial is stored DER-encoded as an INTEGER, tag and length
                            // included, not as bare magnitude bytes.
                            serial = new DERInteger(cert_fromB64.getSerialNumber());
                            
                            if (cert_fromB64 != null) {
                                // The template holds: certificate class, attribute 128 set to 0,
                                // public, stored on the token, the DER serial, caName as both ID
                                // and label, the full DER encoding as value, and the DER subject
                                // from getSubjectX500Principal.
                                CKA tmpl[] = new CKA[]{new CKA(0, 1),
                                                       new CKA(128, 0),
                                                       new CKA(2, false),
                                                       new CKA(1, true),
                                                       new CKA(130, serial.getDEREncoded()),
                                                       new CKA(258, caName),
                                                       new CKA(3, caName),
                                                       new CKA(17, cert_fromB64.getEncoded()),
                                                       new CKA(257, cert_fromB64.getSubjectX500Principal().getEncoded())};
                                
                                try {
                                    pkcs11.CreateObject(sess, tmpl, new LongRef());
                                    res = "OK";
                                } catch (CKRException ckEx) {
                                    res = "KO-" + ckEx.getMessage();
                                }
                            } else {
                                res = "KO-Errore in fase di generazione dell'oggetto X509";
                            }
                            
                        } else {
                            res = "KO-La card contiene gi\u00e0\u00a0 un certificato con la chiave indicata";
                        }
                    } catch (CKRException ckEx) {
                        // Reached from Login, because findObject and CreateObject handle their own
                        // CKRException.
                        res = "KO-Errore in fase di login alla card";
                    } catch (Exception ex) {
                        res = "KO-Errore in fase di installazione del certificato";
                    } finally {
                        // Runs for every outcome once the handle is positive, closing the
                        // logged-in session.
                        pkcs11.CloseSession(sess);
                    }
                }
            } catch (CKRException ckEx) {
                // A CKRException from OpenSession or CloseSession ends up here.
                res = "KO-Errore in fase di accesso alla card";
            }
        } else {
            res = "KO-Nessuna card individuata";
        }
        return res;
    }

    
    /**
     * Changes the user PIN, then the SO PIN. The PUK is changed only after changePin returns true.
     * A CKRException from either step propagates to the caller instead of producing a KO- string.
     */
    public static String ChangePinPuk(Card card, String OldPin, String NewPin, String OldPuk, String NewPuk) {
        
        String res = "";

        if (changePin(card, OldPin, NewPin)) {
            if (changePuk(card, OldPuk, NewPuk)) {
                res = "OK";
            } else {
                res = "KO-Fallito changePuk";
            }
        } else {
            res = "KO-Fallito changePin";
        }

        return res;
     }



    /**
     * Logs in as user with oldPin and calls SetPIN, which in a user session changes the user PIN.
     * Returns true on success, and false for a null card, a null pkcs11 or a non-PKCS#11
     * exception. A CKRException, such as a wrong or locked PIN, is rethrown after the finally
     * block closes the session.
     */
    public static boolean changePin(Card card, String oldPin, String newPin) {
        boolean res = false;
        if (card != null) {
            CE pkcs11 = card.getModule().getPkcs11();
            if (pkcs11 != null) {
                int sess = pkcs11.OpenSession(card.getSlot(),
                                              6,
                                              null,
                                              null);
                try {
                    pkcs11.Login(sess,
                                 1,
                                 oldPin.getBytes());
                    pkcs11.SetPIN(sess,
                                  oldPin.getBytes(),
                                  newPin.getBytes());
                    res = true;
                } catch (CKRException ex) {
                    throw ex;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                } finally {
                    pkcs11.CloseSession(sess);
                }
            }

        }

        return res;
    }


    /**
     * Logs in as SO (user type 0) with oldPuk, so SetPIN changes the SO PIN from oldPuk to newPuk.
     * Errors are handled as in changePin: CKRException is rethrown, and other exceptions are
     * logged and give false.
     */
    public static boolean changePuk(Card card, String oldPuk, String newPuk) {
        boolean res = false;

        if (card != null) {
            CE pkcs11 = card.getModule().getPkcs11();
            if (pkcs11 != null) {
                int sess = pkcs11.OpenSession(card.getSlot(),
                                              6,
                                              null,
                                              null);
                try {
                    pkcs11.Login(sess,
                                 0,
                                 oldPuk.getBytes());
                    pkcs11.SetPIN(sess,
                                  oldPuk.getBytes(),
                                  newPuk.getBytes());
                    res = true;
                } catch (CKRException ex) {
                    throw ex;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                } finally {
                    pkcs11.CloseSession(sess);
                }
            }
        }
        return res;
    }

    
    
    /**
     * Logs in as SO with puk and calls InitPIN to set the user PIN to newPin; PKCS#11 allows
     * InitPIN only in an SO session. Returns true on success. CKRException is rethrown; other
     * exceptions are logged and give false.
     */
    public static boolean initPin(Card card, String puk, String newPin) {
        boolean res = false;
        
        if (card != null) {
            CE pkcs11 = card.getModule().getPkcs11();
            if (pkcs11 != null) {
                int sess = pkcs11.OpenSession(card.getSlot(),
                                              6,
                                              null,
                                              null);
                try {
                    pkcs11.Login(sess,
                                 0,
                                 puk.getBytes());
                    pkcs11.InitPIN(sess,
                                   newPin.getBytes());
                    res = true;
                } catch (CKRException ex) {
                    throw ex;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                } finally {
                    pkcs11.CloseSession(sess);
                }
            }

        }
        return res;
    }

    
    /**
     * Generates a key pair, logging in with the module's default PIN.
     */
    public static String generateKey(Card card, int keyType, int modulusBits) {
        return generateKeyPair(card,
                               "",
                               keyType,
                               modulusBits);
    }

    
    /**
     * Generates a key pair, logging in with frase, or with the default PIN when frase is null or
     * empty.
     */
    public static String generateKey(Card card, String frase, int keyType, int modulusBits) {
        return generateKeyPair(card, frase, keyType, modulusBits);
    }
    
    
    /**
     * Checks that the module is loaded, the serial is non-empty and the slot is 0 or more, then
     * opens a session, logs in and delegates to generateKeyPairInSession. Returns the new key ID,
     * null when no free ID was found, or a KO- message that starts with this class's name.
     */
    private static String generateKeyPair(Card card, String frase, int keyType, int modulusBits) {
        int sess;
        String res = "";
        
        if (card != null) {
            CE pkcs11 = card.getModule().getPkcs11();
            if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                try {
                    sess = pkcs11.OpenSession(card.getSlot(),
                                              6,
                                              null,
                                              null);
                    // A handle of 0 skips login and generation, but the session is still closed
                    // below and the empty res is returned.
                    if (sess != 0) {
                        try {
                            if (frase != null && !frase.equals("")) {
                                pkcs11.LoginUser(sess,
                                                 frase.getBytes());
                            } else {
                                pkcs11.LoginUser(sess,
                                                 card.getModule().getDefaultPIN().getBytes());
                            }
                            res = generateKeyPairInSession(sess,
                                                           keyType,
                                                           modulusBits,
                                                           card.getModule().getLib(),
                                                           pkcs11);
                        } catch (CKRException ckEx) {
                            res = "KO-" + CardUtils.class.getName() + "-" +
                                ckEx.getMessage();
                        }
                    }
                    // Closed here rather than in a finally block, after any login failure has been
                    // turned into res.
                    pkcs11.CloseSession(sess);
                } catch (CKRException ckEx) {
                    res = "KO-" + CardUtils.class.getName() + "-" + ckEx.getMessage();
                }
            } else {
                res = "KO-" + CardUtils.class.getName() + "-Errore in fase di acesso alla card";
            }
        } else {
            res = "KO-" + CardUtils.class.getName() + "-Errore nessuna card individuata";
        }
        return res;
    }
    
    
    /**
     * Picks the first unused key ID made of a prefix and a digit, then generates an RSA pair of
     * modulusBits bits with public exponent 65537 under that ID, using the same text for ID and
     * both labels. Returns the ID on success; null when IDs 0 to 9 are all taken or sess is -1; a
     * KO- message when generation fails. It works in the caller's logged-in session and does not
     * close it.
     */
    private static String generateKeyPairInSession(int sess,
                                                   int keyType,
                                                   int modulusBits,
                                                   String card_lib,
                                                   CE pkcs11) {

        int i;
        LongRef hPuK = new LongRef();
        LongRef hPrK = new LongRef();
        int iKeyType;
        int iModulusBits;
        String keyID = "";
        String keyPublicLabel = "";
        String keyPrivateLabel = "";
        boolean blnStop = false;
        String res = null;

        iKeyType = keyType;
        iModulusBits = modulusBits;

        if (sess != -1) {
            // The DS prefix depends on the library path: a path containing asepkcs uses Firma, any
            // other uses DS. A keyType outside the four constants leaves the ID and labels empty.
            switch (iKeyType) {
                case KEY_DS: if(card_lib.contains("asepkcs")){
                                keyID = "Firma" + "0";
                                keyPublicLabel = "Firma" + "0";
                                keyPrivateLabel = "Firma" + "0";
                            }else{
                                keyID = "DS" + "0";
                                keyPublicLabel = "DS" + "0";
                                keyPrivateLabel = "DS" + "0";
                            }

                             break;
                case KEY_AUTH: keyID = "AUTH" + "0";
                                keyPublicLabel = "AUTH" + "0";
                                keyPrivateLabel = "AUTH" + "0";
                                break;
                case KEY_CNS: keyID = "CNS" + "0";
                                keyPublicLabel = "CNS" + "0";
                                keyPrivateLabel = "CNS" + "0";
                                break;
                case KEY_P11: keyID = "FP11" + "0";
                                keyPublicLabel = "FP11" + "0";
                                keyPrivateLabel = "FP11" + "0";
                                break;                                    
            }
            // The search matches private-key objects with the candidate ID, so only an existing
            // private key makes an ID count as taken.
            CKA priKey_tmpl[] = new CKA[]{new CKA(0, 3),
                                          new CKA(258, keyID)
                                         };

            // looks for the first free key id, giving up after 10 attempts
            i = 0;
// Trace: with DS0 and DS1 present, DS0 matches and i becomes 1, DS1 matches and i becomes 2, DS2
// doesn't match, so DS2 is used. When DS0 to DS9 all match, i reaches 10 and the loop exits with
// blnStop false; DS10 is never tried. A search error (-1) counts as free and ends the scan.
nextKeyID:while (blnStop == false) {
                if(findObject(sess,
                              priKey_tmpl,
                              pkcs11) == 1) {
                    i++;
                    switch (iKeyType) {
                        case KEY_DS:
                                        if(card_lib.contains("asepkcs")){
                                            keyID = "Firma" + String.valueOf(i);
                                            keyPublicLabel = "Firma" + String.valueOf(i);
                                            keyPrivateLabel = "Firma" + String.valueOf(i);
                                        }else{
                                            keyID = "DS" + String.valueOf(i);
                                            keyPublicLabel = "DS" + String.valueOf(i);
                                            keyPrivateLabel = "DS" + String.valueOf(i); 
                                        }

                                        break;
                        case KEY_AUTH:  keyID = "AUTH" + String.valueOf(i);
                                        keyPublicLabel = "AUTH" + String.valueOf(i);
                                        keyPrivateLabel = "AUTH" + String.valueOf(i);
                                        break;
                        case KEY_CNS:   keyID = "CNS" + String.valueOf(i);
                                        keyPublicLabel = "CNS" + String.valueOf(i);
                                        keyPrivateLabel = "CNS" + String.valueOf(i);
                                        break;
                        case KEY_P11:   keyID = "FP11" + String.valueOf(i);
                                        keyPublicLabel = "FP11" + String.valueOf(i);
                                        keyPrivateLabel = "FP11" + String.valueOf(i);
                                        break;                                    
                    }
                    // The template has to be refreshed here, because findObject reads priKey_tmpl
                    // and the switch above only changed keyID.
                    priKey_tmpl[1] = new CKA(258, keyID); 
                    if (i > 9) {
                        break nextKeyID;
                    }
                } else {
                    blnStop = true;
                    break nextKeyID;
                }
            }
            
            
            if (blnStop == false) {
                return res;
            }
            
            // Big-endian bytes 01 00 01, that is 65537.
            byte publicExp[] = {1, 0, 1};
            Boolean blnEncrypValue = false;
            Boolean blnWrapValue = false;

            // Every type except KEY_DS sets both flags to true. The flags go under attributes 260
            // and 262 on the public key, and 261 and 263 on the private key.
            if (iKeyType != 0) {
                blnEncrypValue = true;
                blnWrapValue = true;                
            }

            // Mechanism code 0, with no parameter.
            CKM pMechanism = new CKM(0,
                                     null);

            // Public template: public-key class, the shared ID and label, public, token object,
            // attribute 266 true, modulusBits under 289 and the exponent above under 290.
            CKA pubKey_attr[] = new CKA[]{new CKA(0, 2),
                                          new CKA(258, keyID),
                                          new CKA(2, false),
                                          new CKA(1, true),
                                          new CKA(3, keyPublicLabel),
                                          new CKA(260, blnEncrypValue),
                                          new CKA(266, true),
                                          new CKA(262, blnWrapValue),
                                          new CKA(289, iModulusBits),
                                          new CKA(290, publicExp)
                                         };

            // Private template: private-key class, the shared ID and label, private, token object,
            // with attributes 259 and 264 true.
            CKA priKey_attr[] = new CKA[]{new CKA(0, 3),
                                          new CKA(258, keyID),
                                          new CKA(2, true),
                                          new CKA(3, keyPrivateLabel),
                                          new CKA(1, true),
                                          new CKA(2, true),
                                          new CKA(259, true),
                                          new CKA(261, blnEncrypValue),
                                          new CKA(264, true),
                                          new CKA(263, blnWrapValue)
                                         };
            try {
                pkcs11.GenerateKeyPair(sess,
                                       pMechanism,
                                       pubKey_attr,
                                       priKey_attr,
                                       hPuK,
                                       hPrK);
                // The ID is returned so the caller can later pass it as kexid to createCSR or
                // createCSR_CNS, which find the public key by that ID.
                res = keyID;
            } catch (CKRException ckEx) {
                ckEx.getCKR();
                    res = "KO-Errore generazione chiave " + keyID + " " + ckEx.getMessage();
            }
        }
        
        return res;
    }
    
    
    /**
     * Opens a session on the card's slot, logs in with frase and runs findObject with the caller's
     * template. Returns 1 when an object matches, 0 when none does, and -1 on a PKCS#11 error in
     * opening, login or search, or when CloseSession fails. Logout errors in the finally block are
     * ignored, so CloseSession still runs after a failed login.
     */
    public static int existObject(Card card, CKA[] template, CE pkcs11, String frase) {
        int result = 0;
        int sess = 0;
        
        try {
            try {
                
                sess = pkcs11.OpenSession(card.getSlot(),
                                          6,
                                          null,
                                          null);
                pkcs11.LoginUser(sess,
                                 frase.getBytes());
                
                if (sess != 0) {
                    result = findObject(sess, template, pkcs11);
                }
                
            } catch (CKRException ckEx) {
                result = -1;
            } finally {
                try {pkcs11.Logout(sess);} catch (CKRException ex) {}
                pkcs11.CloseSession(sess);
            }
        } catch (CKRException ckEx) {
            return -1;
        }
        return result;
    }
    
    
    /**
     * Starts a find operation for objects that hold every attribute in template, and asks for at
     * most one handle. Returns 1 when at least one object exists, 0 when none does, and -1 when
     * any step throws CKRException. Only this flag comes back, so callers that need the handle run
     * the search again themselves.
     */
    private static int findObject(int sess, CKA[] template, CE pkcs11) {
        int result = 0;
        int matchOnly = 1;
        
        try {
            pkcs11.FindObjectsInit(sess,
                                   template);
            
            int[] found = pkcs11.FindObjects(sess,
                                              matchOnly);
            // FindObjectsFinal ends the operation so the session can start another search; PKCS#11
            // allows one active find per session.
            pkcs11.FindObjectsFinal(sess);
            
            if (found.length > 0) {
                result = 1;
            }
            
        } catch (CKRException ckEx) {
            result = -1;
        }
        
        return result;
    }

    
    /**
     * Puts a backslash before each + so X500Principal reads it as a literal character, not as the
     * separator of a multi-valued RDN. For example O=A+B becomes O=A\+B. Every other character,
     * including existing backslashes, passes through unchanged.
     */
    private static String escapePlus(String str) {
        String tmp = "";
        char[] charArray = str.toCharArray();
        int base = 0;
        int top = charArray.length - 1;
        while (base <= top) {
            if (charArray[base] == '+') {
                tmp = tmp + "\\" + "+";
            } else {
                tmp = tmp + charArray[base];
            }
            base = base + 1;
        }
        return tmp;
    }
    
    /**
     * Writes iRecordLen in lowercase hex, left-padded with zeros to iLenExp digits. padHex(4, 2)
     * gives 04 and padHex(106, 6) gives 00006a. Longer values are not cut, so padHex(300, 2) gives
     * 12c.
     */
    private static String padHex(int iRecordLen, int iLenExp) {
        
        String sLen = Integer.toHexString(iRecordLen);
        
        for (int i = 1; i <= iLenExp; i++) {
            if (sLen.length() < iLenExp) {
                sLen = "0" + sLen;
            }
        }
        return sLen;
    }
    
    /**
     * Logs in with frase, deletes the first data-class object the token lists, then searches again
     * for any data object. Returns OK when none remains, and a KO- message when one still does or
     * when a step fails. It returns an empty string when no data object existed, when the session
     * handle was 0, or when the card is null.
     */
    public static String destroyUserDataFile(Card card, String frase) {
        int sess = 0;
        String res = "";
        String sMessage = "";
        
        try {
            
            if (card != null) {
                CE pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        sess = pkcs11.OpenSession(card.getSlot(),
                                                  6,
                                                  null,
                                                  null);
                    } catch (CKRException ckEx) {
                        res = "KO-Errore in fase di apertura sessione: " + ckEx.getMessage();
                    }
                    if (sess != 0 && res.equals("")) {
                        try {
                            if (res.equals("")) {
                                
                                pkcs11.LoginUser(sess,
                                                 frase.getBytes());
                                // Class 0 alone matches every data object, whatever its label. If
                                // the token holds two data objects, the first is deleted, the
                                // check still finds the second, and the result is the cancellation
                                // error.
                                CKA ckaCampi[] = new CKA[]{new CKA(0, 0)};

                                pkcs11.FindObjectsInit(sess,
                                                       ckaCampi);
                                int obj[] = pkcs11.FindObjects(sess,
                                                               1);
                                pkcs11.FindObjectsFinal(sess);
                                
                                if (obj.length > 0) {
                                    pkcs11.DestroyObject(sess,obj[0]);
                                    if(findObject(sess,ckaCampi,pkcs11) != 1) {
                                        res = "OK";
                                    } else {
                                        res = "KO-Errore in fase di cancellazione PDATA";
                                    }
                                }
                            }
                        } catch (CKRException ckEx) {
                            res = "KO-Errore in fase di Login: " + ckEx.getMessage();
                        } finally {
                            pkcs11.CloseSession(sess);
                        }
                    }
                } else {
                    res = "KO-Errore in fase di accesso alla card";
                }
            }
            
        } catch (Exception ex) {
            // A non-PKCS#11 failure, such as a null frase, goes into sMessage, which takes
            // precedence over res on return.
            sMessage="KO-" + ex.getMessage();
        }
        return (sMessage.equals("") ? res : sMessage);
    }
    
    /**
     * Finds the first object matching the caller's template, without logging in, and returns its
     * value attribute (17) Base64-encoded. Returns an empty string when nothing matches, and KO-
     * messages on errors. The initial KO- text is returned when the handle is 0. A null card also
     * returns that initial KO- text.
     */
    public static String retrieveCertificate(Card card, CKA[] campi) {
        int sess = 0;
        String res = "KO-Errore in fase di recupero certificato da rimuovere";
        
        try {
            
            if (card != null) {
                CE pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        sess = pkcs11.OpenSession(card.getSlot(),
                                                  6,
                                                  null,
                                                  null);
                        if (sess != 0) {
                            
                            if (findObject(sess, campi, pkcs11) == 1) {
                                
                                // findObject returns only a flag, so the search is run again to
                                // get the handle.
                                pkcs11.FindObjectsInit(sess,
                                                       campi);
                                int obj[] = pkcs11.FindObjects(sess,
                                                               1);
                                pkcs11.FindObjectsFinal(sess);
                                
                                // Attribute values are read in two calls. The first
                                // GetAttributeValue, with no buffer, fills ulValueLen; a Memory of
                                // that size is then attached and the second call copies the bytes
                                // into it.
                                CKA cka = new CKA(17);
                                pkcs11.GetAttributeValue(sess,
                                                         obj[0],
                                                         new CKA[]{cka});
                                
                                cka.pValue = new Memory(cka.ulValueLen);
                                pkcs11.GetAttributeValue(sess,
                                                         obj[0],
                                                         new CKA[]{cka});
                                byte[] certDER = cka.getValue();
                                res = new String(Base64.encode(certDER));
                            } else {
                                res = "";
                            }
                        }
                    } catch (CKRException ckEx) {
                        res = "KO-Errore in fase di apertura sessione: " + ckEx.getMessage();
                    } finally {
                        pkcs11.CloseSession(sess);
                    }
                    
                } else {
                    res = "KO-Errore in fase di accesso alla card";
                }
            }
            
        } catch (Exception ex) {
            res =  "KO-" + ex.getMessage();
        }
        return res;
    }
        
    
    /**
     * Reads the value of the first data-class object without logging in, and returns it as a
     * String decoded with the platform charset. An absent object, a 0 session handle or a null
     * card gives an empty string; failures give KO- messages.
     */
    public static String retrieveUserDataFile(Card card) {
        int sess = 0;
        String res = "";
        String sMessage = "";
        
        try {
            
            logger.log(Level.INFO, "Inizio retrieveUserDataFile");
            if (card != null) {
                CE pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        logger.log(Level.INFO, "Apro sessione");
                        sess = pkcs11.OpenSession(card.getSlot(),
                                                  6,
                                                  null,
                                                  null);
                    } catch (CKRException ckEx) {
                        res = "KO-Errore in fase di apertura sessione: " + ckEx.getMessage();
                    }
                    if (sess != 0 && res.equals("")) {
                        logger.log(Level.INFO, "Sessione aperta");
                        try {
                            
                            if (res.equals("")) {
                                logger.log(Level.INFO, "Ricerco PDATA");
                                // Class 0 alone matches any data object, whatever its label, so
                                // this reads whichever one the token lists first.
                                CKA ckaCampi[] = new CKA[]{new CKA(0, 0)};
                                if (findObject(sess,ckaCampi,pkcs11) == 1) {
                                    logger.log(Level.INFO, "PDATA Individuato");
                                    pkcs11.FindObjectsInit(sess,
                                                           ckaCampi);
                                    int obj[] = pkcs11.FindObjects(sess,
                                                                   1);
                                    pkcs11.FindObjectsFinal(sess);
                                    
                                    CKA cka = new CKA(17);

                                    pkcs11.GetAttributeValue(sess,
                                                             obj[0],
                                                             new CKA[]{cka});
                                    cka.pValue = new Memory(cka.ulValueLen);
                                    pkcs11.GetAttributeValue(sess,
                                                             obj[0],
                                                             new CKA[]{cka});
                                    res = new String(cka.getValue());
                                } else {
                                    logger.log(Level.INFO, "PDATA Assente");
                                    res = "";
                                }
                            }
                            
                        } catch (CKRException ckEx) {
                            res = "KO-" + ckEx.getMessage();
                        } finally {
                            pkcs11.CloseSession(sess);
                        }
                    }
                } else {
                    res = "KO-Errore in fase di accesso alla card";
                }
            }
        } catch (Exception ex) {
            sMessage = "KO-" + ex.getMessage();
        }
        logger.log(Level.INFO, "Fine retrieveUserDataFile");
        return (sMessage.equals("") ? res : sMessage);
    }

    
    /**
     * Logs in with frase and deletes the certificate, then the private key, then the public key,
     * all carrying ID Id. Each later deletion runs only while res is OK, and a missing object
     * counts as OK, so a card holding only the two keys returns OK with both removed. The first
     * failed deletion stops the chain, and its KO- message is returned.
     */
    public static String destroyCert(Card card, String Id, String frase) {
        int sess = 0;
        String res = "";
        String sMessage = "";
        
        try {
            
            if (card != null) {
                CE pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        sess = pkcs11.OpenSession(card.getSlot(),
                                                  6,
                                                  null,
                                                  null);
                    } catch (CKRException ckEx) {
                        res = "KO-" + ckEx.getMessage();
                    }
                    if (sess != 0 && res.equals("")) {
                        try {
                            pkcs11.LoginUser(sess,
                                             frase.getBytes());
                            // The same two-element array is reused for the later searches, with
                            // only the class changed to private key and then to public key.
                            CKA ckaCampi[] = new CKA[]{new CKA(0, 1),
                                                       new CKA(258, Id)};

                            pkcs11.FindObjectsInit(sess,
                                                   ckaCampi);
                            int[] obj = pkcs11.FindObjects(sess,
                                                           1);
                            pkcs11.FindObjectsFinal(sess);
                            if (obj.length > 0) {
                                try {
                                    pkcs11.DestroyObject(sess,obj[0]);
                                    res = "OK";
                                } catch (CKRException ex) {
                                    res = "KO-Errore in fase di cancellazione Certificato";
                                }
                            } else {
                                res = "OK";
                            }
                            
                            if (res.equals("OK")) {
                                ckaCampi[0] = new CKA(0, 3);
                                ckaCampi[1] = new CKA(258, Id);
                                
                                pkcs11.FindObjectsInit(sess,
                                                       ckaCampi);
                                obj = pkcs11.FindObjects(sess,
                                                         1);
                                pkcs11.FindObjectsFinal(sess);
                                if (obj.length > 0) {
                                    try {
                                        pkcs11.DestroyObject(sess,
                                                             obj[0]);
                                        res = "OK";
                                    } catch (CKRException ex) {
                                        res = "KO-Errore in fase di cancellazione chiave privata";
                                    }
                                } else {
                                    res = "OK";
                                }
                                
                                if (res.equals("OK")) {
                                    ckaCampi[0] = new CKA(0, 2);
                                    ckaCampi[1] = new CKA(258, Id);
                                    
                                    pkcs11.FindObjectsInit(sess,
                                                           ckaCampi);
                                    obj = pkcs11.FindObjects(sess,
                                                             1);
                                    pkcs11.FindObjectsFinal(sess);
                                    if (obj.length > 0) {
                                        try {
                                            pkcs11.DestroyObject(sess,
                                                                 obj[0]);
                                            res = "OK";
                                        } catch (CKRException ckEx) {
                                            res = "KO-Errore in fase di cancellazione chiave pubblica";
                                        }
                                    } else {
                                        res = "OK";
                                    }
                                }
                            }
                        } catch (CKRException ckEx) {
                            res = "KO-" + ckEx.getMessage();
                        } finally {
                            pkcs11.CloseSession(sess);
                        }
                    }
                } else {
                    res = "KO-Errore in fase di accesso alla card";
                }
            }
        } catch (Exception ex) {
            sMessage = "KO-" + ex.getMessage();
        }
        // An empty res, left by a null card or a 0 session handle, is reported as OK.
        if (res.equals("")) {
            res = "OK";
        }
        return (sMessage.equals("") ? res : sMessage);
    }

    
    /**
     * Logs in with frase and looks for a certificate with ID Id. Returns OK when found, KO when
     * not, KO-<message> on PKCS#11 errors, and the initial KO- text for a null card. If
     * OpenSession throws, the handle stays 0 and the exception's message is returned.
     */
    public static String existsCert(Card card, String Id, String frase) {
        int sess = 0;
        String errMsg = "KO-Errore verifica esistenza certificato";
        
        try {
            
            if (card != null) {
                CE pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        sess = pkcs11.OpenSession(card.getSlot(),
                                                  6,
                                                  null,
                                                  null);
                    } catch (CKRException ckEx) {
                        errMsg = "KO-" + ckEx.getMessage();
                    }
                    if (sess != 0) {
                        try {
                            pkcs11.LoginUser(sess,
                                             frase.getBytes());
                            // This call passes the two template attributes as separate arguments
                            // instead of an array, and matches a certificate class with the given
                            // ID.
                            pkcs11.FindObjectsInit(sess,
                                                   new CKA(0, 1),
                                                   new CKA(258, Id));
                            int[] obj = pkcs11.FindObjects(sess,
                                                           1);
                            pkcs11.FindObjectsFinal(sess);
                            if (obj.length > 0) {
                                errMsg = "OK";
                            } else {
                                errMsg = "KO";
                            }
                        } catch (CKRException ckEx) {
                            errMsg = "KO-" + ckEx.getMessage();
                            
                        } finally {
                            // Logout failures are ignored, so CloseSession always runs after a
                            // login attempt.
                            try {pkcs11.Logout(sess);} catch (CKRException ex) {}
                            pkcs11.CloseSession(sess);
                        }
                    }
                } else {
                    errMsg = "KO-Errore in fase di accesso alla card";
                }
            }
            
        } catch (Exception ex) {
            errMsg = "KO-" + ex.getMessage();
        }
        return errMsg;
    }

    
    /**
     * Builds the PDATA record from the supplied fields and stores it, with optional field 16, as a
     * 400-character data object labelled PDATA on the token. Returns the SHA-1 of the record in
     * Base64. Logs in with the module's default PIN and refuses when a data object already exists.
     * Errors come back as KO- messages, and nothing is written when the fields fail the length
     * checks.
     */
    public static String createUserDataFile(Card card,
                                     String campi1,
                                     String campi2,
                                     String campi3,
                                     String campi4,
                                     String campi5,
                                     String campi6,
                                     String campi7,
                                     String campi8,
                                     String campi9,
                                     String campi10,
                                     String campi11,
                                     String campi12,
                                     String campi13,
                                     String campi14,
                                     String campi15,
                                     String campi16) {
        
        int sess = 0;
        String res = "";
        String sMessage = "";
        
        try {
            if (card != null) {
                CE pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        sess = pkcs11.OpenSession(card.getSlot(),
                                                  6,
                                                  null,
                                                  null);
                    } catch (CKRException ckEx) {
                        sMessage = "KO-Errore in fase di apertura sessione: " + ckEx.getMessage();
                    }
                    
                    if (sess != 0 && sMessage.equals("")) {
                        try {
                            
                                    // Login always uses the module's default PIN; no caller PIN is
                                    // taken here.
                                    pkcs11.LoginUser(sess,
                                                     card.getModule().getDefaultPIN().getBytes());
                            if (sMessage.equals("")) {
                                
                                
                                long lResult = findObject(sess,
                                                          new CKA[]{new CKA(0, 0)},
                                                          pkcs11);
                                // Creation goes ahead when findObject gives 0 or -1; only an
                                // existing data object (1) blocks it.
                                if (lResult != 1) {
                                    int iLenCampo1 = 0;
                                    int iLenCampo2 = 0;
                                    int iLenCampo3 = 0;
                                    int iLenCampo5 = 0;
                                    int iLenCampo4 = 0;
                                    int iLenCampo6 = 0;
                                    int iLenCampo8 = 0;
                                    int iLenCampo10 = 0;
                                    int iLenCampo11 = 0;
                                    int iLenCampo16 = 0;
                                    
                                    int iLenTotal = 0;
                                    int iLenTotaleRecord = 0;
                                    String sLenTotal = "";
                                    String sLenTotaleRecord = "";
                                    String sIdentificativoApp = "";
                                    
                                    iLenCampo1 = campi1.length(); 
                                    iLenCampo2 = campi2.length(); 
                                    iLenCampo3 = campi3.length(); 
                                    iLenCampo4 = campi4.length(); 
                                    iLenCampo5 = campi5.length(); 
                                    iLenCampo6 = campi6.length(); 
                                    iLenCampo8 = campi8.length(); 
                                    iLenCampo10 = campi10.length();
                                    iLenCampo11 = campi11.length(); 
                                    iLenCampo16 = campi16.length(); 
                                    
                                    // Length rules: fields 1, 2 and 5 hold 1 to 8 characters,
                                    // field 3 holds 1 to 49, field 4 holds 0 to 49, field 6
                                    // exactly 1, field 8 exactly 16, and fields 10 and 11 exactly
                                    // 4. A null field throws on length() and ends as a KO-:
                                    // message from the outer catch.
                                    if (iLenCampo1 > 0 && iLenCampo1 < 9 && 
                                        iLenCampo2 > 0 && iLenCampo2 < 9 && 
                                        iLenCampo3 > 0 && iLenCampo3 < 50 && 
                                        iLenCampo5 > 0 && iLenCampo5 < 9 && 
                                        iLenCampo6 == 1 &&
                                        iLenCampo8 == 16 &&
                                        iLenCampo4 < 50 &&
                                        iLenCampo10 == 4 &&
                                        iLenCampo11 == 4) {
                                        
                                         
                                        // Record layout: 04, then the first 4 characters of the
                                        // card serial (the serial must hold at least 4), then each
                                        // field as a two-hex-digit length followed by its text.
                                        // For example, field 1 ABC becomes 03ABC.
                                        sIdentificativoApp = padHex(4, 2);
                                        
                                        sLenTotaleRecord = sIdentificativoApp;
                                        sLenTotaleRecord = sLenTotaleRecord + card.getSerial().substring(0,4);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo1, 2) + campi1;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo2, 2) + campi2;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo3, 2) + campi3;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo4, 2) + campi4;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo5, 2) + campi5;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo6, 2) + campi6;
                                        // Empty 00 entries follow field 6 and field 8, two follow
                                        // field 10 and two follow field 11, so every record has
                                        // the same sequence of entries.
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo8, 2) + campi8;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo10, 2) + campi10;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo11, 2) + campi11;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        
                                        // The 6-digit length prefix counts itself. A 100-character
                                        // record gets length 106, written 00006a, so the stored
                                        // string is 106 characters long.
                                        iLenTotaleRecord = sLenTotaleRecord.length();
                                        iLenTotaleRecord = iLenTotaleRecord + 6;
                                        
                                        iLenTotal = iLenTotaleRecord;
                                        
                                        sLenTotal = padHex(iLenTotal,6);
                                        
                                        sLenTotal = sLenTotal + sLenTotaleRecord;
                                        
                                        try {
                                            // The hash covers only the length-prefixed record, not
                                            // field 16.
                                            res = sha1Base64(sLenTotal);
                                            if (res != "") {
                                                char[] dt1 = sLenTotal.toCharArray();
                                                // The longest record the length rules allow, prefix
                                                // included, is 189 characters. It always fits below
                                                // offset 201, so positions from its end up to 200
                                                // stay NUL.
                                                char[] dt2 = new char[400];
                                                
                                                for (int i = 0; i < dt1.length; i++) {
                                                    dt2[i] = dt1[i];
                                                }
                                                
                                                // the optional last field is stored from offset 201
                                                if (iLenCampo16 > 0 && iLenCampo16 < 200) {
                                                    // A field 16 of 1 to 199 characters ends at most at
                                                    // index 399, the last cell of dt2. An empty or
                                                    // longer field 16 is left out.
                                                    dt1 = campi16.toCharArray();
                                                    for (int i = 0; i < iLenCampo16; i++) {
                                                        dt2[i+201] = dt1[i];
                                                    }
                                                }
                                                
                                                // When a private key labelled PDATA exists, creation
                                                // is skipped and the hash is still returned, with no
                                                // KO- message.
                                                lResult = findObject(sess,
                                                                     new CKA[]{new CKA(0, 3),
                                                                               new CKA(3, "PDATA")},
                                                                     pkcs11);
                                                if(lResult != 1) {
                                                    try {
                                                        
                                                        // Data class, token object, label PDATA, and as
                                                        // value the whole 400-character buffer, NUL gaps
                                                        // included.
                                                        CKA tmpl[] = new CKA[]{new CKA(0, 0),
                                                                               new CKA(1, true),
                                                                               new CKA(3, "PDATA"),
                                                                               new CKA(17, new String(dt2))};
                                                        
                                                        try {
                                                            pkcs11.CreateObject(sess,
                                                                                tmpl,
                                                                                new LongRef());
                                                        } catch (CKRException ex) {
                                                            sMessage = "KO-Errore in fase di installazione certificato: " + ex.getMessage();
                                                        }
                                                    } catch (Exception ex) {
                                                        sMessage = "KO-Errore in fase di creazione Template certificato: " + ex.getMessage();
                                                    }
                                                }
                                            }
                                        } catch (NoSuchAlgorithmException ex) {
                                            sMessage = "KO-Errore in fase di installazione certificato: " + ex.getMessage();
                                        } catch (UnsupportedEncodingException ex) {
                                            sMessage = "KO-Errore in fase di installazione certificato: " + ex.getMessage();
                                        }
                                    } else {
                                        sMessage = "KO-I dati forniti son malformati";
                                    }
                                } else {
                                                   sMessage = "KO-La card contiene gi\u00c3\u00a0 un PDATA";
                                }
                            }
                        } catch (CKRException ckEx) {
                            sMessage="KO-Errore in fase di Login: " + ckEx.getMessage();
                        } finally {
                            
                            pkcs11.CloseSession(sess);
                        }
                    }
                } else {
                    sMessage = "KO-Errore in fase di accesso alla card"; 
                }
            }
            
        } catch (Exception ex) {
            sMessage="KO-: " + ex.getMessage();
        }
        return (sMessage.equals("") ? res : sMessage);
    }

    /**
     * Uses the same login, absence check, length rules and record layout as createUserDataFile,
     * but returns the length-prefixed record itself and writes nothing to the card. The field-16
     * area is not part of the result.
     */
    public static String createUserDataFileString(Card card,
                                     String campi1,
                                     String campi2,
                                     String campi3,
                                     String campi4,
                                     String campi5,
                                     String campi6,
                                     String campi7,
                                     String campi8,
                                     String campi9,
                                     String campi10,
                                     String campi11,
                                     String campi12,
                                     String campi13,
                                     String campi14,
                                     String campi15,
                                     String campi16) {
        
        int sess = 0;
        String res = "";
        String sMessage = "";
        
        try {
            if (card != null) {
                CE pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        sess = pkcs11.OpenSession(card.getSlot(),
                                                  6,
                                                  null,
                                                  null);
                    } catch (CKRException ckEx) {
                        res = "KO-Errore in fase di apertura sessione: " + ckEx.getMessage();
                    }
                    
                    if (sess != 0 && res.equals("")) {
                        try {
                            
                                    pkcs11.LoginUser(sess,
                                    card.getModule().getDefaultPIN().getBytes());
                            if (res.equals("")) {
                                
                                
                                long lResult = findObject(sess,
                                                          new CKA[]{new CKA(0, 0)},
                                                          pkcs11);
                                if (lResult != 1) {
                                    int iLenCampo1 = 0;
                                    int iLenCampo2 = 0;
                                    int iLenCampo3 = 0;
                                    int iLenCampo5 = 0;
                                    int iLenCampo4 = 0;
                                    int iLenCampo6 = 0;
                                    int iLenCampo8 = 0;
                                    int iLenCampo10 = 0;
                                    int iLenCampo11 = 0;
                                    
                                    int iLenTotale = 0;
                                    int iLenTotaleRecord = 0;
                                    String sLenTotal = "";
                                    String sLenTotaleRecord = "";
                                    String sIdentificativoApp = "";
                                    
                                    iLenCampo1 = campi1.length(); 
                                    iLenCampo2 = campi2.length(); 
                                    iLenCampo3 = campi3.length(); 
                                    iLenCampo4 = campi4.length(); 
                                    iLenCampo5 = campi5.length(); 
                                    iLenCampo6 = campi6.length(); 
                                    iLenCampo8 = campi8.length(); 
                                    iLenCampo10 = campi10.length();
                                    iLenCampo11 = campi11.length(); 
                                    
                                    if (iLenCampo1 > 0 && iLenCampo1 < 9 && 
                                        iLenCampo2 > 0 && iLenCampo2 < 9 && 
                                        iLenCampo3 > 0 && iLenCampo3 < 50 && 
                                        iLenCampo5 > 0 && iLenCampo5 < 9 && 
                                        iLenCampo6 == 1 &&
                                        iLenCampo8 == 16 &&
                                        iLenCampo4 < 50 &&
                                        iLenCampo10 == 4 &&
                                        iLenCampo11 == 4) {
                                        
                                         
                                        sIdentificativoApp = padHex(4, 2);
                                        
                                        sLenTotaleRecord = sIdentificativoApp;
                                        sLenTotaleRecord = sLenTotaleRecord + card.getSerial().substring(0,4);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo1, 2) + campi1;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo2, 2) + campi2;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo3, 2) + campi3;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo4, 2) + campi4;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo5, 2) + campi5;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo6, 2) + campi6;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo8, 2) + campi8;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo10, 2) + campi10;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(iLenCampo11, 2) + campi11;
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        sLenTotaleRecord = sLenTotaleRecord + padHex(0,2);
                                        
                                        iLenTotaleRecord = sLenTotaleRecord.length();
                                        iLenTotaleRecord = iLenTotaleRecord + 6;
                                        
                                        iLenTotale = iLenTotaleRecord;
                                        
                                        sLenTotal = padHex(iLenTotale,6);
                                        
                                        sLenTotal = sLenTotal + sLenTotaleRecord;
                                        

                                        res = sLenTotal;
                                    } else {
                                        res = "KO-I dati forniti son malformati";
                                    }
                                } else {
                                                   res = "KO-La card contiene gi\u00e0\u00a0 un PDATA";
                                }
                            }
                        } catch (CKRException ckEx) {
                            res="KO-Errore in fase di Login: " + ckEx.getMessage();
                        } finally {
                            
                            pkcs11.CloseSession(sess);
                        }
                    }
                } else {
                    res = "KO-Errore in fase di accesso alla card"; 
                }
            }
            
        } catch (Exception ex) {
            sMessage="KO-: " + ex.getMessage();
        }
        return (sMessage.equals("") ? res : sMessage);
    }
    
    /**
     * Stores a record built by the caller, sData, as a 400-character PDATA data object and returns
     * the SHA-1 of sData in Base64. Logs in with sPin, or with the module's default PIN when sPin
     * is empty. An existing data object gives a KO- message. When sData is longer than 400
     * characters the copy loop throws; the session is closed and the outer catch returns a KO-:
     * message.
     */
    public static String createUserDataFileV2(Card card, String sData, String sPin){
        
        int sess = 0;
        String res = "";
        String sMessage = "";
        
        try {
            logger.log(Level.INFO, "Inizio createUserDataFileV2");
            if (card != null) {
                CE pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        logger.log(Level.INFO, "Fine createUserDataFileV2");
                        sess = pkcs11.OpenSession(card.getSlot(),
                                                  6,
                                                  null,
                                                  null);
                    } catch (CKRException ckEx) {
                        logger.log(Level.SEVERE,"Errore in fase di apertura sessione: " + ckEx.getMessage());
                        sMessage = "KO-Errore in fase di apertura sessione: " + ckEx.getMessage();
                    }
                    
                    if (sess != 0 && sMessage.equals("")) {
                        try {
                            logger.log(Level.INFO, "Effettuo login");
                            String tmpPin = "";
                            
                            if(sPin.equals("")){
                                tmpPin = card.getModule().getDefaultPIN();
                            }else{
                                tmpPin = sPin;
                            }
                            pkcs11.LoginUser(sess, tmpPin.getBytes());
                            if (sMessage.equals("")) {
                                logger.log(Level.INFO, "Verifico presenza PDATA");
                                // A result of 0 or -1 lets creation go ahead; only 1 blocks it.
                                long lResult = findObject(sess, new CKA[]{new CKA(0, 0)}, pkcs11);
                                
                                if (lResult != 1) {
                                    try {
                                        res = sha1Base64(sData);
                                        char[] dt1 = sData.toCharArray();
                                        char[] dt2 = new char[400];

                                        for (int i = 0; i < dt1.length; i++) {
                                            dt2[i] = dt1[i];
                                        }
                                        
                                        // When a private key labelled PDATA exists, the object is
                                        // not created and the hash computed above is still
                                        // returned.
                                        lResult = findObject(sess, new CKA[]{new CKA(0, 3),
                                                                             new CKA(3, "PDATA")}, 
                                                                   pkcs11);
                                        if(lResult != 1) {
                                            try {
                                                CKA tmpl[] = new CKA[]{new CKA(0, 0),
                                                                       new CKA(1, true),
                                                                       new CKA(3, "PDATA"),
                                                                       new CKA(17, new String(dt2))};
                                                
                                                try {
                                                    pkcs11.CreateObject(sess, 
                                                                        tmpl, 
                                                                        new LongRef());
                                                } catch (CKRException ex) {
                                                    logger.log(Level.SEVERE,"Errore in fase di installazione PDATA: " + ex.getMessage());
                                                    sMessage = "KO-Errore in fase di installazione PDATA: " + ex.getMessage();
                                                }
                                            } catch (Exception ex) {
                                                logger.log(Level.SEVERE, "Errore in fase di creazione Template PDATA: " + ex.getMessage());
                                                sMessage = "KO-Errore in fase di creazione Template PDATA: " + ex.getMessage();
                                            }
                                        }
                                    } catch (NoSuchAlgorithmException ex) {
                                        logger.log(Level.SEVERE, "Errore in fase di installazione PDATA: " + ex.getMessage());
                                        sMessage = "KO-Errore in fase di installazione PDATA: " + ex.getMessage();
                                    } catch (UnsupportedEncodingException ex) {
                                        sMessage = "KO-Errore in fase di installazione PDATA: " + ex.getMessage();
                                    }
                                } else {
                                    logger.log(Level.SEVERE, "La card contiene gi\u00c3\u00a0 un PDATA");
                                    sMessage = "KO-La card contiene gi\u00c3\u00a0 un PDATA";
                                }
                            }
                        } catch (CKRException ckEx) {
                            logger.log(Level.SEVERE, "Errore in fase di Login: "+ckEx.getMessage());
                            sMessage="KO-Errore in fase di Login: " + ckEx.getMessage();
                        } finally {
                            pkcs11.CloseSession(sess);
                        }
                    }
                } else {
                    logger.log(Level.SEVERE, "Errore in fase di accesso alla card");
                    sMessage = "KO-Errore in fase di accesso alla card"; 
                }
            }
            
        } catch (Exception ex) {
            sMessage="KO-: " + ex.getMessage();
            logger.log(Level.SEVERE,"Errore in fase di generazione PDATA: " + ex.getMessage());
        } finally {
            logger.log(Level.INFO, "Valore di ritorno: "+ (sMessage.equals("") ? res : sMessage));
            logger.log(Level.INFO, "Fine createUserDataFileV2");
        }
        return (sMessage.equals("") ? res : sMessage);
    }
    
    
    /**
     * Builds a Base64 PKCS#10 request for the key pair with ID kexid, signing on the card with
     * frase as PIN.
     */
    public static String createCSR(Card card,
                            String sFrase, 
                            String stipo,
                            String kexid,
                            String snome, 
                            String scognome, 
                            String sorganizzazione, 
                            String ou1,
                            String ou2,
                            String ou3,
                            String ou4,
                            String ou5,
                            String ou6,
                            String snr,
                            String sruolo, 
                            String email,
                            String sregione,
                            String indirizzo,
                            String dal,
                            String dn) {
        return CreaPKCS10(card,
                          sFrase, 
                          stipo,
                          kexid,
                          snome, 
                          scognome, 
                          sorganizzazione, 
                          ou1,
                          ou2,
                          ou3,
                          ou4,
                          ou5,
                          snr,
                          sruolo, 
                          email,
                          indirizzo,
                          dal,
                          dn);
    }    
    
    /**
     * Builds the same request, signing with the module's default PIN.
     */
    public static String createCSR(Card card,
                            String stipo,
                            String kexid,
                            String snome, 
                            String scognome, 
                            String sorganizzazione, 
                            String ou1,
                            String ou2,
                            String ou3,
                            String ou4,
                            String ou5,
                            String ou6,
                            String snr,
                            String sruolo, 
                            String email,
                            String sregione,
                            String indirizzo,
                            String dal,
                            String dn) {
        return CreaPKCS10(card,
                          "", 
                          stipo,
                          kexid,
                          snome, 
                          scognome, 
                          sorganizzazione, 
                          ou1,
                          ou2,
                          ou3,
                          ou4,
                          ou5,
                          snr,
                          sruolo, 
                          email,
                          indirizzo,
                          dal,
                          dn);
    }
    
    /**
     * Reads the modulus and public exponent of the public key with ID kexid and builds a JCA RSA
     * public key, plus a signing key object that carries a label and the PIN. It then builds a
     * SHA1withRSA request signed through the provider named ACProvider. The request carries an
     * extension-request attribute: the email as subject alternative name and, for a valid dal, a
     * subject directory attribute holding the date. Returns the Base64 DER request, or a KO-
     * message that names this class.
     */
    private static String CreaPKCS10(Card card,
                                    String frase, 
                                    String stipo,
                                    String kexid,
                                    String snome, 
                                    String scognome, 
                                    String sorganizzazione, 
                                    String ou1,
                                    String ou2,
                                    String ou3,
                                    String ou4,
                                    String ou5,
                                    String sUI,
                                    String sruolo,
                                    String email,
                                    String indirizzo,
                                    String dal,
                                    String sDN) {
        
        String res = "";
        CE pkcs11 = null;
        RSAPublicKeySpec keySpec;
        KeyFactory keyFactory;
        X500Principal pk;
        PublicKey pbk = null;
        int sess = 0;
        ArubaKey ak = null;
        
        try {
            if (card != null) {
                pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        sess = pkcs11.OpenSession(card.getSlot(), 6, null, null);
                    } catch (CKRException ckEx) {
                        res = "KO-" + CardUtils.class.getName() + "-Errore in fase di apertura Session: " + ckEx.getMessage();
                    }
                    if (sess != 0 && res.equals("")) {
                        try {
                            // Finds the public key (class 2) by ID. No login happens before its
                            // attributes are read.
                            CKA ckaCampi[] = new CKA[]{new CKA(0, 2),new CKA(258, kexid)};
                            int handle[] = null;
                            
                            try {
                                pkcs11.FindObjectsInit(sess, ckaCampi);
                                handle = pkcs11.FindObjects(sess,1);
                                pkcs11.FindObjectsFinal(sess);
                            } catch (CKRException ckEx) {
                                res = "KO-" + CardUtils.class.getName() + "-Errore in fase di ricerca chiave pubblica: " + ckEx.getMessage();
                            }
                            
                            if (res.equals("")) {
                                // When the search fails, res is set and handle stays null; the res
                                // check above keeps handle.length from being reached.
                                if (handle.length > 0) {
                                    try {
                                        // Module M, serial 123, slot 0 and ID DS0 give the label
                                        // P11_M_123_0_DS0.
                                        String keyLabel = "P11_"+card.getModule().getName()+"_"+card.getSerial()+"_"+card.getSlot()+"_"+kexid;
                                        CKA ckaPubMod = new CKA(288);
                                        pkcs11.GetAttributeValue(sess,handle[0],new CKA[]{ckaPubMod});
                                        // Same two-call read as in retrieveCertificate: the size
                                        // first, then the value.
                                        ckaPubMod.pValue = new Memory(ckaPubMod.ulValueLen);
                                        pkcs11.GetAttributeValue(sess, handle[0], new CKA[]{ckaPubMod});

                                        try {
                                            // The modulus is read as unsigned through
                                            // BigInteger(1, …), so a set top bit doesn't make it
                                            // negative.
                                            ArubaKey akTmp = new ArubaKey(keyLabel, new BigInteger(1, ckaPubMod.getValue()));
                                            if (frase != null && !frase.equals("")) {
                                                akTmp.setPin(frase.toCharArray());
                                            } else {
                                                akTmp.setPin(card.getModule().getDefaultPIN().toCharArray());
                                            }
                                            ak = akTmp;
                                        } catch (Exception e) {
                                            res = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave privata: " + e.getMessage();
                                        }

                                        CKA ckaPubExp = new CKA(290);
                                        pkcs11.GetAttributeValue(sess,handle[0],new CKA[]{ckaPubExp});
                                        ckaPubExp.pValue = new Memory(ckaPubExp.ulValueLen);
                                        pkcs11.GetAttributeValue(sess,handle[0],new CKA[]{ckaPubExp});

                                        try {
                                            // The exponent uses the signed constructor. Bytes 01
                                            // 00 01 still give 65537, because the top bit is
                                            // clear.
                                            keySpec = new RSAPublicKeySpec(new BigInteger(1, ckaPubMod.getValue()),new BigInteger(ckaPubExp.getValue()));
                                            keyFactory = KeyFactory.getInstance("RSA");
                                            pbk = keyFactory.generatePublic(keySpec);
                                        } catch (NoSuchAlgorithmException ex) {
                                             res = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave pubblica: " + ex.getMessage();
                                        } catch (InvalidKeySpecException ikse) {
                                            res = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave pubblica: " + ikse.getMessage();
                                        } catch (Exception ex) {
                                            res = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave pubblica: " + ex.getMessage();
                                        }        

                                    } catch (Exception ex) {
                                        res = "KO-" + CardUtils.class.getName() + "-Errore in fase di recupero chiave: " + ex.getMessage();
                                    }        

                                    // Failures while reading the key only set res. This step still
                                    // runs, and when it succeeds it overwrites res with the
                                    // request.
                                    try {
                                        GeneralNames subjectAltName = null;
                                        // The email is lower-cased and stripped of double quotes
                                        // before it becomes the subject alternative name.
                                        String sEmail = email.toLowerCase();
                                        sEmail = sEmail.replace("\"", "");

                                        subjectAltName = new GeneralNames(new GeneralName(1,sEmail));

                                        Vector extOIDs = new Vector();
                                        Vector extValues = new Vector();

                                        extOIDs.add(X509Extension.subjectAlternativeName);
                                        extValues.add(new X509Extension(false, new DEROctetString(subjectAltName)));
                                        // The regex accepts dd?MM?yyyy with -, space, / or . as
                                        // separators and years 1900 to 2099, but the parser below
                                        // reads only dd/MM/yyyy. So 05.03.1980 passes the regex,
                                        // fails to parse and ends as the CSR-construction KO-
                                        // message.
                                        String dalRegex = "^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$";
                                        if(dal!=null && !"".equals(dal) && dal.matches(dalRegex))
                                        {
                                            extOIDs.add(X509Extension.subjectDirectoryAttributes);
                                            ASN1EncodableVector dataOfBirth = new ASN1EncodableVector();
                                            SimpleDateFormat sdfDest = new SimpleDateFormat("yyyyMMdd");
                                            SimpleDateFormat sdfOrig = new SimpleDateFormat("dd/MM/yyyy");
                                            // For example 05/03/1980 becomes 19800305000000Z,
                                            // stored as a GeneralizedTime under the OID given
                                            // here.
                                            dal = sdfDest.format(sdfOrig.parse(dal)) + "000000Z";
                                            dataOfBirth.add(new DERGeneralizedTime(dal));
                                            Attribute extSubject = new Attribute(new DERObjectIdentifier("1.3.6.1.5.5.7.9.1"),
                                            new DERSet(dataOfBirth));
                                            Vector subjectDirAttributesVector2 = new Vector();
                                            subjectDirAttributesVector2.add(extSubject);

                                            SubjectDirectoryAttributes sda=new SubjectDirectoryAttributes(subjectDirAttributesVector2);
                                            extValues.add(new X509Extension(false, new DEROctetString(sda)));
                                        }
                                        X509Extensions extensions = new X509Extensions(extOIDs, extValues);
                                        Attribute extensionSubject = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                                        new DERSet(extensions));
                                        
                                        Vector subjectDirAttributesVector = new Vector();
                                        Vector subjectDirOIDsVector = new Vector();
                                        String subject;
                                        
                                        if(stipo.startsWith("FIRMA")) {
                                            
                                            subject = "SERIALNUMBER=IT:"+sUI+", C=IT, CN="+scognome + " "+snome+", GIVENNAME="+snome+", SURNAME="+scognome+", T="+ (sruolo==null?"":sruolo)+", O="+sorganizzazione;
                                            if(ou5!=null && !"".equals(ou5))
                                            {
                                                subject += ", OU="+ou5;
                                            }
                                            if(ou4!=null && !"".equals(ou4))
                                            {
                                                subject += ", OU="+ou4;
                                            }
                                            if(ou3!=null && !"".equals(ou3))
                                            {
                                                subject += ", OU="+ou3;
                                            }
                                            if(ou2!=null && !"".equals(ou2))
                                            {
                                                subject += ", OU="+ou2;
                                            }
                                            if(ou1!=null && !"".equals(ou1))
                                            {
                                                subject += ", OU="+ou1;
                                            }
                                            if(indirizzo!=null && !"".equals(indirizzo))
                                            {
                                                subject +=", 2.5.4.13="+indirizzo;
                                            }

                                        } else {

                                            subject = "SERIALNUMBER="+sUI+", C=IT, CN="+sUI+"/"+card.getSerial()+"."+sDN+", GIVENNAME="+snome+", SURNAME="+scognome+", T="+ (sruolo==null?"":sruolo)+", O="+sorganizzazione+", OU="+ou1;

                                        } 
                                        // Double quotes are removed and each + is escaped before
                                        // X500Principal parses the comma-separated name.
                                        subject = subject.replace("\"", "");
                                        pk = new X500Principal(escapePlus(subject));

                                        PKCS10CertificationRequest pk10;
                                        try {
                                            // pbk becomes the public key inside the request, and
                                            // the signing key object goes with the provider name
                                            // ACProvider, which produces the signature.
                                            pk10 =
                                            new PKCS10CertificationRequest(
                                            "SHA1WITHRSAENCRYPTION", 
                                            pk,
                                            pbk,
                                            new DERSet(extensionSubject),
                                            ak,
                                            "ACProvider");

                                            byte[] encoded = pk10.getEncoded();
                                            if(encoded!=null)
                                            {
                                                Base64 b64 = new Base64();
                                                res = new String(Base64.encode(encoded));
                                            }
                                        } catch (NoSuchAlgorithmException ex) {
                                            res = "KO-" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: " + ex.getMessage();
                                        } catch (NoSuchProviderException ex) {
                                            res = "KO-" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: " + ex.getMessage();
                                        } catch (InvalidKeyException ex) {
                                            res = "KO-" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: " + ex.getMessage();
                                        } catch (SignatureException ex) {
                                            res = "KO-" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: " + ex.getMessage();
                                        }
                                        } catch (Exception ex) {
                                            res = "KO-" + CardUtils.class.getName() + "-Errore in fase di costruzione del CSR: " + ex.getMessage();
                                        }
                                    } else {
                                        res = "KO-" + CardUtils.class.getName() + "-Nessuna chiave pubblica corrispondente al keyID passato trovata";
                            }
                        }
                    } catch (CKRException ckEx) {
                        res = "KO-" + CardUtils.class.getName() + "-Errore in fase di Login: " + ckEx.getMessage();
                    } finally {
                        // Closes the session for every outcome once a non-zero handle was opened.
                        pkcs11.CloseSession(sess);
                    }
                }
            }
        }
            } catch (CKRException ckEx) {
            res = "KO-" + CardUtils.class.getName() + "-" + ckEx.getMessage();
            }
        return res;

    }    
    
    /**
     * Builds a CNS-style request for the key with ID kexid, signing with frase as PIN, or with the
     * default PIN when frase is empty.
     */
    public static String createCSR_CNS(Card card,
                                       String frase,
                                       String serialNumber,
                                       String kexid,
                                       String sregione,
                                       String indirizzo,
                                       String snome,
                                       String scognome,
                                       String sorganizzazione,
                                       String ou,
                                       String dal,
                                       String email,
                                       String dn,
                                       String sruolo) {
        return CreaPKCS10CNS(card,
                             frase,
                             serialNumber,
                             kexid,
                             snome,
                             scognome,
                             sorganizzazione,
                             ou,
                             dal,
                             email,
                             dn,
                             sruolo);
    }

    /**
     * Builds the CNS-style request, signing with the module's default PIN.
     */
    public static String createCSR_CNS(Card card,
                                       String serialNumber,
                                       String kexid,
                                       String sregione,
                                       String indirizzo,
                                       String snome,
                                       String scognome,
                                       String sorganizzazione,
                                       String ou,
                                       String dal,
                                       String email,
                                       String dn,
                                       String sruolo) {
        return CreaPKCS10CNS(card,"", 
                             serialNumber,
                             kexid,
                             snome,
                             scognome, 
                             sorganizzazione, 
                             ou,
                             dal,
                             email,
                             dn,
                             sruolo);
    }
    
    /**
     * Follows the same steps as CreaPKCS10, but always builds the subject
     * SERIALNUMBER=<serialNumber>, CN=<serialNumber>/<card serial>.<dn> with a single OU, and its
     * KO- messages carry only the exception text. As in CreaPKCS10, failures while reading the key
     * only set res, and the request is still attempted, overwriting res when it succeeds.
     */
    private static String CreaPKCS10CNS(Card card, String frase, String serialNumber, String kexid, String snome, String scognome, String sorganizzazione, String ou, String dal, String email, String dn, String sruolo) {
        String res = "";
        CE pkcs11 = null;
        RSAPublicKeySpec keySpec;
        KeyFactory keyFactory;
        X500Principal pk;
        PublicKey pbk = null;
        int sess = 0;
        ArubaKey ak = null;
        
        try {
            if (card != null) {
                pkcs11 = card.getModule().getPkcs11();
                if (pkcs11 != null && !card.getSerial().equals("") && card.getSlot() >= 0) {
                    try {
                        sess = pkcs11.OpenSession(card.getSlot(), 6, null, null);
                    } catch (CKRException ckEx) {
                        res = "KO-" + ckEx.getMessage();
                    }
                    if (sess != 0 && res.equals("")) {
                        try {
                            CKA ckaCampi[] = new CKA[]{new CKA(0, 2),new CKA(258, kexid)};
                            int handle[] = null;
                            try {
                                pkcs11.FindObjectsInit(sess, ckaCampi);
                                handle = pkcs11.FindObjects(sess,1);
                                pkcs11.FindObjectsFinal(sess);
                            } catch (CKRException ex) {
                                res = "KO-" + ex.getMessage();
                            }
                            if (res.equals("")) {
                                // A failed search leaves handle null, and the res check above
                                // keeps this line from being reached in that case.
                                if (handle.length > 0) {
                                    try {
                                        String keyLabel = "P11_"+card.getModule().getName()+"_"+card.getSerial()+"_"+card.getSlot()+"_"+kexid;
                                        CKA ckaPubMod = new CKA(288);
                                        pkcs11.GetAttributeValue(sess,handle[0],new CKA[]{ckaPubMod});
                                        ckaPubMod.pValue = new Memory(ckaPubMod.ulValueLen);
                                        pkcs11.GetAttributeValue(sess, handle[0], new CKA[]{ckaPubMod});
                                        
                                        try {
                                            ArubaKey akTmp = new ArubaKey(keyLabel, new BigInteger(1, ckaPubMod.getValue()));
                                            if (frase != null && !frase.equals("")) {
                                                akTmp.setPin(frase.toCharArray());
                                            } else {
                                                akTmp.setPin(card.getModule().getDefaultPIN().toCharArray());
                                            }
                                            ak = akTmp;
                                        } catch (Exception e) {
                                            res = "KO-" + e.getMessage();
                                        }
                                        
                                        CKA ckaPubExp = new CKA(290);
                                        pkcs11.GetAttributeValue(sess,handle[0],new CKA[]{ckaPubExp});
                                        ckaPubExp.pValue = new Memory(ckaPubExp.ulValueLen);
                                        pkcs11.GetAttributeValue(sess,handle[0],new CKA[]{ckaPubExp});
                                        
                                        try {
                                            keySpec = new RSAPublicKeySpec(new BigInteger(1, ckaPubMod.getValue()),new BigInteger(ckaPubExp.getValue()));
                                            keyFactory = KeyFactory.getInstance("RSA");
                                            pbk = keyFactory.generatePublic(keySpec);
                                        } catch (NoSuchAlgorithmException ex) {
                                             res = "KO-" + ex.getMessage();
                                        } catch (InvalidKeySpecException ikse) {
                                            res = "KO-" + ikse.getMessage();
                                        } catch (Exception ex) {
                                            res = "KO-" + ex.getMessage();
                                        }                                                
                                    } catch (Exception ex) {
                                        res = "KO-" + ex.getMessage();
                                    }  
                                    try {
                                        GeneralNames subjectAltName = null;
                                        
                                        String sEmail = email.toLowerCase();
                                        sEmail = sEmail.replace("\"", "");
                                        
                                        subjectAltName = new GeneralNames(new GeneralName(1,sEmail));

                                        Vector extOIDs = new Vector();
                                        Vector extValues = new Vector();

                                        extOIDs.add(X509Extension.subjectAlternativeName);
                                        extValues.add(new X509Extension(false, new DEROctetString(subjectAltName)));
                                        String dalRegex = "^(0[1-9]|[12][0-9]|3[01])[- /.](0[1-9]|1[012])[- /.](19|20)\\d\\d$";
                                        // Same date rule as CreaPKCS10: only dd/MM/yyyy parses,
                                        // even though the regex also lets -, space and . through.
                                        if (dal != null && !dal.equals("") && dal.matches(dalRegex)) {
                                                    extOIDs.add(X509Extension.subjectDirectoryAttributes);
                                                    ASN1EncodableVector dataOfBirth = new ASN1EncodableVector();
                                                    SimpleDateFormat sdfDest = new SimpleDateFormat("yyyyMMdd");
                                                    SimpleDateFormat sdfOrig = new SimpleDateFormat("dd/MM/yyyy");
                                                    dal = sdfDest.format(sdfOrig.parse(dal)) + "000000Z";
                                                    dataOfBirth.add(new DERGeneralizedTime(dal));
                                                    Attribute extSubject = new Attribute(new DERObjectIdentifier("1.3.6.1.5.5.7.9.1"),new DERSet(dataOfBirth));
                                                    Vector subjectDirAttributesVector2 = new Vector();
                                                    subjectDirAttributesVector2.add(extSubject);

                                                    SubjectDirectoryAttributes sda=new SubjectDirectoryAttributes(subjectDirAttributesVector2);
                                                    extValues.add(new X509Extension(false, new DEROctetString(sda)));
                                        }
                                        X509Extensions extensions = new X509Extensions(extOIDs, extValues);
                                        Attribute extensionSubject = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,new DERSet(extensions));
                                        
                                        Vector subjectDirAttributesVector = new Vector();
                                        Vector subjectDirOIDsVector = new Vector();
                                        String subject;

                                        // With serialNumber X, card serial 123 and dn 1, the CN is
                                        // X/123.1.
                                        subject = "SERIALNUMBER="+serialNumber+", C=IT, CN="+serialNumber+"/"+card.getSerial()+"."+dn+", GIVENNAME="+snome+", SURNAME="+scognome+", T="+(sruolo==null?"":sruolo)+", O="+sorganizzazione+", OU="+ou;
                                        subject = subject.replace("\"", "");
                                        pk = new X500Principal(escapePlus(subject));

                                        PKCS10CertificationRequest pk10;
                                        try {
                                        pk10 =
                                            new PKCS10CertificationRequest(
                                                    "SHA1WITHRSAENCRYPTION", 
                                                    pk,
                                                    pbk,
                                                    new DERSet(extensionSubject),
                                                    ak,
                                                    "ACProvider");
                                        
                                        byte[] encoded = pk10.getEncoded();
                                        if(encoded!=null)
                                        {
                                            Base64 b64 = new Base64();
                                            res = new String(Base64.encode(encoded));
                                        }
                                        } catch (NoSuchAlgorithmException ex) {
                                                res = "KO-" + ex.getMessage();
                                        } catch (NoSuchProviderException ex) {
                                                res = "KO-" + ex.getMessage();
                                        } catch (InvalidKeyException ex) {
                                                res = "KO-" + ex.getMessage();
                                        } catch (SignatureException ex) {
                                                ex.printStackTrace();
                                                res = "KO-" + ex.getMessage();
                                        }
                                    } catch (Exception ex) {
                                        res = "KO-" + ex.getMessage();
                                    }
                            } else {
                                res = "KO-Nessuna chiave pubblica corrispondente al keyID passato trovata";
                            }
                        }
                    } catch (CKRException ckEx) {
                        res = "KO-" + ckEx.getMessage();
                    } finally {
                        pkcs11.CloseSession(sess);
                    }
                }
            }
            }
        } catch (CKRException ckEx) {
            res = "KO-" + ckEx.getMessage();
        }
        return res;
    }
    
    
    
    /**
     * Computes SHA-1 over the ISO-8859-1 bytes of the string and Base64-encodes it. The length
     * passed is the character count, which equals the byte count in that one-byte charset.
     * Characters outside Latin-1 are encoded as ?, so two strings that differ only in such
     * characters hash alike.
     */
    private static String sha1Base64(String sPDATA) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
        sha1Digest.update(sPDATA.getBytes("iso-8859-1"),
                          0,
                          sPDATA.length());
        
        byte[] sha1data = sha1Digest.digest();
        return new String(Base64.encode(sha1data));
    }

    /**
     * Computes SHA-256 over the ISO-8859-1 bytes of the string and returns the raw 32 bytes, which
     * decryptData uses as an AES-256 key.
     */
    private static byte[] sha256(String sData) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");

        sha256Digest.update(sData.getBytes("iso-8859-1"),
                            0,
                            sData.length());

        byte[] sha256data = sha256Digest.digest();
        return sha256data;
    }


}
