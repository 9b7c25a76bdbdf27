package it.ralvanex.urlutils;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;

/**
 * Reads the proxy credentials that Windows keeps for "host:port" in its Credential Manager (used on Windows only).
 */
public class PasswordDecrypter {

    private static final int CRED_TYPE_GENERIC = 1;
    private static final int CRED_TYPE_DOMAIN_PASSWORD = 2;

    public interface Advapi32 extends StdCallLibrary {
        boolean CredReadW(WString target, int type, int flags, PointerByReference credential);

        void CredFree(Pointer buffer);
    }

    @Structure.FieldOrder({"Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize",
        "CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName"})
    public static class CREDENTIAL extends Structure {
        public int Flags;
        public int Type;
        public Pointer TargetName;
        public Pointer Comment;
        public long LastWritten;
        public int CredentialBlobSize;
        public Pointer CredentialBlob;
        public int Persist;
        public int AttributeCount;
        public Pointer Attributes;
        public Pointer TargetAlias;
        public Pointer UserName;

        public CREDENTIAL(Pointer p) {
            super(p);
            read();
        }
    }

    public static PasswordAuthentication getPassword(String target) {
        Advapi32 advapi = Native.load("Advapi32", Advapi32.class, W32APIOptions.UNICODE_OPTIONS);
        for (int type : new int[] {CRED_TYPE_DOMAIN_PASSWORD, CRED_TYPE_GENERIC}) {
            PointerByReference ref = new PointerByReference();
            if (advapi.CredReadW(new WString(target), type, 0, ref)) {
                try {
                    CREDENTIAL cred = new CREDENTIAL(ref.getValue());
                    String user = cred.UserName == null ? "" : cred.UserName.getWideString(0);
                    String password = cred.CredentialBlob == null ? "" : new String(
                            cred.CredentialBlob.getByteArray(0, cred.CredentialBlobSize), StandardCharsets.UTF_16LE);
                    return new PasswordAuthentication(user, password.toCharArray());
                } finally {
                    advapi.CredFree(ref.getValue());
                }
            }
        }
        return null;
    }
}
