package it.ralvanex.ca.driver;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Utils {

    private static SecureRandom wheel = null;
    /**
     * Formato di decodifica della data di nascita in ingresso
     */
    private static SimpleDateFormat objDFmtActDriver2In = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Formato di codifica della data di nascita in uscita
     */
    private static SimpleDateFormat objDFmtActDriver2Out = new SimpleDateFormat("yyyyMMdd");

    /**
     * Restituisce l'hash SHA1 di una stringa in esadecimale
     *
     * @param strMessage Stringa
     * @return Stringa in esadecimale
     */
    public static String Hash(String strMessage) {
        String strReturn = null;
        if (strMessage != null) {
            try {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.reset();
                md.update(strMessage.getBytes());
                byte[] digest = md.digest();
                strReturn = getHexString(digest);
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return strReturn == null ? null : strReturn.toUpperCase();
    }

    final static byte[] HEX_CHAR_TABLE = {
        (byte) '0', (byte) '1', (byte) '2', (byte) '3',
        (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
        (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
    };

    /**
     * Genera una stringa di caratteri esadecimale a partire dai dati binari
     * forniti in input
     *
     * @param raw Dato binario di input
     * @return Stringa con la codifica esadecimale
     * @throws java.io.UnsupportedEncodingException
     */
    public static String getHexString(byte[] raw)
            throws UnsupportedEncodingException {
        byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for (byte b : raw) {
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        return new String(hex, "ASCII");
    }

    /**
     * Genera una stringa randomica di lunghezza specificata con caratteri
     * alfanumerici
     *
     * @param len Lunghezza della stringa da generare
     * @return La stringa randomica
     */
    public static String genPassword(int len) {
        String alpha = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String strReturn = "";
        try {
            if (wheel == null) {
                wheel = SecureRandom.getInstance("SHA1PRNG");
            }
            for (int i = 0; i < len; i++) {
                int r = wheel.nextInt(62);
                strReturn = strReturn + alpha.charAt(r);
            }
        } catch (Exception ex) {
        };
        return strReturn;
    }

    /**
     * Genera una stringa randomica di lunghezza specificata con soli caratteri
     * alfabetici
     *
     * @param len
     * @return
     */
    public static String genPasswordNoNum(int len) {
        String alpha = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String strReturn = "";
        try {
            if (wheel == null) {
                wheel = SecureRandom.getInstance("SHA1PRNG");
            }
            for (int i = 0; i < len; i++) {
                int r = wheel.nextInt(52);
                strReturn = strReturn + alpha.charAt(r);
            }
        } catch (Exception ex) {
        };
        return strReturn;
    }

    /**
     * Genera una password di lunghezza specificata con caratteri numerici da
     * 0-9
     *
     * @param len Lunghezza della password da generare
     * @return La password generata
     */
    public static String genNumberPassword(int len) {
        String alpha = "0123456789";
        String strReturn = "";
        try {
            if (wheel == null) {
                wheel = SecureRandom.getInstance("SHA1PRNG");
            }
            for (int i = 0; i < len; i++) {
                int r = wheel.nextInt(10);
                strReturn = strReturn + alpha.charAt(r);
            }
        } catch (Exception ex) {
        };
        return strReturn;
    }

    /**
     * Genera un hcrp come hash SHA-1 del prefisso seguito da 12 caratteri
     * casuali
     *
     * @param prefix
     * @return
     */
    public static String genHcrp(String prefix) {

        String alphanum = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String crp = prefix;
        String hcrp = "";

        Random rand = new SecureRandom();

        for (int i = 0; i < 12; i++) {
            crp += alphanum.charAt(rand.nextInt(36));
        }

        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

            sha1.reset();
            sha1.update(crp.getBytes());
            byte[] crpDigested = sha1.digest();

            for (int k = 0; k < crpDigested.length; k++) {
                hcrp = hcrp.concat(byteToHex(crpDigested[k]));
            }
            hcrp = hcrp.toUpperCase();

        } catch (NoSuchAlgorithmException exc) {
            crp = "";
            hcrp = "";
        }

        return hcrp;
    }

    /**
     * Converte un byte in stringa esadecimale
     *
     * @param b Dato binario da convertire
     * @return Stringa esadecimale
     */
    private static String byteToHex(byte b) {

        char[] hexDigit = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};

        return new String(array);
    }

    /**
     * Esegue l'escape (RFC 4514) della virgola e degli altri caratteri speciali per stringhe usate in campi di DN
     *
     * @param name
     * @return
     */
    public static String escapecomma(String name) {
        return name.replace("\\", "\\\\").replace(",", "\\,").replace("+", "\\+").replace("\"", "\\\"").replace("<", "\\<")
                .replace(">", "\\>").replace(";", "\\;").replaceAll("^([ #])|( )$", "\\\\$1$2");
    }

    /**
     * Copia i dati di userdata
     *
     * @param from
     * @param to
     */
    public static void copyUserData(UserData from, UserData to) {
        to.setActivationStatus(from.getActivationStatus());
        to.setAutorized(from.isAutorized());
        to.setAddress(from.getAddress());
        to.setBirthCity(from.getBirthCity());
        to.setBirthCountry(from.getBirthCountry());
        to.setBirthDate(from.getBirthDate());
        to.setBirthState(from.getBirthState());
        to.setCF(from.getCF());
        to.setCN(from.getCN());
        to.setCity(from.getCity());
        to.setCountry(from.getCountry());
        to.setCountryOfResidence(from.getCountryOfResidence());
        to.setDocumentCode(from.getDocumentCode());
        to.setDocumentType(from.getDocumentType());
        to.setEmail(from.getEmail());
        to.setFirstName(from.getFirstName());
        to.setHcrp(from.getHcrp());
        to.setLastName(from.getLastName());
        to.setOrganization(from.getOrganization());
        to.setOrganizationFiscalCode(from.getOrganizationFiscalCode());
        to.setOrganizationUnit1(from.getOrganizationUnit1());
        to.setOrganizationUnit2(from.getOrganizationUnit2());
        to.setOrganizationUnit3(from.getOrganizationUnit3());
        to.setOrganizationUnit4(from.getOrganizationUnit4());
        to.setOrganizationUnit5(from.getOrganizationUnit5());
        to.setPhone(from.getPhone());
        to.setRole(from.getRole());
        to.setState(from.getState());
        to.setUID(from.getUID());
        to.setZipCode(from.getZipCode());
        to.setCertificateId(from.getCertificateId());
    }
    
    
    /**
     * Copia i dati di userdata per il driver sellatec2, convertendo la data
     * di nascita e impostando un'organizzazione di default se vuota
     *
     * @param from
     * @param to
     */
    public static synchronized void copyUserDataSellatec2Drive(UserData from, UserData to) {
        to.setActivationStatus(from.getActivationStatus());
        to.setAutorized(from.isAutorized());
        to.setAddress(from.getAddress());
        to.setBirthCity(from.getBirthCity());
        to.setBirthCountry(from.getBirthCountry());

        if (from.getBirthDate() != null) {
            Date datatofmt = null;
            try {
                datatofmt = objDFmtActDriver2In.parse(from.getBirthDate());
            } catch (ParseException pe) {
            }
            if (datatofmt != null) {
                to.setBirthDate(objDFmtActDriver2Out.format(datatofmt));
            } else {
                to.setBirthDate(from.getBirthDate());
            }
        }

        to.setBirthState(from.getBirthState());
        to.setCF(from.getCF());
        to.setCN(from.getCN());
        to.setCity(from.getCity());
        to.setCountry(from.getCountry());
        to.setCountryOfResidence(from.getCountryOfResidence());
        to.setDocumentCode(from.getDocumentCode());
        to.setDocumentType(from.getDocumentType());
        to.setEmail(from.getEmail());
        to.setFirstName(from.getFirstName());
        to.setHcrp(from.getHcrp());
        to.setLastName(from.getLastName());

        if (from.getOrganization() != null && from.getOrganization().isEmpty()) {
            to.setOrganization("non presente");
            to.setOrganizationFiscalCode("000000000");
        } else {
            to.setOrganization(from.getOrganization());
            to.setOrganizationFiscalCode(from.getOrganizationFiscalCode());
        }

        to.setOrganizationUnit1(from.getOrganizationUnit1());
        to.setOrganizationUnit2(from.getOrganizationUnit2());
        to.setOrganizationUnit3(from.getOrganizationUnit3());
        to.setOrganizationUnit4(from.getOrganizationUnit4());
        to.setOrganizationUnit5(from.getOrganizationUnit5());
        to.setPhone(from.getPhone());
        to.setRole(from.getRole());
        to.setState(from.getState());
        to.setUID(from.getUID());
        to.setZipCode(from.getZipCode());
    }    

    /**
     * Copia i dati di certrequest
     *
     * @param from
     * @param to
     */
    public static void copyCertRequest(CertRequest from, CertRequest to) {
        to.setAuthcode(from.getAuthcode());
        to.setCod_limitazione(from.getCod_limitazione());
        to.setCod_revoca(from.getCod_revoca());
        to.setCreateuserifnotexist(from.isCreateuserifnotexist());
        to.setNotAfter(from.getNotAfter());
        to.setProfile(from.getProfile());
        to.setPublicate(from.getPublicate());
        to.setRequest(from.getRequest());
        to.setSerialeDispositivo(from.getSerialeDispositivo());
        to.setTipoSupporto(from.getTipoSupporto());
        to.setUid(from.getUid());
        to.setUser_ref(from.getUser_ref());
        to.setSubjectAn(from.getSubjectAn());
    }

    /**
     * Esegue il compose di DN con i dati dell'utente.
     * La nazione (C) è presa dalla nazione di residenza, altrimenti da
     * quella di nascita, altrimenti IT
     * @param logger
     * @param user
     * @return
     */
    public static String composeDefCn(org.slf4j.Logger logger, UserData user) {

        String serial = "";

        logger.debug("codice fiscale CSR:"+user.getCF());
        logger.debug("nazione nascita CSR:"+user.getBirthCountry());        
        logger.debug("nazione residenza CSR:"+user.getCountryOfResidence());                

        if (user.getCF() != null && user.getCF().length() > 2 && user.getCF().charAt(2) == ':') {
            // CF già prefissato dal codice nazione
            serial = user.getCF();
        } else if (user.getCF() != null && user.getCF().toUpperCase().contains("PASSPORT")) {
            // Numero passaporto: prefissato dalla nazione di nascita
            serial = user.getBirthCountry() + ":" + user.getCF();
        } else if (user.getCF() != null) {
            serial = "IT:" + user.getCF();
        }

        // Di default o la nazione di residenza o quella di nascita, altrimenti IT
        String nazione = user.getCountryOfResidence();
        if (nazione == null || nazione.isEmpty()) {
            nazione = user.getBirthCountry();
            if (nazione == null || nazione.isEmpty()) {
                nazione = "IT";
            }

        }

        String dn = "C=" + escapecomma(nazione) + ", "
                + "O=" + escapecomma(user.getOrganization() + "/" + user.getOrganizationFiscalCode()) + ", "
                + "CN=" + escapecomma(user.getCN()) + ", "
                + "2.5.4.5=" + escapecomma(serial) + ", "
                + "2.5.4.4=" + escapecomma(user.getLastName());

        if (user.getOrganizationUnit1() != null && !user.getOrganizationUnit1().equals("")) {
            dn += ", OU=" + escapecomma(user.getOrganizationUnit1());
        }
        if (user.getOrganizationUnit2() != null && !user.getOrganizationUnit2().equals("")) {
            dn += ", OU=" + escapecomma(user.getOrganizationUnit2());
        }
        if (user.getOrganizationUnit3() != null && !user.getOrganizationUnit3().equals("")) {
            dn += ", OU=" + escapecomma(user.getOrganizationUnit3());
        }
        if (user.getOrganizationUnit4() != null && !user.getOrganizationUnit4().equals("")) {
            dn += ", OU=" + escapecomma(user.getOrganizationUnit4());
        }
        if (user.getOrganizationUnit5() != null && !user.getOrganizationUnit5().equals("")) {
            dn += ", OU=" + escapecomma(user.getOrganizationUnit5());
        }

        if (user.getRole() != null && !user.getRole().equals("")) {
            dn += ", 2.5.4.12=" + escapecomma(user.getRole());
        }

        dn += ", 2.5.4.42=" + escapecomma(user.getFirstName()) + ", 2.5.4.46=" + "XXXXX";

        return dn;
    }

}
