package pellavel.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import it.ralvanex.PkiTestBase;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.cms.Signer;
import stubs.pki.TsaServer;

/** PAdES visible/invisible with time stamp, LTV, verification, on the test PKI of PkiTestBase */
class PDFUtilsTest extends PkiTestBase {

    static X509Certificate cert;
    static File signed, ltv;

    @BeforeAll
    static void sign() throws Exception {
        KeyStore.PrivateKeyEntry user = user("Mario Rossi");
        cert = (X509Certificate) user.getCertificate();
        PrivateKey key = user.getPrivateKey();

        File pdf = dir.resolve("in.pdf").toFile();
        Document d = new Document();
        PdfWriter.getInstance(d, new FileOutputStream(pdf));
        d.open();
        d.add(new Paragraph("Documento da firmare"));
        d.close();
        File png = dir.resolve("timbro.png").toFile();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);

        PDFSignApparence app = new PDFSignApparence();
        app.setPage(1);
        app.setLeftx(100);
        app.setLefty(100);
        app.setRightx(300);
        app.setRighty(160);
        app.setImage(png.getPath());
        app.setReason("Approvazione");
        app.setLocation("Terni");
        signed = dir.resolve("signed.pdf").toFile();
        PDFUtils.createPdfSignature(pdf.getPath(), signed.getPath(), cert, key, "BC", conf, app, false, true, store, true, null);
        // invisible, then the same with no apparence given
        PDFUtils.createPdfSignature(signed.getPath(), signed.getPath(), cert, key, "BC", conf, null, true, true, store, true, null);
        PDFUtils.createPdfSignature(signed.getPath(), signed.getPath(), cert, key, "BC", conf, null, false, true, store, true, null);
        ltv = dir.resolve("ltv.pdf").toFile();
        PDFUtils.createLtvPades(signed.getPath(), ltv.getPath(), "Signature1", conf);
    }

    /** every signature intact (verifyPdf's own check); the signer's ones fully valid, the TSA's as a time stamp */
    private static void assertAllValid(PDFSignatureVerify v, int n) {
        assertEquals(n, v.getSigner().size());
        for (Signer s : v.getSigner()) {
            assertTrue(s.isValidsignature());
            assertTrue(s.getCert().getCert().equals(cert) ? s.isValid() : s.getCert().isValid(X509Verify.CERT_SCOPE_TSA), s.toString());
        }
    }

    @Test
    void padesVisibleAndInvisibleWithTimeStamp() throws Exception {
        PdfReader r = new PdfReader(signed.getPath());
        AcroFields af = r.getAcroFields();
        List<String> names = af.getSignatureNames();
        assertEquals(3, names.size());
        for (String name : names) {
            PdfPKCS7 p = af.verifySignature(name);
            assertTrue(p.verify(), name);
            assertNotNull(p.getTimeStampToken(), name);
            assertTrue(p.verifyTimestampImprint(), name);
            assertEquals(cert, p.getSigningCertificate());
            assertEquals(new PdfName("ETSI.CAdES.detached"), af.getSignatureDictionary(name).getAsName(PdfName.SUBFILTER));
        }
        assertTrue(af.signatureCoversWholeDocument("Signature3"));
        // the first is visible, where asked, with the stamp image and the reason; the others have no area
        AcroFields.FieldPosition pos = af.getFieldPositions("Signature1").get(0);
        assertEquals(1, pos.page);
        assertEquals(200f, pos.position.getWidth(), 0.1f);
        assertEquals(60f, pos.position.getHeight(), 0.1f);
        assertEquals("Approvazione", af.verifySignature("Signature1").getReason());
        assertTrue(new String(Files.readAllBytes(signed.toPath()), "ISO-8859-1").contains("/Subtype/Image"));
        for (String name : new String[] { "Signature2", "Signature3" })
            assertEquals(0f, af.getFieldPositions(name).get(0).position.getWidth(), 0.1f);
        r.close();

        PDFSignatureVerify v = PDFUtils.verifyPdf(signed.getPath(), conf, store, new Date());
        assertAllValid(v, 3);
        assertTrue(v.isValid());
        for (Signer s : v.getSigner())
            assertEquals(1, s.getMark().size());
    }

    @Test
    void ltvAddsDssAndDocumentTimeStamp() throws Exception {
        PdfReader r = new PdfReader(ltv.getPath());
        PdfDictionary dss = r.getCatalog().getAsDict(new PdfName("DSS"));
        assertNotNull(dss);
        assertEquals(1, dss.getAsArray(new PdfName("CRLs")).size());
        assertEquals(1, dss.getAsDict(new PdfName("VRI")).size());
        AcroFields af = r.getAcroFields();
        List<String> names = af.getSignatureNames();
        assertEquals(4, names.size());
        String last = "Signature4";
        assertEquals(new PdfName("ETSI.RFC3161"), af.getSignatureDictionary(last).getAsName(PdfName.SUBFILTER));
        assertTrue(af.verifySignature(last).verify());
        assertTrue(af.signatureCoversWholeDocument(last));
        r.close();
        assertAllValid(PDFUtils.verifyPdf(ltv.getPath(), conf, store, new Date()), 4);
    }

    /** 4096-bit keys for the signer and the TSA, and a certificate with its policies: the CMS takes more than 6000 bytes */
    @Test
    void padesWithLongerKeysAndTimeStamp() throws Exception {
        TsaServer tsa4096 = new TsaServer(0, 4096);
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(4096);
            KeyPair kp = g.generateKeyPair();
            X509Certificate c = cert("CN=Anna Bianchi,SERIALNUMBER=TINIT-BNCNNA80A41H501X,GIVENNAME=Anna,SURNAME=Bianchi,O=Test,C=IT", kp.getPublic(), caCert,
                    new PolicyInformation(new DERObjectIdentifier("1.3.6.1.4.1.99999.2.1"), new DERSequence(new PolicyQualifierInfo[] { new PolicyQualifierInfo("https://ca.example/cps.pdf"),
                            new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new UserNotice(null, "Il titolare fa uso del certificato solo per le finalita' di lavoro per le quali esso e' rilasciato")) })),
                    new PolicyInformation(new DERObjectIdentifier("1.3.76.16.6"), new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
                            new UserNotice(null, "Questo certificato rispetta le raccomandazioni previste dalla Determinazione Agid N. 121/2019")))));
            ConfigParameter tsaConf = new ConfigParameter(1);
            tsaConf.setTSAUrl(tsa4096.getUrl());
            File out = dir.resolve("signed4096.pdf").toFile();
            PDFUtils.createPdfSignature(dir.resolve("in.pdf").toString(), out.getPath(), c, kp.getPrivate(), "BC", tsaConf, null, true, true, store, true, null);
            PdfReader r = new PdfReader(out.getPath());
            PdfPKCS7 p = r.getAcroFields().verifySignature("Signature1");
            assertTrue(p.verify());
            assertTrue(p.verifyTimestampImprint());
            assertEquals(c, p.getSigningCertificate());
            r.close();
        } finally {
            tsa4096.stop();
        }
    }

    @Test
    void changedAfterSigningFailsVerification() throws Exception {
        byte[] b = Files.readAllBytes(signed.toPath());
        String s = new String(b, "ISO-8859-1");
        int at = s.indexOf("/MediaBox[0 0 595 842]") + 18;
        b[at] = '3';
        File changed = dir.resolve("changed.pdf").toFile();
        Files.write(changed.toPath(), b);
        PDFSignatureVerify v = PDFUtils.verifyPdf(changed.getPath(), conf, store, new Date());
        assertEquals(3, v.getSigner().size());
        assertFalse(v.isValid());
        for (Signer sg : v.getSigner())
            assertFalse(sg.isValidsignature());
    }
}
