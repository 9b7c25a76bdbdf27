/*
 * Stand-in for the Ellips CAPI framework's PKCS#11 token (type "PKCS11Token"), which cannot be had: a smart card,
 * i.e. a slot of a PKCS#11 library, reached through the PKCS#11 wrapper stand-in (it.sellatec.pkcs11).
 * TokenHelper.initToken("PKCS11Token", {library path, slot ID}) makes it. Objects are named by their CKA_LABEL;
 * getObjectID gives their CKA_ID in hex; the type bits listObjects filters on: data 1, certificate 2, private key 4,
 * public key 32. The library is shared with the card modules of the project (ModulesList), which finalize it:
 * finalizeLib only closes the token's session.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class PKCS11Token extends TokenSpi {

    private static final int CKA_CLASS = 0, CKA_LABEL = 3, CKA_VALUE = 17, CKA_ID = 258, CKA_MODULUS = 288;
    private static final int CKM_RSA_PKCS = 1;
    private static final int CKF_SERIAL_SESSION = 4, CKF_RW_SESSION = 2;
    private static final Map<Integer, Integer> TYPES = Map.of(PKCS11Object.DATA, 1, PKCS11Object.CERTIFICATE, 2,
            PKCS11Object.PRIVATE_KEY, 4, PKCS11Object.PUBLIC_KEY, 32);

    private NativePKCS11Slot slot;
    private PKCS11Session session;

    @Override
    public void initializeLib(String[] args) throws CapiException {
        try {
            NativePKCS11 lib = new NativePKCS11(args[0]);
            lib.libInitializePublic();
            slot = new NativePKCS11Slot(lib, Long.parseLong(args[1]));
        } catch (PKCS11Exception e) {
            throw error(e);
        } catch (UnsatisfiedLinkError e) {
            throw new CapiException("Libreria PKCS#11 non caricabile: " + e.getMessage(), 1001);
        }
    }

    @Override
    public void finalizeLib() {
        closeSession();
    }

    @Override
    public String generateID(String[] args) {
        return args[0] + "#" + args[1];
    }

    @Override
    public void openPublicSession() throws CapiException {
        closeSession();
        try {
            session = slot.openSession(CKF_SERIAL_SESSION, null, null);
        } catch (PKCS11Exception e) {
            throw error(e);
        }
    }

    /** A read-write session logged in with the PIN (a login left by another session of the program is logged out first). */
    @Override
    public void openSession(boolean asSO, String pin) throws CapiException {
        closeSession();
        try {
            session = slot.openSession(CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
            try {
                session.logout();
            } catch (PKCS11Exception e) {
                // nessun login aperto
            }
            session.login(asSO, pin);
        } catch (PKCS11Exception e) {
            closeSession();
            throw error(e);
        }
    }

    @Override
    public void closeSession() {
        if (session != null) {
            try {
                session.logout();
            } catch (PKCS11Exception e) {
                // sessione pubblica
            }
            try {
                session.close();
            } catch (PKCS11Exception e) {
                // gia' chiusa (libreria finalizzata)
            }
            session = null;
        }
    }

    @Override
    public boolean isSessionOpen() {
        return session != null;
    }

    @Override
    public String[] listObjects(String expr, byte filter) throws CapiException {
        List<String> labels = new ArrayList<String>();
        for (Map.Entry<Integer, Integer> type : TYPES.entrySet()) {
            if ((type.getValue() & filter) != 0) {
                for (PKCS11Object o : find(new int[] {CKA_CLASS}, new Object[] {type.getKey()})) {
                    String label = new String(o.getByteArrayAttributeValue(CKA_LABEL), StandardCharsets.UTF_8);
                    if (expr == null || label.contains(expr)) {
                        labels.add(label);
                    }
                }
            }
        }
        return labels.toArray(new String[0]);
    }

    @Override
    public String getObjectID(String alias) throws CapiException {
        return new String(Hex.encode(object(null, alias).getByteArrayAttributeValue(CKA_ID)), StandardCharsets.US_ASCII).toUpperCase();
    }

    @Override
    public String getCert(String alias) throws CapiException {
        return new String(Base64.encode(object(PKCS11Object.CERTIFICATE, alias).getByteArrayAttributeValue(CKA_VALUE)), StandardCharsets.US_ASCII);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        Sellatec_PrivateKey key = new Sellatec_PrivateKey(alias);
        key.setModulus(privateKey(alias).getBigIntegerAttributeValue(CKA_MODULUS));
        key.setCryptoDev(this);
        return key;
    }

    /** PKCS#1 v1.5 signature (CKM_RSA_PKCS) of the DER DigestInfo by the private key of the object named alias. */
    @Override
    public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException {
        try {
            return privateKey(alias).sign(CKM_RSA_PKCS, digest);
        } catch (PKCS11Exception e) {
            throw error(e);
        }
    }

    /** The private key named alias, or the one with the CKA_ID of the object named alias (its certificate). */
    private PKCS11Object privateKey(String alias) throws CapiException {
        byte[] id = object(null, alias).getByteArrayAttributeValue(CKA_ID);
        List<PKCS11Object> keys = find(new int[] {CKA_CLASS, CKA_ID}, new Object[] {PKCS11Object.PRIVATE_KEY, id});
        if (keys.isEmpty()) {
            throw new CapiException("Chiave privata non trovata: " + alias, 1005);
        }
        return keys.get(0);
    }

    /** The object named alias, of the class (null: any). */
    private PKCS11Object object(Integer cls, String alias) throws CapiException {
        List<PKCS11Object> found = cls == null ? find(new int[] {CKA_LABEL}, new Object[] {alias})
                : find(new int[] {CKA_CLASS, CKA_LABEL}, new Object[] {cls, alias});
        if (found.isEmpty()) {
            throw new CapiException("Oggetto non trovato: " + alias, 1005);
        }
        return found.get(0);
    }

    private List<PKCS11Object> find(int[] types, Object[] values) throws CapiException {
        if (session == null) {
            throw new CapiException("Session not opened", 10013);
        }
        List<PKCS11Object> found = new ArrayList<PKCS11Object>();
        try {
            session.findObjectsInit(types, values);
            try {
                for (PKCS11Object o = session.findObject(); o != null; o = session.findObject()) {
                    found.add(o);
                }
            } finally {
                session.findObjectsFinal();
            }
        } catch (PKCS11Exception e) {
            throw error(e);
        }
        return found;
    }

    /** The error of the PKCS#11 library, named as the library names it (e.g. CKR_PIN_INCORRECT), with its CK_RV. */
    private static CapiException error(PKCS11Exception e) {
        return new CapiException(e.getMessage(), e.getCode());
    }
}
