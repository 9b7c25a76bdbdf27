/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.provider.SellatecSingleton), which cannot be
 * had: the JCA provider whose RSA signatures are made by the token that holds the key (Sellatec_PrivateKey):
 * the data is hashed here and the token signs its DER DigestInfo.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public class SellatecSingleton {

    private static final Provider provider = new Provider("Sellatec", "1.0", "Ellips CAPI token signatures") {
        {
            add("SHA1withRSA", "SHA-1", "1.3.14.3.2.26", "SHA1WithRSAEncryption", "1.2.840.113549.1.1.5");
            add("SHA256withRSA", "SHA-256", "2.16.840.1.101.3.4.2.1", "SHA256WithRSAEncryption", "1.2.840.113549.1.1.11");
        }

        private void add(String name, String digest, String digestOid, String alias, String oid) {
            putService(new Service(this, "Signature", name, TokenSignature.class.getName(),
                    Arrays.asList(alias, oid, "OID." + oid), null) {
                @Override
                public Object newInstance(Object param) throws NoSuchAlgorithmException {
                    return new TokenSignature(digest, digestOid);
                }
            });
        }
    };

    public static Provider getSellatecProvider() {
        return provider;
    }

    static class TokenSignature extends SignatureSpi {

        private final MessageDigest md;
        private final String digestOid;
        private Sellatec_PrivateKey key;

        TokenSignature(String digest, String digestOid) throws NoSuchAlgorithmException {
            this.md = MessageDigest.getInstance(digest);
            this.digestOid = digestOid;
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof Sellatec_PrivateKey)) {
                throw new InvalidKeyException("Chiave non di un token: " + privateKey);
            }
            key = (Sellatec_PrivateKey) privateKey;
            md.reset();
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("Il provider del token firma soltanto");
        }

        @Override
        protected void engineUpdate(byte b) {
            md.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            md.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            try {
                byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(digestOid), DERNull.INSTANCE), md.digest()).getEncoded();
                return key.getCryptoDev().doSign(digestInfo, key.getAlias(), 0);
            } catch (CapiException | IOException e) {
                throw new SignatureException(e.getMessage(), e);
            }
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            throw new SignatureException("Il provider del token firma soltanto");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException(param);
        }
    }
}
