/*
 * Stand-in for the Sellatec PKCS#11 wrapper (it.sellatec.pkcs11.PKCS11Object), which cannot be had:
 * an object found or made in a session, its attributes read with C_GetAttributeValue, a key signing (C_Sign), and the
 * CKO_/CKC_/CK_BBOOL values the project puts in its templates.
 */
package it.sellatec.pkcs11;

import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11.CK_ATTRIBUTE;

import java.math.BigInteger;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

public class PKCS11Object {

    public static final Integer DATA = 0, CERTIFICATE = 1, PUBLIC_KEY = 2, PRIVATE_KEY = 3; // CKO_
    public static final Integer X_509 = 0; // CKC_X_509
    public static final Boolean TRUE = Boolean.TRUE, FALSE = Boolean.FALSE;

    private final PKCS11Session session;
    private final NativeLong handle;

    PKCS11Object(PKCS11Session session, NativeLong handle) {
        this.session = session;
        this.handle = handle;
    }

    public byte[] getByteArrayAttributeValue(int type) {
        CK_ATTRIBUTE[] template = NativePKCS11.template(new int[] {type}, null);
        getAttributeValue(template);
        long len = template[0].valueLen.longValue();
        if (len <= 0) return new byte[0];
        Memory value = new Memory(len);
        template[0].value = value;
        getAttributeValue(template);
        return value.getByteArray(0, (int) template[0].valueLen.longValue());
    }

    public BigInteger getBigIntegerAttributeValue(int type) {
        return new BigInteger(1, getByteArrayAttributeValue(type));
    }

    /** C_SignInit and C_Sign with this key and the given CKM_ mechanism (e.g. CKM_RSA_PKCS on a DER DigestInfo). */
    public byte[] sign(int mechanism, byte[] data) {
        PKCS11Exception.check(session.getCryptoki().C_SignInit(session.getHandle(), NativePKCS11.mechanism(mechanism, null), handle));
        NativeLongByReference len = new NativeLongByReference(new NativeLong(0));
        PKCS11Exception.check(session.getCryptoki().C_Sign(session.getHandle(), data, new NativeLong(data.length), null, len));
        Memory signature = new Memory(len.getValue().longValue());
        PKCS11Exception.check(session.getCryptoki().C_Sign(session.getHandle(), data, new NativeLong(data.length), signature, len));
        return signature.getByteArray(0, len.getValue().intValue());
    }

    public void destroy() {
        PKCS11Exception.check(session.getCryptoki().C_DestroyObject(session.getHandle(), handle));
    }

    private void getAttributeValue(CK_ATTRIBUTE[] template) {
        PKCS11Exception.check(session.getCryptoki().C_GetAttributeValue(session.getHandle(), handle, template, new NativeLong(1)));
    }
}
