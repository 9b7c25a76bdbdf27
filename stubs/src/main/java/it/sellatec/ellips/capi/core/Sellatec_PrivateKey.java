/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core.Sellatec_PrivateKey), which cannot be
 * had: a private key that stays in its token; the provider of SellatecSingleton signs with it through the token.
 */
package it.sellatec.ellips.capi.core;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class Sellatec_PrivateKey implements RSAPrivateKey {

    private final String alias;
    private BigInteger modulus;
    private TokenSpi cryptoDev;

    public Sellatec_PrivateKey(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    public void setModulus(BigInteger modulus) {
        this.modulus = modulus;
    }

    public TokenSpi getCryptoDev() {
        return cryptoDev;
    }

    public void setCryptoDev(TokenSpi cryptoDev) {
        this.cryptoDev = cryptoDev;
    }

    @Override
    public BigInteger getPrivateExponent() {
        return null;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
