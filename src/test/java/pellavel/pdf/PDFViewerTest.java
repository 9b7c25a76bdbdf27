package pellavel.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import it.ralvanex.ChildJvm;
import it.ralvanex.PkiTestBase;

/** Signature-area picker (PDFViewer.checkApparence) under Xvfb, played by PickerRun; its result signed visibly */
class PDFViewerTest extends PkiTestBase {

    @Test
    void drawnAreaIsReturnedAndSignedVisibly() throws Exception {
        user("Mario Rossi");
        File pdf = dir.resolve("in.pdf").toFile(), signed = dir.resolve("signed.pdf").toFile();
        Document d = new Document(); // A4: 595 x 842
        PdfWriter.getInstance(d, new FileOutputStream(pdf));
        d.open();
        d.add(new Paragraph("Documento da firmare"));
        d.close();
        // the default stamp lies two folders above the application's path
        Path bin = Files.createDirectories(dir.resolve("app/bin"));
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("default.png").toFile());
        Path outFile = dir.resolve("picker.txt");
        Integer exit = ChildJvm.underXvfb(outFile, 120, "-Duser.home=" + dir, "-Dlauncher.PellaVel.custom.basedir=" + bin,
                PickerRun.class.getName(), pdf.getPath(), signed.getPath(), dir.resolve("Mario Rossi.p12").toString());
        String out = Files.readString(outFile);
        assertTrue(exit != null && exit == 0, out);
        assertTrue(out.contains("timbro=" + dir.resolve("default.png").toRealPath()), out); // chooser cancelled
        assertTrue(out.contains("message=E' necessario selezionare un area di firma"), out); // "Firma" with no area
        assertTrue(out.contains("image=" + dir.resolve("default.png").toRealPath()), out);
        assertTrue(out.contains("message=Uscendo dalla selezione"), out);
        assertTrue(out.contains("closed=null"), out);
        PdfReader r = new PdfReader(signed.getPath());
        AcroFields af = r.getAcroFields();
        AcroFields.FieldPosition pos = af.getFieldPositions("Signature1").get(0);
        assertEquals(1, pos.page);
        // zoom 0.70, y from the bottom of the page
        assertEquals(PickerRun.X0 / .7f, pos.position.getLeft(), 2);
        assertEquals(PickerRun.X1 / .7f, pos.position.getRight(), 2);
        assertEquals(842 - PickerRun.Y1 / .7f, pos.position.getBottom(), 2);
        assertEquals(842 - PickerRun.Y0 / .7f, pos.position.getTop(), 2);
        PdfPKCS7 sig = af.verifySignature("Signature1");
        assertTrue(sig.verify());
        assertEquals("approvazione", sig.getReason());
        assertEquals("terni", sig.getLocation());
        assertTrue(new String(Files.readAllBytes(signed.toPath()), "ISO-8859-1").contains("/Subtype/Image"));
        r.close();
    }
}
