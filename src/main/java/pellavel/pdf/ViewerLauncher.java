/*
 * Opens one non-modal viewer dialog on a fixed PDF file.
 */
package pellavel.pdf;

final class ViewerLauncher implements Runnable {

    public final void run() {
        new frmViwer(null, false, "H:\\PDFTest\\Binder1a.pdf", null).setVisible(true);
    }
}
