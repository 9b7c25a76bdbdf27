/*
 * Calls the given frmViwer's refresh each time update is called.
 */
package pellavel.pdf;

final class FrmUpdateListener implements UpdateListner {
    private frmViwer viewer;

    FrmUpdateListener(frmViwer vw) {
        this.viewer = vw;
    }
    public final void update() {
        viewer.refresh();
    }
}
