/*
 * Stand-in for the Sellatec PKCS#11 wrapper (it.sellatec.pkcs11.PKCS11SlotInfo), which cannot be had:
 * the slot information the project reads (CK_SLOT_INFO).
 */
package it.sellatec.pkcs11;

public record PKCS11SlotInfo(String description, boolean tokenPresent) {}
