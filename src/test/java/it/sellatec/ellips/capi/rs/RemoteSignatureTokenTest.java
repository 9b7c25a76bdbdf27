package it.sellatec.ellips.capi.rs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.provider.remotesign.RemoteSignTestBase;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Random;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.rs.ArssServer;
import stubs.rs.RemoteSignUsers;

/** RemoteSignatureToken (gateway) and ARSSSignatureToken (SOAP and REST) as TokenHelper hands them out, on the stand-ins. */
class RemoteSignatureTokenTest extends RemoteSignTestBase {

    private static final byte[] DATA = "documento da firmare".getBytes(StandardCharsets.UTF_8);
    private static final int NETWORK_ERROR = -2147483136;

    /** the args as ArubaKeyStore lays them out: ServerAS, ServerAS2, forced URL, user, domain, password, ..., enforce mode */
    private static String[] args(String password) {
        String[] args = new String[15];
        args[0] = conf.getServerAS();
        args[1] = conf.getServerAS2();
        args[3] = conf.getUserNameAS();
        args[4] = conf.getUserDomainAS();
        args[5] = password;
        args[10] = conf.getEnforceMode();
        return args;
    }

    /** lists the one certificate of mrossi, logs in with the OTP and checks a SHA-256 signature of DATA made by doSign */
    private static X509Certificate listLoginAndSign(TokenSpi tk) throws Exception {
        String[] aliases = TokenHelper.listObjects(tk, null, (byte) 18);
        assertArrayEquals(new String[] {users.get("mrossi").certId}, aliases);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(TokenHelper.getCertificate(tk, aliases[0]))));
        assertEquals(users.get("mrossi").cert, cert);
        TokenHelper.login(tk, "123456");
        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                MessageDigest.getInstance("SHA-256").digest(DATA)).getEncoded();
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(cert);
        v.update(DATA);
        assertTrue(v.verify(tk.doSign(digestInfo, aliases[0], 0)));
        return cert;
    }

    @Test
    void gatewayTokenListsAndSigns() throws Exception {
        TokenSpi tk = TokenHelper.initToken("RemoteSignatureToken", args("pw"));
        try {
            X509Certificate cert = listLoginAndSign(tk);
            // kept under user@domain
            assertSame(tk, new RemoteSignatureTokenManagerImpl().retriveTokenByAlias("mrossi@firma"));
            // P7M_SINFO: the gateway signs the signed attributes themselves
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(cert);
            v.update(DATA);
            assertTrue(v.verify(((RemoteSignatureToken) tk).verifiedSignarute(DATA, users.get("mrossi").certId)));
        } finally {
            TokenHelper.destroy(tk);
        }
    }

    @Test
    void wrongPasswordAndWrongOtpGiveTheirErrors() throws Exception {
        assertEquals(2016, assertThrows(CapiException.class, () -> TokenHelper.initToken("RemoteSignatureToken", args("sbagliata"))).getCode());
        TokenSpi tk = TokenHelper.initToken("RemoteSignatureToken", args("pw"));
        try {
            TokenHelper.openPublicSession(tk);
            assertEquals(2014, assertThrows(CapiException.class, () -> TokenHelper.login(tk, "000000")).getCode());
            // the public session was closed before the failed login
            assertFalse(tk.isSessionOpen());
        } finally {
            TokenHelper.destroy(tk);
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void arssTokenListsAndSignsOverSoapAndRest(boolean rest) throws Exception {
        // an ARSS that does not know mrossi as first and second URL; the forced URL (args[2]) is the one to use throughout
        ArssServer other = new ArssServer(0, new RemoteSignUsers());
        String url = rest ? arss.getRestUrl() : arss.getSoapUrl();
        String otherUrl = rest ? other.getRestUrl() : other.getSoapUrl();
        TokenSpi tk = TokenHelper.initToken("ARSSSignatureToken", new String[] {otherUrl, otherUrl, url, "mrossi", "firma", "pw"});
        try {
            listLoginAndSign(tk);
        } finally {
            TokenHelper.destroy(tk);
            other.stop();
        }
    }

    /** a gateway URL drawn first and down: the token turns to the other one; both down: a network error */
    @Test
    void gatewayTokenTurnsToTheOtherUrl() throws Exception {
        String[] a = args("pw");
        a[1] = down(gw.getUrl());
        RemoteSignatureToken tk = new RemoteSignatureToken();
        tk.rand = draw(1); // the second URL first
        tk.initializeLib(a);
        assertEquals(gw.getUrl(), tk.getSelected_url());
        a[0] = a[1];
        RemoteSignatureToken none = new RemoteSignatureToken();
        none.rand = draw(0); // the first URL first
        assertEquals(NETWORK_ERROR, assertThrows(CapiException.class, () -> none.initializeLib(a)).getCode());
    }

    /** a certificate the gateway does not know, or the gateway gone, is an exception, never a null signature */
    @Test
    void gatewaySigningFailuresAreThrown() throws Exception {
        RemoteSignatureToken tk = (RemoteSignatureToken) TokenHelper.initToken("RemoteSignatureToken", args("pw"));
        try {
            TokenHelper.login(tk, "123456");
            assertThrows(CapiException.class, () -> tk.doSign(digestInfo(), "sconosciuto", 0));
            tk.setSelected_url(down(gw.getUrl()));
            String id = users.get("mrossi").certId;
            assertEquals(NETWORK_ERROR, assertThrows(CapiException.class, () -> tk.doSign(digestInfo(), id, 0)).getCode());
            assertEquals(NETWORK_ERROR, assertThrows(CapiException.class, () -> tk.verifiedSignarute(DATA, id)).getCode());
            assertEquals(NETWORK_ERROR, assertThrows(CapiException.class, () -> tk.xmlVerifiedSignarute(DATA, id)).getCode());
        } finally {
            TokenHelper.destroy(tk);
        }
    }

    /** an ARSS URL drawn first and down: the token turns to the other one; both down: a network error */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void arssTokenTurnsToTheOtherUrl(boolean rest) throws Exception {
        String url = rest ? arss.getRestUrl() : arss.getSoapUrl();
        ARSSSignatureToken tk = new ARSSSignatureToken();
        tk.rand = draw(1); // the second URL first
        tk.initializeLib(new String[] {url, down(url), null, "mrossi", "firma", "pw"});
        assertEquals(url, tk.getSelected_url());
        ARSSSignatureToken none = new ARSSSignatureToken();
        none.rand = draw(0); // the first URL first
        assertEquals(NETWORK_ERROR, assertThrows(CapiException.class,
                () -> none.initializeLib(new String[] {down(url), down(url), null, "mrossi", "firma", "pw"})).getCode());
    }

    /** ARSS: another domain, a certificate it does not know, a password changed on it, the service gone: each is an error */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void arssErrorsAreThrown(boolean rest) throws Exception {
        RemoteSignUsers own = new RemoteSignUsers();
        own.add("mrossi", "firma", "pw", "123456");
        ArssServer service = new ArssServer(0, own);
        String url = rest ? service.getRestUrl() : service.getSoapUrl();
        try {
            assertEquals(10000, assertThrows(CapiException.class,
                    () -> TokenHelper.initToken("ARSSSignatureToken", new String[] {url, url, null, "mrossi", "altro", "pw"})).getCode());
            ARSSSignatureToken tk = (ARSSSignatureToken) TokenHelper.initToken("ARSSSignatureToken", new String[] {url, url, null, "mrossi", "firma", "pw"});
            try {
                TokenHelper.login(tk, "123456");
                assertThrows(CapiException.class, () -> tk.doSign(digestInfo(), "sconosciuto", 0));
                own.add("mrossi", "firma", "cambiata", "123456");
                assertThrows(IOException.class, () -> {
                    if (rest) {
                        tk.send_credentialRest("SMS");
                    } else {
                        tk.send_credential("SMS");
                    }
                });
                service.stop();
                assertThrows(CapiException.class, () -> TokenHelper.login(tk, "123456"));
                assertFalse(tk.isSessionOpen());
            } finally {
                TokenHelper.destroy(tk);
            }
        } finally {
            service.stop();
        }
    }

    /** a Random that always draws n: the tokens' choice between their two URLs */
    private static Random draw(int n) {
        return new Random() {
            @Override
            public int nextInt() {
                return n;
            }
        };
    }

    /** the same service path on a port nobody listens to */
    private static String down(String url) throws Exception {
        return "http://127.0.0.1:1" + new URL(url).getPath();
    }

    private static byte[] digestInfo() throws Exception {
        return new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                MessageDigest.getInstance("SHA-256").digest(DATA)).getEncoded();
    }
}
