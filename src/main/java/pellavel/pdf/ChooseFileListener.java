/*
 * Copies the path of a file picked in the shared chooser into the viewer's stamp field, but only
 * when the user approves a non-null selection.
 */
package pellavel.pdf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

final class ChooseFileListener implements ActionListener {

    private frmViwer viewer;

    ChooseFileListener(frmViwer viewer) {
        this.viewer = viewer;
    }

    public final void actionPerformed(ActionEvent evt) {
        // The chooser is static and shared, so it can still hold an earlier selection; the result
        // check keeps a cancelled dialog from overwriting the field.
        int result = frmViwer.fileChooser.showOpenDialog(viewer);
        File selected = frmViwer.fileChooser.getSelectedFile();
        if (result == JFileChooser.APPROVE_OPTION && selected != null) {
            viewer.jTextTimbro.setText(selected.getAbsolutePath());
        }
    }
}
