/*
 * Stand-in for the Sellatec PKCS#11 wrapper (it.sellatec.pkcs11.PKCS11Exception), which cannot be had:
 * an unchecked exception carrying the CK_RV a PKCS#11 function returned (0 when raised by the caller).
 */
package it.sellatec.pkcs11;

import java.util.Map;

import com.sun.jna.NativeLong;

public class PKCS11Exception extends RuntimeException {

    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(0x03, "CKR_SLOT_ID_INVALID"), Map.entry(0x05, "CKR_GENERAL_ERROR"),
            Map.entry(0x07, "CKR_ARGUMENTS_BAD"), Map.entry(0x10, "CKR_ATTRIBUTE_READ_ONLY"),
            Map.entry(0x11, "CKR_ATTRIBUTE_SENSITIVE"), Map.entry(0x12, "CKR_ATTRIBUTE_TYPE_INVALID"),
            Map.entry(0x13, "CKR_ATTRIBUTE_VALUE_INVALID"), Map.entry(0x82, "CKR_OBJECT_HANDLE_INVALID"),
            Map.entry(0x90, "CKR_OPERATION_ACTIVE"), Map.entry(0x91, "CKR_OPERATION_NOT_INITIALIZED"),
            Map.entry(0xA0, "CKR_PIN_INCORRECT"), Map.entry(0xA1, "CKR_PIN_INVALID"),
            Map.entry(0xA2, "CKR_PIN_LEN_RANGE"), Map.entry(0xA4, "CKR_PIN_LOCKED"),
            Map.entry(0xB3, "CKR_SESSION_HANDLE_INVALID"), Map.entry(0xD1, "CKR_TEMPLATE_INCONSISTENT"),
            Map.entry(0xE0, "CKR_TOKEN_NOT_PRESENT"), Map.entry(0xE1, "CKR_TOKEN_NOT_RECOGNIZED"),
            Map.entry(0x100, "CKR_USER_ALREADY_LOGGED_IN"), Map.entry(0x101, "CKR_USER_NOT_LOGGED_IN"),
            Map.entry(0x102, "CKR_USER_PIN_NOT_INITIALIZED"), Map.entry(0x104, "CKR_USER_ANOTHER_ALREADY_LOGGED_IN"),
            Map.entry(0x190, "CKR_CRYPTOKI_NOT_INITIALIZED"));

    private final int code;

    public PKCS11Exception(String message) {
        super(message);
        this.code = 0;
    }

    public PKCS11Exception(int code) {
        super(NAMES.getOrDefault(code, String.format("CKR_0x%08X", code)));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Raises the CK_RV of a PKCS#11 call when it is not CKR_OK. */
    public static void check(long rv) {
        if (rv != 0) throw new PKCS11Exception((int) rv);
    }

    public static void check(NativeLong rv) {
        check(rv.longValue());
    }
}
