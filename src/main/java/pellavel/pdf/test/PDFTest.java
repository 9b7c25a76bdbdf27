/*
 * Checks the signature appearance of one fixed signed PDF, then exits with status 0. On an
 * exception it logs the error and ends without an explicit exit.
 */
package pellavel.pdf.test;

import pellavel.pdf.PDFViewer;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

public class PDFTest {

    public static void main(String[] arg) {

        try {

            String file = "H:\\Documents and Settings\\Administrator\\My Documents\\ARSS Guide(28)_signed.pdf";
            PDFViewer.checkApparence(file, null);
            file = null;
            System.exit(0);
        }
        catch (Exception ex) {

            PellaVelLogger.get().error(null, ex);
        }
    }
}
