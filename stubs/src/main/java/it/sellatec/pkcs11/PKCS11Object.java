/*
 * Stand-in for the Sellatec PKCS#11 wrapper (it.sellatec.pkcs11.PKCS11Object), which cannot be had:
 * an object found or made in a session, its attributes read with C_GetAttributeValue, and the
 * CKO_/CKC_/CK_BBOOL values the project puts in its templates.
 */
package it.sellatec.pkcs11;

import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11.CK_ATTRIBUTE;

import java.math.BigInteger;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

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

    public void destroy() {
        PKCS11Exception.check(session.getCryptoki().C_DestroyObject(session.getHandle(), handle));
    }

    private void getAttributeValue(CK_ATTRIBUTE[] template) {
        PKCS11Exception.check(session.getCryptoki().C_GetAttributeValue(session.getHandle(), handle, template, new NativeLong(1)));
    }
}
