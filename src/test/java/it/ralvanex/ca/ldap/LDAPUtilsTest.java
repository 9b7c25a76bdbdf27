package it.ralvanex.ca.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.PkiTestBase;

import java.io.File;
import java.net.InetAddress;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;

class LDAPUtilsTest extends PkiTestBase {

    static final String HOOK = "dc=SampleCA";
    static InMemoryDirectoryServer ds;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(HOOK);
        cfg.addAdditionalBindCredentials("cn=admin", "secret");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        // the code writes gn, OpenLDAP's alias of givenName
        Entry se = new Entry(Schema.getDefaultStandardSchema().getSchemaEntry().toLDIF());
        String[] types = se.getAttributeValues("attributeTypes");
        for (int i = 0; i < types.length; i++) {
            if (types[i].contains("NAME 'givenName'")) {
                types[i] = "( 2.5.4.42 NAME ( 'givenName' 'gn' ) SUP name )";
            }
        }
        se.setAttribute("attributeTypes", types);
        cfg.setSchema(new Schema(se));
        ds = new InMemoryDirectoryServer(cfg);
        ds.startListening();
        ds.add("dn: " + HOOK, "objectClass: top", "objectClass: domain", "dc: SampleCA");
        url = "ldap://127.0.0.1:" + ds.getListenPort();
    }

    @AfterAll
    static void stop() {
        ds.shutDown(true);
    }

    /** a signing certificate of the test CA, with its OCSP and CRL stand-in */
    static X509Certificate userCert(String cn) throws Exception {
        return cert("CN=" + cn + ",O=SampleCA,C=IT", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), caCert);
    }

    static boolean publish(String cn, X509Certificate c, String gn, String sn, String uid) throws Exception {
        return LDAPUtils.addCert(url, HOOK, "cn=admin", "secret", "SampleCA", "IT", cn, c.getEncoded(), gn, sn,
                gn.toLowerCase() + "." + sn.toLowerCase() + "@example.it", uid);
    }

    @Test
    void publishedCertificateIsFoundByNameSurnameMailAndChecked() throws Exception {
        X509Certificate c = userCert("Rossi Mario/RSSMRA80A01H501U");
        assertTrue(publish("Rossi Mario/RSSMRA80A01H501U", c, "Mario", "Rossi", "RSSMRA80A01H501U"));
        // a whole first page (30) of matching entries without certificate, listed before the published one
        for (int i = 0; i < 30; i++) {
            ds.add("dn: cn=Rossi Mario/A" + (10 + i) + ",o=SampleCA,c=IT," + HOOK, "objectClass: inetOrgPerson",
                    "cn: Rossi Mario/A" + (10 + i), "sn: Rossi", "givenName: Mario", "mail: mario.rossi@example.it");
        }
        LdapEndPoint ep = new LdapEndPoint("Test", url, "c=IT," + HOOK, "", "");

        List found = LDAPUtils.findByName(store, conf, ep, "Mario", "Rossi", "mario.rossi@example.it", null, null, true, 10);
        assertNotNull(found);
        assertEquals(1, found.size());
        LDAPItem item = (LDAPItem) found.get(0);
        assertEquals(c, item.getCert());
        assertTrue(item.isValidtime() && item.isValidroot() && item.isValidsign());
        assertEquals(0, item.getCrlstatus());
        assertEquals(0, item.getCertstatus());
        assertEquals(caCert, item.getRoot().getCert());
    }

    /** a name with a backslash is published under that name; a certificate without key usage passes a key usage filter */
    @Test
    void publishedWithBackslashInNameAndNoKeyUsage() throws Exception {
        // a certificate of the test base without issuer (self-issued) carries no key usage
        X509Certificate c = cert("CN=Verdi Luca,O=SampleCA,C=IT", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), null);
        assertTrue(publish("Verdi Luca\\VRDLCU80A01H501Z", c, "Luca", "Verdi", "VRDLCU80A01H501Z"));
        assertNotNull(ds.getEntry("cn=Verdi Luca\\5cVRDLCU80A01H501Z,o=SampleCA,c=IT," + HOOK));
        boolean[] nonRepudiation = new boolean[9];
        nonRepudiation[1] = true;
        List found = LDAPUtils.findByName(store, conf, new LdapEndPoint("Test", url, "c=IT," + HOOK, "", ""), "Luca", "Verdi", null, null,
                nonRepudiation, false, 0);
        assertNotNull(found);
        assertEquals(c, ((LDAPItem) found.get(0)).getCert());
    }

    @Test
    void republishingAddsToTheSameUidElseCreatesNumberedCn() throws Exception {
        String cn = "Bianchi Anna/BNCNNA70A41H501X";
        String dn = "cn=" + cn + ",o=SampleCA,c=IT," + HOOK;
        assertTrue(publish(cn, userCert(cn), "Anna", "Bianchi", "BNCNNA70A41H501X"));
        assertTrue(publish(cn, userCert(cn), "Anna", "Bianchi", "BNCNNA70A41H501X"));
        assertEquals(2, ds.getEntry(dn).getAttribute("userCertificate;binary").size());

        X509Certificate other = userCert(cn);
        assertTrue(publish(cn, other, "Anna", "Bianchi", "OTHERUID"));
        Entry e1 = ds.getEntry("cn=" + cn + "(1),o=SampleCA,c=IT," + HOOK);
        assertNotNull(e1);
        assertEquals("OTHERUID", e1.getAttributeValue("uid"));
        assertTrue(Arrays.equals(other.getEncoded(), e1.getAttributeValueBytes("userCertificate;binary")));
        assertEquals(2, ds.getEntry(dn).getAttribute("userCertificate;binary").size());
    }

    @Test
    void endpointListSurvivesSaveAndReload() throws Exception {
        File dir = new File(conf.getUserhome(), ".arDigiSign");
        for (File f : dir.listFiles()) {
            f.delete();
        }
        assertTrue(dir.delete()); // ~/.arDigiSign not there (yet)
        LDAPConfigure lc = new LDAPConfigure(conf);
        assertTrue(lc.getEndpoits().isEmpty());
        lc.getEndpoits().add(new LdapEndPoint("Test", url, "c=IT," + HOOK, "", ""));
        lc.save();

        List read = new LDAPConfigure(conf).getEndpoits();
        assertEquals(1, read.size());
        LdapEndPoint ep = (LdapEndPoint) read.get(0);
        assertEquals("Test", ep.getName());
        assertEquals(url, ep.getUrl());
        assertEquals("c=IT," + HOOK, ep.getBase());
    }
}
