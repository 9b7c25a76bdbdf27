/*
 * Shows a fixed, always-on-top window with a label and a progress bar, and from its constructor
 * starts an updaterwrk that applies the staged update to the given application folder. main takes
 * a single-instance lock file in a folder under the user's home, checks for exactly one argument,
 * then builds the window on the event thread through UpdateLauncher. Closing the window ends the
 * JVM.
 */
package it.ralvanex.ca.update;

import it.ralvanex.ca.utils.LockApplication;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class frmUpdate extends JFrame {

    private JLabel label;
    private JProgressBar progressBar;

    /** Creates new form frmUpdate
     * @param path cartella dell'applicazione da aggiornare
     */
    public frmUpdate(String path) {
        label = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Aggiornamento PellaVel");
        setAlwaysOnTop(true);
        setResizable(false);
        getContentPane().setLayout(null);

        label.setText("Aggiornamento in corso attendere");
        getContentPane().add(label);
        label.setBounds(10, 10, 380, 50);
        getContentPane().add(progressBar);
        progressBar.setBounds(10, 70, 380, 16);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the 408x172 window; on a 1920x1080 screen, x = (1920-408)/2 = 756 and y =
        // (1080-172)/2 = 454.
        setBounds((screenSize.width - 408) / 2, (screenSize.height - 172) / 2, 408, 172);
        setIconImage(new ImageIcon(getClass().getResource("/it/ralvanex/ca/update/icon.png")).getImage());

        progressBar.setMinimum(0);
        // Placeholder range until applyUpdate sets the maximum to the action count.
        progressBar.setMaximum(1);

        // The worker starts from the constructor, so the update begins as soon as the window is
        // built.
        updaterwrk wrk = new updaterwrk(this, progressBar, path);
        wrk.execute();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        try {
            Thread.sleep(2000);
            String dirToatch = System.getProperty("user.home")
                               + File.separator
                               + ".arDigiSign";
            File dir = new File(dirToatch);
            if (!dir.exists()) {
                dir.mkdir();
            }
            String pathpid = dirToatch + File.separator + "use.lck";
            /**
             * Verifica che non sia già in esecuzione
             */
            if (!LockApplication.lockInstance(pathpid)) {
                return;
            }

            if (args.length != 1) {
                System.out.println("genupdate <dirapply>");
                return;
            }
            String path = args[0];
            // Swing components are created on the event dispatch thread.
            EventQueue.invokeLater(new UpdateLauncher(path));
        } catch (InterruptedException ex) {
            Logger.getLogger(frmUpdate.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
