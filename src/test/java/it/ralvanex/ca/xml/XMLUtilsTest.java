package it.ralvanex.ca.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import it.ralvanex.PkiTestBase;

/** XML signature enveloped (also over a signed file) and detached-internal, verified with Santuario */
class XMLUtilsTest extends PkiTestBase {

    static KeyStore.PrivateKeyEntry user;
    static X509Certificate cert;

    @BeforeAll
    static void keys() throws Exception {
        user = user("Firmatario XML");
        cert = (X509Certificate) user.getCertificate();
    }

    /** parses the file and checks every ds:Signature with Santuario; returns their number */
    private static int verifyAll(String path) throws Exception {
        File f = new File(path);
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
        String in = file("doc.xml", "<fattura><importo>100</importo></fattura>"), s1 = path("s1.xml"), s2 = path("s2.xml");
        XMLUtils.createXmlSignature(in, s1, cert, user.getPrivateKey(), "BC", XMLSignatureType.XMLENVELOPED, null);
        assertEquals(1, verifyAll(s1));
        XMLUtils.createXmlSignature(s1, s2, cert, user.getPrivateKey(), "BC", XMLSignatureType.XMLENVELOPED, null);
        assertEquals(2, verifyAll(s2));
        // the whole document is signed: a change breaks it
        Files.writeString(Path.of(s2), Files.readString(Path.of(s2)).replace(">100<", ">900<"));
        assertEquals(-1, verifyAll(s2));
    }

    @Test
    void detachedInternalSignsOnlyTheElement() throws Exception {
        String in = file("det.xml", "<lotto><doc Id=\"1617230492\">firmato</doc><note>libere</note></lotto>"), out = path("det_signed.xml");
        XMLUtils.createXmlSignature(in, out, cert, user.getPrivateKey(), "BC", XMLSignatureType.XMLDETACHED_INTERNAL, "1617230492");
        String signed = Files.readString(Path.of(out));
        assertTrue(signed.contains("URI=\"#1617230492\""));
        assertEquals(1, verifyAll(out));
        Files.writeString(Path.of(out), signed.replace("libere", "cambiate"));
        assertEquals(1, verifyAll(out));
        Files.writeString(Path.of(out), signed.replace(">firmato<", ">alterato<"));
        assertEquals(-1, verifyAll(out));
        assertThrows(Exception.class, () -> XMLUtils.createXmlSignature(in, out, cert,
                user.getPrivateKey(), "BC", XMLSignatureType.XMLDETACHED_INTERNAL, "manca"));
    }
}
