package it.ralvanex.ca.update;

import java.awt.Window;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts frmUpdate as its program does and answers OK to the message it shows at the end (no user under Xvfb). */
public class FrmUpdateRun {

    public static void main(String[] args) {
        Thread user = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(200);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isVisible()
                                    && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane pane) {
                                System.out.println(pane.getMessage());
                                pane.setValue(JOptionPane.OK_OPTION);
                            }
                        }
                    });
                } catch (Exception e) {
                    return;
                }
            }
        });
        user.setDaemon(true);
        user.start();
        frmUpdate.main(args);
    }
}
