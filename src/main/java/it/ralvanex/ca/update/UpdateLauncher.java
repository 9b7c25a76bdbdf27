/*
 * Runnable that builds and shows the update window for the given application folder.
 */
package it.ralvanex.ca.update;

final class UpdateLauncher implements Runnable {

    private String path;

    UpdateLauncher(String path) {
        this.path = path;
    }

    public final void run() {
        new frmUpdate(path).setVisible(true);
    }
}
