/*
 * Forwards mouse presses to the given frmViwer's handleCanvasMousePressed and ignores all other
 * mouse events.
 */
package pellavel.pdf;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FrmMousePressListener extends MouseAdapter {
    private frmViwer viewer;

    FrmMousePressListener(frmViwer vw) {
         this.viewer = vw;
     }
    public final void mousePressed(MouseEvent e) {
        viewer.handleCanvasMousePressed(e);
     }
 }
