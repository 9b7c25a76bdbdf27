/*
 * Forwards each action event it receives to the handleAction method of the frmViwer it was given.
 */
package pellavel.pdf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrmActionListener implements ActionListener {
    private frmViwer viewer;

    FrmActionListener(frmViwer vw) {
        this.viewer = vw;
    }
    public final void actionPerformed(ActionEvent e) {
        viewer.handleAction(e);
    }
}
