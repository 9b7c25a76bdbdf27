package pellavel.pdf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class ChooseFileListener implements ActionListener {

    private frmViwer viewer;

    ChooseFileListener(frmViwer viewer) {
        this.viewer = viewer;
    }

    public final void actionPerformed(ActionEvent evt) {
        frmViwer.fileChooser.showOpenDialog(viewer);
        File selected = frmViwer.fileChooser.getSelectedFile();
        if (selected != null) {
            viewer.jTextTimbro.setText(selected.getAbsolutePath());
        }
    }
}
