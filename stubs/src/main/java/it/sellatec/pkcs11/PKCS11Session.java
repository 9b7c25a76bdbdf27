/*
 * Stand-in for the Sellatec PKCS#11 wrapper (it.sellatec.pkcs11.PKCS11Session), which cannot be had:
 * a PKCS#11 session and the C functions the project calls on it. Templates are given as two arrays,
 * the CKA_ types and their values (see NativePKCS11.value for the value types).
 */
package it.sellatec.pkcs11;

import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11.CK_ATTRIBUTE;
import it.sellatec.pkcs11.nat.NativePKCS11.Cryptoki;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

public class PKCS11Session {

    private static final long CKU_SO = 0, CKU_USER = 1;
    private static final int CKA_PRIVATE = 2;

    private final Cryptoki lib;
    private final NativeLong handle;

    public PKCS11Session(Cryptoki lib, NativeLong handle) {
        this.lib = lib;
        this.handle = handle;
    }

    Cryptoki getCryptoki() {
        return lib;
    }

    NativeLong getHandle() {
        return handle;
    }

    /** C_Login as security officer (so) or as user. */
    public void login(boolean so, String pin) {
        byte[] p = bytes(pin);
        PKCS11Exception.check(lib.C_Login(handle, new NativeLong(so ? CKU_SO : CKU_USER), p, new NativeLong(p.length)));
    }

    public void logout() {
        PKCS11Exception.check(lib.C_Logout(handle));
    }

    public void close() {
        PKCS11Exception.check(lib.C_CloseSession(handle));
    }

    /** C_SetPIN: the PIN of the user logged in (user or security officer). */
    public void setPIN(String oldPin, String newPin) {
        byte[] o = bytes(oldPin), n = bytes(newPin);
        PKCS11Exception.check(lib.C_SetPIN(handle, o, new NativeLong(o.length), n, new NativeLong(n.length)));
    }

    /** C_InitPIN: sets the user PIN; the security officer is logged in. */
    public void initPIN(String newPin) {
        byte[] n = bytes(newPin);
        PKCS11Exception.check(lib.C_InitPIN(handle, n, new NativeLong(n.length)));
    }

    public void findObjectsInit(int[] types, Object[] values) {
        PKCS11Exception.check(lib.C_FindObjectsInit(handle, NativePKCS11.template(types, values), new NativeLong(types.length)));
    }

    /** The next object found, null when there is none left. */
    public PKCS11Object findObject() {
        Memory found = new Memory(NativeLong.SIZE);
        NativeLongByReference count = new NativeLongByReference(new NativeLong(0));
        PKCS11Exception.check(lib.C_FindObjects(handle, found, new NativeLong(1), count));
        return count.getValue().longValue() == 0 ? null : new PKCS11Object(this, found.getNativeLong(0));
    }

    public void findObjectsFinal() {
        PKCS11Exception.check(lib.C_FindObjectsFinal(handle));
    }

    /**
     * C_CreateObject. A data object whose template leaves CKA_PRIVATE out is made public, as the cards of the
     * project's modules make it (their personal-data object is read without PIN); SoftHSM2 would make it private.
     */
    public PKCS11Object createObject(int[] types, Object[] values) {
        if (types[0] == 0 && PKCS11Object.DATA.equals(values[0]) && Arrays.stream(types).noneMatch(t -> t == CKA_PRIVATE)) {
            types = IntStream.concat(Arrays.stream(types), IntStream.of(CKA_PRIVATE)).toArray();
            values = Stream.concat(Arrays.stream(values), Stream.of(PKCS11Object.FALSE)).toArray();
        }
        NativeLongByReference object = new NativeLongByReference();
        PKCS11Exception.check(lib.C_CreateObject(handle, NativePKCS11.template(types, values), new NativeLong(types.length), object));
        return new PKCS11Object(this, object.getValue());
    }

    /** C_GenerateKeyPair with the given CKM_ mechanism; returns the public and the private key. */
    public PKCS11Object[] generateKeyPair(int mechanism, Object parameter, int[] publicTypes, Object[] publicValues,
            int[] privateTypes, Object[] privateValues) {
        NativePKCS11.CK_MECHANISM mech = NativePKCS11.mechanism(mechanism, parameter);
        CK_ATTRIBUTE[] pub = NativePKCS11.template(publicTypes, publicValues);
        CK_ATTRIBUTE[] priv = NativePKCS11.template(privateTypes, privateValues);
        NativeLongByReference pubKey = new NativeLongByReference(), privKey = new NativeLongByReference();
        PKCS11Exception.check(lib.C_GenerateKeyPair(handle, mech, pub, new NativeLong(publicTypes.length), priv,
                new NativeLong(privateTypes.length), pubKey, privKey));
        return new PKCS11Object[] {new PKCS11Object(this, pubKey.getValue()), new PKCS11Object(this, privKey.getValue())};
    }

    private static byte[] bytes(String pin) {
        return pin == null ? new byte[0] : pin.getBytes(StandardCharsets.UTF_8);
    }
}
