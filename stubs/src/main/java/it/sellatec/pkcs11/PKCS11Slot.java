/*
 * Stand-in for the Sellatec PKCS#11 wrapper (it.sellatec.pkcs11.PKCS11Slot), which cannot be had:
 * a slot of a PKCS#11 library (NativePKCS11Slot is the one that calls the library).
 */
package it.sellatec.pkcs11;

public abstract class PKCS11Slot {

    public abstract PKCS11SlotInfo getInfo();

    public abstract PKCS11TokenInfo getTokenInfo();

    public abstract PKCS11Session openSession(int flags, Object application, Object notify);
}
