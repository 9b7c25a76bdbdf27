/*
 * Asks the given frmViwer to close, passing true, when the window's close is requested.
 */
package pellavel.pdf;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class FrmWindowListener  extends WindowAdapter {
	private frmViwer viewer;

	FrmWindowListener(frmViwer vw) {
		this.viewer = vw;
	}
	public final void windowClosing(WindowEvent e) {
		viewer.closeWindow(true);
	}
}
