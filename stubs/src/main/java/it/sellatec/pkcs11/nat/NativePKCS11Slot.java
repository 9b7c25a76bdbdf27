/*
 * Stand-in for the Sellatec PKCS#11 wrapper (it.sellatec.pkcs11.nat.NativePKCS11Slot), which cannot be had:
 * a slot of a library loaded by NativePKCS11, known by its PKCS#11 slot ID.
 */
package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

public class NativePKCS11Slot extends PKCS11Slot {

    private static final long CKF_TOKEN_PRESENT = 1;

    private final NativePKCS11 module;
    private final long id;

    public NativePKCS11Slot(NativePKCS11 module, long id) {
        this.module = module;
        this.id = id;
    }

    public long getNativeID() {
        return id;
    }

    @Override
    public PKCS11SlotInfo getInfo() {
        NativePKCS11.CK_SLOT_INFO info = new NativePKCS11.CK_SLOT_INFO();
        PKCS11Exception.check(module.getCryptoki().C_GetSlotInfo(new NativeLong(id), info));
        return new PKCS11SlotInfo(NativePKCS11.text(info.slotDescription), (info.flags.longValue() & CKF_TOKEN_PRESENT) != 0);
    }

    @Override
    public PKCS11TokenInfo getTokenInfo() {
        NativePKCS11.CK_TOKEN_INFO info = new NativePKCS11.CK_TOKEN_INFO();
        PKCS11Exception.check(module.getCryptoki().C_GetTokenInfo(new NativeLong(id), info));
        return new PKCS11TokenInfo(NativePKCS11.text(info.manufacturerID), NativePKCS11.text(info.serialNumber));
    }

    /** C_OpenSession with the given CKF_ flags (the application and notify callbacks are not used). */
    @Override
    public PKCS11Session openSession(int flags, Object application, Object notify) {
        NativeLongByReference session = new NativeLongByReference();
        PKCS11Exception.check(module.getCryptoki().C_OpenSession(new NativeLong(id), new NativeLong(flags), null, null, session));
        return new PKCS11Session(module.getCryptoki(), session.getValue());
    }
}
