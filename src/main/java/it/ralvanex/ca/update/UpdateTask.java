/*
 * SwingWorker whose background step returns null without doing any work and whose completion hook
 * does nothing.
 */
package it.ralvanex.ca.update;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class UpdateTask extends SwingWorker {

    public UpdateTask(JProgressBar jProgress) {
    }

    public UpdateTask() {
    }

    @Override
    protected Void doInBackground() {
        return null;
    }

    @Override
    public void done() {

    }
}
