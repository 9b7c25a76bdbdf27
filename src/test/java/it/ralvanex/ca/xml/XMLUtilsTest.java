package it.ralvanex.ca.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XMLUtilsTest {

    static KeyPair kp;
    static X509Certificate cert;
    @TempDir Path dir;

    @BeforeAll
    static void keys() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        kp = g.generateKeyPair();
        X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
        cg.setSerialNumber(BigInteger.ONE);
        cg.setIssuerDN(new X500Principal("CN=Firmatario XML"));
        cg.setSubjectDN(new X500Principal("CN=Firmatario XML"));
        cg.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        cg.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        cg.setPublicKey(kp.getPublic());
        cg.setSignatureAlgorithm("SHA256WithRSAEncryption");
        cert = cg.generate(kp.getPrivate(), "BC");
    }

    private File xml(String name, String body) throws Exception {
        File f = dir.resolve(name).toFile();
        Files.writeString(f.toPath(), body);
        return f;
    }

    /** parses the file and checks every ds:Signature with Santuario; returns their number */
    private static int verifyAll(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f);
        NodeList ids = doc.getElementsByTagName("*");
        for (int i = 0; i < ids.getLength(); i++)
            if (((Element) ids.item(i)).hasAttribute("Id"))
                ((Element) ids.item(i)).setIdAttributeNS(null, "Id", true);
        NodeList sigs = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
        for (int i = 0; i < sigs.getLength(); i++) {
            XMLSignature s = new XMLSignature((Element) sigs.item(i), f.toURI().toString());
            assertEquals(cert, s.getKeyInfo().getX509Certificate());
            if (!s.checkSignatureValue(cert))
                return -1;
        }
        return sigs.getLength();
    }

    @Test
    void envelopedThenParallel() throws Exception {
        File in = xml("doc.xml", "<fattura><importo>100</importo></fattura>");
        File s1 = dir.resolve("s1.xml").toFile(), s2 = dir.resolve("s2.xml").toFile();
        XMLUtils.createXmlSignature(in.getPath(), s1.getPath(), cert, kp.getPrivate(), "BC", XMLSignatureType.XMLENVELOPED, null);
        assertEquals(1, verifyAll(s1));
        XMLUtils.createXmlSignature(s1.getPath(), s2.getPath(), cert, kp.getPrivate(), "BC", XMLSignatureType.XMLENVELOPED, null);
        assertEquals(2, verifyAll(s2));
        // the whole document is signed: a change breaks it
        Files.writeString(s2.toPath(), Files.readString(s2.toPath()).replace(">100<", ">900<"));
        assertEquals(-1, verifyAll(s2));
    }

    @Test
    void detachedInternalSignsOnlyTheElement() throws Exception {
        File in = xml("det.xml", "<lotto><doc Id=\"1617230492\">firmato</doc><note>libere</note></lotto>");
        File out = dir.resolve("det_signed.xml").toFile();
        XMLUtils.createXmlSignature(in.getPath(), out.getPath(), cert, kp.getPrivate(), "BC", XMLSignatureType.XMLDETACHED_INTERNAL, "1617230492");
        String signed = Files.readString(out.toPath());
        assertTrue(signed.contains("URI=\"#1617230492\""));
        assertEquals(1, verifyAll(out));
        Files.writeString(out.toPath(), signed.replace("libere", "cambiate"));
        assertEquals(1, verifyAll(out));
        Files.writeString(out.toPath(), signed.replace(">firmato<", ">alterato<"));
        assertEquals(-1, verifyAll(out));
        assertThrows(Exception.class, () -> XMLUtils.createXmlSignature(in.getPath(), out.getPath(), cert,
                kp.getPrivate(), "BC", XMLSignatureType.XMLDETACHED_INTERNAL, "manca"));
    }
}
