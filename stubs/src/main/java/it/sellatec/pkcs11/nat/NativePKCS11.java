/*
 * Stand-in for the Sellatec PKCS#11 wrapper (it.sellatec.pkcs11.nat.NativePKCS11), which cannot be had:
 * a PKCS#11 library (e.g. SoftHSM2's libsofthsm2.so) loaded through JNA, with the C functions the project calls.
 * CK_ULONG is a NativeLong, so the same binding runs on x86-64 and aarch64.
 */
package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Slot;

import java.nio.charset.StandardCharsets;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

public class NativePKCS11 {

    private static final long CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;
    private static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
    private static final long CKF_OS_LOCKING_OK = 2;

    /** The PKCS#11 C functions, as the library exports them. */
    public interface Cryptoki extends Library {
        NativeLong C_Initialize(CK_C_INITIALIZE_ARGS args);
        NativeLong C_Finalize(Pointer reserved);
        NativeLong C_GetInfo(CK_INFO info);
        NativeLong C_GetSlotList(byte tokenPresent, Pointer slots, NativeLongByReference count);
        NativeLong C_GetSlotInfo(NativeLong slot, CK_SLOT_INFO info);
        NativeLong C_GetTokenInfo(NativeLong slot, CK_TOKEN_INFO info);
        NativeLong C_OpenSession(NativeLong slot, NativeLong flags, Pointer application, Pointer notify, NativeLongByReference session);
        NativeLong C_CloseSession(NativeLong session);
        NativeLong C_Login(NativeLong session, NativeLong userType, byte[] pin, NativeLong pinLen);
        NativeLong C_Logout(NativeLong session);
        NativeLong C_InitPIN(NativeLong session, byte[] pin, NativeLong pinLen);
        NativeLong C_SetPIN(NativeLong session, byte[] oldPin, NativeLong oldLen, byte[] newPin, NativeLong newLen);
        NativeLong C_FindObjectsInit(NativeLong session, CK_ATTRIBUTE[] template, NativeLong count);
        NativeLong C_FindObjects(NativeLong session, Pointer objects, NativeLong max, NativeLongByReference count);
        NativeLong C_FindObjectsFinal(NativeLong session);
        NativeLong C_GetAttributeValue(NativeLong session, NativeLong object, CK_ATTRIBUTE[] template, NativeLong count);
        NativeLong C_CreateObject(NativeLong session, CK_ATTRIBUTE[] template, NativeLong count, NativeLongByReference object);
        NativeLong C_DestroyObject(NativeLong session, NativeLong object);
        NativeLong C_GenerateKeyPair(NativeLong session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] publicTemplate, NativeLong publicCount,
                CK_ATTRIBUTE[] privateTemplate, NativeLong privateCount, NativeLongByReference publicKey, NativeLongByReference privateKey);
        NativeLong C_SignInit(NativeLong session, CK_MECHANISM mechanism, NativeLong key);
        NativeLong C_Sign(NativeLong session, byte[] data, NativeLong dataLen, Pointer signature, NativeLongByReference signatureLen);
    }

    @Structure.FieldOrder({"createMutex", "destroyMutex", "lockMutex", "unlockMutex", "flags", "reserved"})
    public static class CK_C_INITIALIZE_ARGS extends Structure {
        public Pointer createMutex, destroyMutex, lockMutex, unlockMutex;
        public NativeLong flags = new NativeLong(CKF_OS_LOCKING_OK);
        public Pointer reserved;
    }

    @Structure.FieldOrder({"cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion"})
    public static class CK_INFO extends Structure {
        public byte[] cryptokiVersion = new byte[2], manufacturerID = new byte[32];
        public NativeLong flags;
        public byte[] libraryDescription = new byte[32], libraryVersion = new byte[2];
    }

    @Structure.FieldOrder({"slotDescription", "manufacturerID", "flags", "versions"})
    public static class CK_SLOT_INFO extends Structure {
        public byte[] slotDescription = new byte[64], manufacturerID = new byte[32];
        public NativeLong flags;
        public byte[] versions = new byte[4];
    }

    @Structure.FieldOrder({"label", "manufacturerID", "model", "serialNumber", "flags", "counters", "versionsAndTime"})
    public static class CK_TOKEN_INFO extends Structure {
        public byte[] label = new byte[32], manufacturerID = new byte[32], model = new byte[16], serialNumber = new byte[16];
        public NativeLong flags;
        public NativeLong[] counters = new NativeLong[10];
        public byte[] versionsAndTime = new byte[20];

        public CK_TOKEN_INFO() {
            java.util.Arrays.fill(counters, new NativeLong(0));
        }
    }

    @Structure.FieldOrder({"mechanism", "parameter", "parameterLen"})
    public static class CK_MECHANISM extends Structure {
        public NativeLong mechanism;
        public Pointer parameter;
        public NativeLong parameterLen;
    }

    @Structure.FieldOrder({"type", "value", "valueLen"})
    public static class CK_ATTRIBUTE extends Structure {
        public NativeLong type;
        public Pointer value;
        public NativeLong valueLen;
    }

    /** The library information the project reads. */
    public record Info(String manufacturerID) {}

    private final Cryptoki lib;

    /** Loads the PKCS#11 library (a path or a name the system finds); UnsatisfiedLinkError if it can't be loaded. */
    public NativePKCS11(String library) {
        lib = Native.load(library, Cryptoki.class);
    }

    public Cryptoki getCryptoki() {
        return lib;
    }

    /** C_Initialize; a library already initialised is left as it is. */
    public void libInitializePublic() {
        long rv = lib.C_Initialize(new CK_C_INITIALIZE_ARGS()).longValue();
        if (rv != CKR_CRYPTOKI_ALREADY_INITIALIZED) PKCS11Exception.check(rv);
    }

    /** C_Finalize; a library not initialised is left as it is. */
    public void libFinalizePublic() {
        long rv = lib.C_Finalize(null).longValue();
        if (rv != CKR_CRYPTOKI_NOT_INITIALIZED) PKCS11Exception.check(rv);
    }

    public Info getInfo() {
        CK_INFO info = new CK_INFO();
        PKCS11Exception.check(lib.C_GetInfo(info));
        return new Info(text(info.manufacturerID));
    }

    /** The slots of the library; with tokenPresent only those holding a token. */
    public PKCS11Slot[] getSlotList(boolean tokenPresent) {
        byte present = (byte) (tokenPresent ? 1 : 0);
        NativeLongByReference count = new NativeLongByReference(new NativeLong(0));
        PKCS11Exception.check(lib.C_GetSlotList(present, null, count));
        int n = count.getValue().intValue();
        if (n == 0) return new PKCS11Slot[0];
        Memory ids = new Memory((long) n * NativeLong.SIZE);
        PKCS11Exception.check(lib.C_GetSlotList(present, ids, count));
        PKCS11Slot[] slots = new PKCS11Slot[count.getValue().intValue()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new NativePKCS11Slot(this, ids.getNativeLong((long) i * NativeLong.SIZE).longValue());
        }
        return slots;
    }

    /** A blank padded PKCS#11 text field, without its padding. */
    static String text(byte[] field) {
        return new String(field, StandardCharsets.UTF_8).trim();
    }

    /** A CK_MECHANISM of the CKM_ type, its parameter (null: none) given as a template value. */
    public static CK_MECHANISM mechanism(int type, Object parameter) {
        CK_MECHANISM mech = new CK_MECHANISM();
        mech.mechanism = new NativeLong(type);
        Memory value = value(parameter);
        mech.parameter = value;
        mech.parameterLen = new NativeLong(value == null ? 0 : value.size());
        return mech;
    }

    /** A template for the C functions: each value is given as the project's callers give it. */
    public static CK_ATTRIBUTE[] template(int[] types, Object[] values) {
        if (types == null || types.length == 0) return null;
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(types.length);
        for (int i = 0; i < types.length; i++) {
            template[i].type = new NativeLong(types[i]);
            Memory value = values == null ? null : value(values[i]);
            template[i].value = value;
            template[i].valueLen = new NativeLong(value == null ? 0 : value.size());
        }
        return template;
    }

    /** Integer and Long are CK_ULONG, Boolean is CK_BBOOL, String its UTF-8 bytes, BigInteger its unsigned big-endian bytes. */
    public static Memory value(Object value) {
        if (value == null) return null;
        if (value instanceof Integer || value instanceof Long) {
            Memory m = new Memory(NativeLong.SIZE);
            m.setNativeLong(0, new NativeLong(((Number) value).longValue()));
            return m;
        }
        byte[] bytes;
        if (value instanceof Boolean) {
            bytes = new byte[] {(byte) ((Boolean) value ? 1 : 0)};
        } else if (value instanceof String) {
            bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof java.math.BigInteger) {
            bytes = ((java.math.BigInteger) value).toByteArray();
            if (bytes.length > 1 && bytes[0] == 0) bytes = java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
        } else if (value instanceof byte[]) {
            bytes = (byte[]) value;
        } else {
            throw new IllegalArgumentException("Tipo di attributo non gestito: " + value.getClass().getName());
        }
        if (bytes.length == 0) return null;
        Memory m = new Memory(bytes.length);
        m.write(0, bytes, 0, bytes.length);
        return m;
    }
}
