package it.ralvanex.ca.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.epc.EpcStore;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;

import stubs.pki.StatusServer;

class LDAPUtilsTest {

    static final String HOOK = "dc=SampleCA";
    static InMemoryDirectoryServer ds;
    static StatusServer status;
    static KeyPair caKeys;
    static X509Certificate ca;
    static String url;
    static String oldHome;
    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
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

        caKeys = keys();
        ca = cert(caKeys, "CN=Test CA,O=SampleCA,C=IT", null, null);
        status = new StatusServer(ca, caKeys.getPrivate(), 0);
    }

    @AfterAll
    static void stop() {
        status.stop();
        ds.shutDown(true);
        System.setProperty("user.home", oldHome);
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** issuer null: self-signed CA; else a signing certificate with the CRL of the status stand-in */
    static X509Certificate cert(KeyPair kp, String dn, X509Certificate issuer, String crl) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        long now = System.currentTimeMillis();
        g.setSerialNumber(BigInteger.valueOf(now));
        g.setIssuerDN(issuer == null ? new X500Principal(dn) : issuer.getSubjectX500Principal());
        g.setSubjectDN(new X500Principal(dn));
        g.setNotBefore(new Date(now - 3600000L));
        g.setNotAfter(new Date(now + (issuer == null ? 3650L : 365L) * 86400000L));
        g.setPublicKey(kp.getPublic());
        g.setSignatureAlgorithm("SHA256WithRSA");
        if (issuer == null) {
            g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
            g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(kp.getPublic()));
            g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            return g.generate(kp.getPrivate());
        }
        g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuer));
        g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        g.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, crl))), null, null) }));
        return g.generate(caKeys.getPrivate());
    }

    static X509Certificate user(String cn) throws Exception {
        return cert(keys(), "CN=" + cn + ",O=SampleCA,C=IT", ca, status.getCrlUrl());
    }

    static boolean publish(String cn, X509Certificate c, String gn, String sn, String uid) throws Exception {
        return LDAPUtils.addCert(url, HOOK, "cn=admin", "secret", "SampleCA", "IT", cn, c.getEncoded(), gn, sn,
                gn.toLowerCase() + "." + sn.toLowerCase() + "@example.it", uid);
    }

    @Test
    void publishedCertificateIsFoundByNameSurnameMailAndChecked() throws Exception {
        X509Certificate c = user("Rossi Mario/RSSMRA80A01H501U");
        assertTrue(publish("Rossi Mario/RSSMRA80A01H501U", c, "Mario", "Rossi", "RSSMRA80A01H501U"));
        // a whole first page (30) of matching entries without certificate, listed before the published one
        for (int i = 0; i < 30; i++) {
            ds.add("dn: cn=Rossi Mario/A" + (10 + i) + ",o=SampleCA,c=IT," + HOOK, "objectClass: inetOrgPerson",
                    "cn: Rossi Mario/A" + (10 + i), "sn: Rossi", "givenName: Mario", "mail: mario.rossi@example.it");
        }
        EpcStore store = new EpcStore();
        store.add(ca);
        ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        LdapEndPoint ep = new LdapEndPoint("Test", url, "c=IT," + HOOK, "", "");

        List found = LDAPUtils.findByName(store, conf, ep, "Mario", "Rossi", "mario.rossi@example.it", null, null, true, 10);
        assertNotNull(found);
        assertEquals(1, found.size());
        LDAPItem item = (LDAPItem) found.get(0);
        assertEquals(c, item.getCert());
        assertTrue(item.isValidtime() && item.isValidroot() && item.isValidsign());
        assertEquals(0, item.getCrlstatus());
        assertEquals(0, item.getCertstatus());
        assertEquals(ca, item.getRoot().getCert());
    }

    @Test
    void republishingAddsToTheSameUidElseCreatesNumberedCn() throws Exception {
        String cn = "Bianchi Anna/BNCNNA70A41H501X";
        String dn = "cn=" + cn + ",o=SampleCA,c=IT," + HOOK;
        assertTrue(publish(cn, user(cn), "Anna", "Bianchi", "BNCNNA70A41H501X"));
        assertTrue(publish(cn, user(cn), "Anna", "Bianchi", "BNCNNA70A41H501X"));
        assertEquals(2, ds.getEntry(dn).getAttribute("userCertificate;binary").size());

        X509Certificate other = user(cn);
        assertTrue(publish(cn, other, "Anna", "Bianchi", "OTHERUID"));
        Entry e1 = ds.getEntry("cn=" + cn + "(1),o=SampleCA,c=IT," + HOOK);
        assertNotNull(e1);
        assertEquals("OTHERUID", e1.getAttributeValue("uid"));
        assertTrue(Arrays.equals(other.getEncoded(), e1.getAttributeValueBytes("userCertificate;binary")));
        assertEquals(2, ds.getEntry(dn).getAttribute("userCertificate;binary").size());
    }

    @Test
    void endpointListSurvivesSaveAndReload() throws Exception {
        ConfigParameter conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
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
