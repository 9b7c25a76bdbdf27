/*
 * Forwards each action event it receives, such as a button click, to the handleButton method of
 * the given frmViwer.
 */
package pellavel.pdf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrmButtonListener implements ActionListener {
    private frmViwer viewer;

    FrmButtonListener(frmViwer vw) {
        this.viewer = vw;
    }
    public final void actionPerformed(ActionEvent e) {
        viewer.handleButton(e);
    }
}
