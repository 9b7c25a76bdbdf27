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
 * key.getToken().doSign(DigestInfo, alias del token, 0). Con una chiave che non e' una ArubaKey firma la Signature RSA
 * dello stesso algoritmo degli altri provider installati.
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

    /**
     * Firma con una ArubaKey: la firma del provider dei token CAPI (digest, DigestInfo, doSign) sul token della chiave;
     * con un'altra chiave privata la firma degli altri provider installati.
     */
    static class ArubaSignature extends SignatureSpi {

        private final String algorithm;
        private final Signature tokenSignature;
        /** la firma in uso: quella del token, o quella degli altri provider per una chiave che non e' una ArubaKey */
        private Signature signature;

        ArubaSignature(String algorithm) throws NoSuchAlgorithmException {
            this.algorithm = algorithm;
            tokenSignature = Signature.getInstance(algorithm, SellatecSingleton.getSellatecProvider());
            signature = tokenSignature;
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof ArubaKey)) {
                try {
                    // ACProvider dichiara solo ArubaKey: la scelta del provider per un'altra chiave lo salta
                    signature = Signature.getInstance(algorithm);
                } catch (NoSuchAlgorithmException ex) {
                    throw new InvalidKeyException(ex.getMessage(), ex);
                }
                signature.initSign(privateKey);
                return;
            }
            signature = tokenSignature;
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
            signature = tokenSignature;
            signature.initVerify(publicKey); // il provider dei token firma soltanto
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return signature.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            signature.setParameter(param, value);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            return signature.getParameter(param);
        }
    }
}
