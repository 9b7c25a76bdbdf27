/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core.TokenSpi), which cannot be had:
 * the base class of a token (smart card, remote signature service, ...). Every operation a token does not
 * support fails with CapiException code 1004; a token overrides the ones it supports.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.provider.SellatecSingleton;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;

public abstract class TokenSpi {

    /** Makes the provider that signs with this token's keys (Sellatec_PrivateKey) known to the JCA. */
    protected static void initProviders(TokenSpi tk) {
        if (Security.getProvider(SellatecSingleton.getSellatecProvider().getName()) == null) {
            Security.addProvider(SellatecSingleton.getSellatecProvider());
        }
    }

    private CapiException unsupported(String operation) {
        return new CapiException(getClass().getSimpleName() + ": " + operation + " not supported", 1004);
    }

    public abstract void initializeLib(String[] args) throws CapiException;

    public abstract void finalizeLib();

    /** The identifier under which a token initialized with these args is kept. */
    public abstract String generateID(String[] args);

    public String[] getLibInfo() { return new String[0]; }
    public String getLibName() { return getClass().getSimpleName(); }
    public boolean canImport() { return false; }
    public boolean canExport(String alias) { return false; }
    public int canUnblock() { return 0; }

    public boolean isTokenInserted() throws CapiException { throw unsupported("isTokenInserted"); }
    public String getLabel() throws CapiException { throw unsupported("getLabel"); }
    public String getSerialNumber() throws CapiException { throw unsupported("getSerialNumber"); }
    public int getFreeSpace() throws CapiException { throw unsupported("getFreeSpace"); }
    public void changePIN(String oldPin, String newPin) throws CapiException { throw unsupported("changePIN"); }
    public void changePUK(String oldPuk, String newPuk) throws CapiException { throw unsupported("changePUK"); }
    public int getMaxRSAKeyLength() throws CapiException { throw unsupported("getMaxRSAKeyLength"); }
    public int getMinRSAKeyLength() throws CapiException { throw unsupported("getMinRSAKeyLength"); }
    public void unblockPIN(String PUK, String newPin) throws CapiException { throw unsupported("unblockPIN"); }
    public int getMaxPINLen() throws CapiException { throw unsupported("getMaxPINLen"); }
    public int getMinPINLen() throws CapiException { throw unsupported("getMinPINLen"); }
    public void openSession(boolean asSO, String pin) throws CapiException { throw unsupported("openSession"); }
    public void openSession(boolean asSO, String pin, int slot) throws CapiException { throw unsupported("openSession"); }
    public void openPublicSession() throws CapiException { throw unsupported("openPublicSession"); }
    public void closeSession() throws CapiException { throw unsupported("closeSession"); }
    public boolean isSessionOpen() throws CapiException { throw unsupported("isSessionOpen"); }
    public byte[] getData(String alias) throws CapiException { throw unsupported("getData"); }
    public void setData(String alias, byte[] data, int mode) throws CapiException { throw unsupported("setData"); }
    /** The certificate of the object, base64. */
    public String getCert(String alias) throws CapiException { throw unsupported("getCert"); }
    public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException { throw unsupported("setCert"); }
    public void setCert(String alias, Certificate cert, int mode, byte[] id2, boolean ckapriv) throws CapiException { throw unsupported("setCert"); }
    public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException { throw unsupported("genKeyPair"); }
    public String impCred(String alias, PrivateKey sk, int type, int mode) throws CapiException { throw unsupported("impCred"); }
    public PrivateKey expCred(String alias) throws CapiException { throw unsupported("expCred"); }
    public PublicKey getPublicKey(String alias) throws CapiException { throw unsupported("getPublicKey"); }
    public PrivateKey getPrivateKey(String alias) throws CapiException { throw unsupported("getPrivateKey"); }
    public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean ckapriv) throws CapiException { throw unsupported("instCert"); }
    public int getKeyUsage(String alias, boolean testCert) throws CapiException { throw unsupported("getKeyUsage"); }
    public int getKeyLength(String alias) throws CapiException { throw unsupported("getKeyLength"); }
    /** Signs a DER DigestInfo with the key of the object. */
    public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException { throw unsupported("doSign"); }
    public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException { throw unsupported("doDecrypt"); }
    /** The labels of the objects whose type has a bit of filter and whose label holds expr (null: any). */
    public String[] listObjects(String expr, byte filter) throws CapiException { throw unsupported("listObjects"); }
    public void deleteObject(String alias) throws CapiException { throw unsupported("deleteObject"); }
    public byte getObjectType(String alias) throws CapiException { throw unsupported("getObjectType"); }
    public String getObjectID(String alias) throws CapiException { throw unsupported("getObjectID"); }
    public int getObjectSize(String alias) throws CapiException { throw unsupported("getObjectSize"); }
    public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException { throw unsupported("renameObject"); }
    public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException { throw unsupported("setCkaId"); }
    public boolean exist(String alias) throws CapiException { throw unsupported("exist"); }
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key, PrivateKey signingKey) throws Exception { throw unsupported("generatePKCS10CertificationRequest"); }
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname) throws CapiException { throw unsupported("certReq"); }
    public String certReq(String alias, X500Name subject) throws CapiException { throw unsupported("certReq"); }
}
