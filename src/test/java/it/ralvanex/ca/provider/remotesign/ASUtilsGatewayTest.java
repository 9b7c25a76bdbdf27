package it.ralvanex.ca.provider.remotesign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.cms.CMSUtils;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;

import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.rs.RemoteSignUsers;

/** ASUtils through GwClient against the gateway stand-in (stubs.rs.GatewayServer) named by ServerAS/ServerAS2. */
class ASUtilsGatewayTest extends RemoteSignTestBase {

    private static Auth identity(String password) {
        Auth id = new Auth();
        id.setUser("mrossi");
        id.setDomain("firma");
        id.setUserPWD(password);
        return id;
    }

    @Test
    void temporaryPasswordSessionsAndOtp() throws Exception {
        conf.setPasswordAS("pw");
        String tmp = ASUtils.retriveTempPin(conf, "123456");
        assertTrue(tmp.startsWith("T"), tmp);
        // the temporary password stands for the OTP from now on
        assertEquals("OK", ASUtils.verifyPin(conf, tmp));
        assertEquals("KO-3", ASUtils.retriveTempPin(conf, "654321"));

        assertEquals("OK", ASUtils.sendCred(conf, "SMS"));
        List<String> sent = users.get("mrossi").sent;
        assertEquals("OK", ASUtils.verifyPin(conf, sent.get(sent.size() - 1)));
        assertEquals("KO-0003", ASUtils.verifyPin(conf, "999999"));

        String session = ASUtils.createSession(gw.getUrl(), conf, "pw");
        assertEquals("OK", ASUtils.closeSession(gw.getUrl(), conf, "pw", session));
        assertEquals("KO-0012", ASUtils.closeSession(gw.getUrl(), conf, "pw", session));
        assertEquals("KO-0002", ASUtils.createSession(gw.getUrl(), conf, "sbagliata"));
    }

    @Test
    void certificateListAndUserStatus() throws Exception {
        CertsListRequest request = new CertsListRequest();
        Auth id = identity("pw");
        request.setIdentity(id);
        CertListResponseInfo info = ASUtils.certList(conf, request);
        assertEquals(gw.getUrl(), info.getServiceurl());
        assertEquals("mrossi-sign", info.getCertlist()[0].getId());
        assertArrayEquals(users.get("mrossi").cert.getEncoded(), info.getCertlist()[0].getContent());

        ASUtils.userStatus(conf, "pw");
        assertEquals("0002", assertThrows(ACPException.class, () -> ASUtils.userStatus(conf, "sbagliata")).getCode());
    }

    @Test
    void retriveCredentialGivesTheGatewayAnswer() {
        RetriveCredential request = new RetriveCredential();
        Auth id = identity("pw");
        request.setIdentity(id);
        RetriveCredentialReturn r = ASUtils.retrive_credential(conf, request);
        assertEquals("OK", r.getStatus());
        assertEquals("mrossi-sign", r.getDescription());
        id.setUserPWD("sbagliata");
        r = ASUtils.retrive_credential(conf, request);
        assertEquals("KO-0002", r.getStatus());
        assertNull(r.getDescription());
    }

    @Test
    void cnsSessionFromATokenSignedWithTheCnsCard() throws Exception {
        RemoteSignUsers.User card = users.add("carta", "cns", "-", "-");
        users.get("mrossi").cnsCertificate = card.cert;
        CNSSession s = ASUtils.openCNSSession(conf, "mrossi", "firma", CMSUtils.createCNSToken(card.cert, card.key, "BC"));
        assertEquals(0, s.getError_code());
        // the session's temporary password and OTP open the signature
        conf.setPasswordAS(s.getTmp_password());
        assertEquals("OK", ASUtils.verifyPin(conf, s.getTmp_otp()));
        users.get("mrossi").cnsCertificate = null;
        assertEquals(2, ASUtils.openCNSSession(conf, "mrossi", "firma", CMSUtils.createCNSToken(card.cert, card.key, "BC")).getError_code());
        assertEquals(2, ASUtilsRs.openCNSSession(conf, "mrossi", "firma", CMSUtils.createCNSToken(card.cert, card.key, "BC")).getError_code());
    }
}
