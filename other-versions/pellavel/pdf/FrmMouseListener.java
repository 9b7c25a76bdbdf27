/*
 * Forwards mouse presses to the given frmViwer's handlePageMousePressed and ignores all other
 * mouse events.
 */
package pellavel.pdf;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FrmMouseListener  extends MouseAdapter {
    private frmViwer viewer;
    
    FrmMouseListener(frmViwer vw) {
        this.viewer = vw;
    }
    
    public final void mousePressed(MouseEvent e) {
        viewer.handlePageMousePressed(e);
    }
}
