package it.ralvanex.ca.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.provider.SellatecSingleton;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Provider JCA "ACProvider": il KeyStore "AKS" (ArubaKeyStore: certificati e chiavi delle smart card e della firma
 * remota) e le firme RSA con le sue chiavi (ArubaKey). La firma e' fatta dal token della chiave:
 * key.getToken().doSign(DigestInfo, alias del token, 0).
 */
public class ArubaProvider extends Provider {

    public ArubaProvider() {
        super("ACProvider", "1.0", "Aruba KeyStore (AKS) e firme con le sue chiavi");
        put("KeyStore.AKS", ArubaKeyStore.class.getName());
        signature("SHA1withRSA", SHA1withRSA.class, "SHA1WithRSAEncryption", "1.2.840.113549.1.1.5");
        signature("SHA256withRSA", SHA256withRSA.class, "SHA256WithRSAEncryption", "1.2.840.113549.1.1.11");
    }

    private void signature(String name, Class<?> engine, String alias, String oid) {
        put("Signature." + name, engine.getName());
        put("Signature." + name + " SupportedKeyClasses", ArubaKey.class.getName());
        put("Alg.Alias.Signature." + alias, name);
        put("Alg.Alias.Signature." + oid, name);
        put("Alg.Alias.Signature.OID." + oid, name);
    }

    public static class SHA1withRSA extends ArubaSignature {
        public SHA1withRSA() throws NoSuchAlgorithmException {
            super("SHA1withRSA");
        }
    }

    public static class SHA256withRSA extends ArubaSignature {
        public SHA256withRSA() throws NoSuchAlgorithmException {
            super("SHA256withRSA");
        }
    }

    /** Firma con una ArubaKey: la firma del provider dei token CAPI (digest, DigestInfo, doSign) sul token della chiave. */
    static class ArubaSignature extends SignatureSpi {

        private final Signature tokenSignature;

        ArubaSignature(String algorithm) throws NoSuchAlgorithmException {
            tokenSignature = Signature.getInstance(algorithm, SellatecSingleton.getSellatecProvider());
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof ArubaKey)) {
                throw new InvalidKeyException("Chiave non gestita da ACProvider: " + privateKey.getClass().getName());
            }
            ArubaKey key = (ArubaKey) privateKey;
            Sellatec_PrivateKey tokenKey = new Sellatec_PrivateKey(key.getSellatecAlias());
            tokenKey.setModulus(key.getModulus());
            try {
                tokenKey.setCryptoDev(key.getToken());
            } catch (CapiException ex) {
                throw new InvalidKeyException(ex.getMessage(), ex);
            }
            tokenSignature.initSign(tokenKey);
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            tokenSignature.initVerify(publicKey); // il provider dei token firma soltanto
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            tokenSignature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            tokenSignature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return tokenSignature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return tokenSignature.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            tokenSignature.setParameter(param, value);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            return tokenSignature.getParameter(param);
        }
    }
}
