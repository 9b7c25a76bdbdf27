/*
 * SwingWorker that applies the update staged in an "update" folder beside the application folder
 * off the event thread, then fills the progress bar, reports success or failure in a dialog, hides
 * the owner window and exits the JVM.
 */
package it.ralvanex.ca.update;

import javax.swing.SwingWorker;

import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class updaterwrk extends SwingWorker {

    private String path;
    private Frame owner;
    private JProgressBar progressBar;
    private boolean updated = false;

    public updaterwrk(Frame owner, JProgressBar bar, String path) {
        this.path = path;
        this.progressBar = bar;
        this.owner = owner;
    }

    @Override
    protected Void doInBackground() {
        // For example, a path of /opt/app gives /opt/app/../update, which is /opt/update.
        String pathPhisic = path + File.separator + ".." + File.separator + "update";

        // If applyUpdate throws, updated stays false, and done still runs and shows the failure
        // message.
        updated = UpdaterUtils.applyUpdate(path, pathPhisic, progressBar);

        return null;
    }

    protected void done() {
        if (progressBar != null) {
            progressBar.setValue(progressBar.getMaximum());
        }
        if (updated) {
            JOptionPane.showMessageDialog(owner, "Aggiornamento eseguito correttamente.");
        } else {
            JOptionPane.showMessageDialog(owner, "Errero durante l'aggiornamento.");
        }
        owner.setVisible(false);
        System.exit(0);
    }
}
