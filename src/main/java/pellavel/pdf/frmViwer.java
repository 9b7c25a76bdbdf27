/*
 * A Swing dialog that shows a PDF through an ICEpdf SwingController, lets the user mark a
 * signature area on a page, and collects a stamp image path, a locality and a reason. The
 * constructor creates the controller, the AnnotationCB callback and the view builder before
 * initComponents, because initComponents builds the split pane from that builder. It then opens
 * the document and sets the zoom, tool mode and cursor. The Firma button and window closing both
 * go through leaveSelection, which hides the dialog without disposing it, so the getters and
 * getAnnotation still read the fields afterwards. destroy clears active so that later controller
 * callbacks into hideUtilityPane do nothing.
 */
package pellavel.pdf;

import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.MyFileNameExtensionFilter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewModel;

public class frmViwer extends JDialog {

    /**
     * Set to null by destroy, after which it must not be used.
     */
    SwingController controller;
    /**
     * Holds the signature area the user marked; hideUtilityPane and leaveSelection read and clear
     * it.
     */
    AnnotationCB annotationCallback;

    /**
     * Guard read by hideUtilityPane; it turns false only in destroy, and it is never set back to
     * true.
     */
    boolean active = true;

    /**
     * Must be assigned before initComponents runs, which calls buildUtilityAndDocumentSplitPane on
     * it.
     */
    private SwingViewBuilder viewBuilder = null;

    /**
     * One chooser shared by every instance and by ChooseFileListener; each constructor resets its
     * filters to the single PNG filter, so a filter added elsewhere is lost.
     */
    static final JFileChooser fileChooser = new JFileChooser();

    /** Creates new form frmViwer */
    public frmViwer(java.awt.Frame parent, boolean modal, String pdfFile, Image icon) {

        super(parent, modal);

        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.resetChoosableFileFilters();
        fileChooser.addChoosableFileFilter(new MyFileNameExtensionFilter("File Immagine Png", "png"));

        String appPath = ApplicationUtils.getAppPath();

        // The anonymous callback sends the controller's request to destroy the utility pane to
        // hideUtilityPane on this dialog.
        controller = new MyDocumentController(new ParentPanelI() {
          public void destroyUtilityPane() {
            hideUtilityPane();
         }
        });

        viewBuilder = new SwingViewBuilder(controller);

        // The callback is bound to this controller's view controller and then registered on it, so
        // annotation events reach annotationCallback.
        annotationCallback = new AnnotationCB(controller.getDocumentViewController());

        controller.getDocumentViewController().setAnnotationCallback(annotationCallback);
        controller.getDocumentViewController().setCurrentPageNext();

        // Built from the same builder, so the toolbar drives this controller's pages.
        JToolBar toolBar = viewBuilder.buildPageNavigationToolBar();

        toolBar.setLocation(10,10);
        toolBar.setSize(200,25);

        this.getContentPane().add(toolBar);

        // Runs after the builder exists and before any use of jTextTimbro or jLeftPanelButtonPanel
        // below, since both are created here.
        initComponents();

        if (icon != null && ApplicationUtils.runningOnJava6()) {
            setIconImage(icon);
        }

        // The document opens only after the layout is built; the zoom, tool mode and cursor that
        // follow are set on the opened document.
        controller.openDocument(pdfFile);

        controller.setAnnotationPanel(null);

        // 0.70f shows pages at 70 percent.
        controller.setZoom(.70f);
        controller.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);
        controller.getDocumentViewController().setViewCursor(DocumentViewController.CURSOR_SELECT);

        // Because the close operation is DO_NOTHING_ON_CLOSE, the window can be shut only through
        // leaveSelection(true), which asks for confirmation first.
        addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {
            }
            public void windowClosing(WindowEvent e) {
                leaveSelection(true);
            }
            public void windowClosed(WindowEvent e) {
            }
            public void windowIconified(WindowEvent e) {
            }
            public void windowDeiconified(WindowEvent e) {
            }
            public void windowActivated(WindowEvent e) {
            }
            public void windowDeactivated(WindowEvent e) {
            }
        });

        // The default stamp path is two folders above the application path: for an app path of
        // /opt/app/bin, the canonical path of /opt/app/bin/../../default.png is /opt/default.png.
        if (!appPath.equals("")) {
            try{
                 String path = appPath + File.separator + ".." + File.separator + ".." + File.separator +  "default.png";
                 File f = new File(path);
                 jTextTimbro.setText(f.getCanonicalPath());
            }catch(java.io.IOException ex){
                // If the canonical path cannot be resolved, the error is logged and the bare file
                // name is used, the same value as when no app path is known.
                PellaVelLogger.get().error(null, ex);
                jTextTimbro.setText("default.png");
            }

        }
        else {
                jTextTimbro.setText("default.png");
        }

        // The utility pane on the split pane's left side starts hidden.
        jLeftPanelButtonPanel.getLeftComponent().setVisible(false);
    }

    public AnnotationCB getAnnotation() {
        return annotationCallback;
    }

    /**
     * Clear active first, so that a callback from the controller during or after dispose returns
     * early instead of using the nulled controller.
     */
    public void destroy() {
        active = false;

        if (controller != null) {
            controller.dispose();
            controller = null;
        }

        getContentPane().removeAll();

    }

    /**
     * Drops the selected signature area when it lies on a page other than the
     * current one, then hides the left utility pane.
     */
    private void hideUtilityPane() {
        // After destroy the controller is null, so this early return keeps the steps below from
        // failing.
        if (!active) {
            return;
        }

        if (annotationCallback.getSignatureArea() != null) {
            // The area is dropped only when the user has moved to another page. For example, an
            // area on page index 2 while page 0 is shown is removed from its page view, cleared,
            // and the link tool and select cursor are restored.
            if (annotationCallback.getSignatureArea().getPageIndex() != controller.getDocumentViewController().getCurrentPageIndex()) {
                controller.setAnnotationPanel(null);
                annotationCallback.getSignatureArea().getParentPageView().removeAnnotation(annotationCallback.getSignatureArea());
                annotationCallback.setSignatureArea(null);
                controller.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);
                controller.getDocumentViewController().setViewCursor(DocumentViewController.CURSOR_SELECT);
                jLeftPanelButtonPanel.getLeftComponent().setVisible(false);
                return;
            }
            // If the area is on the current page it is kept, and only the left pane is hidden.
            jLeftPanelButtonPanel.getLeftComponent().setVisible(false);
            return;
        }

        // With no area marked, the annotation panel and tool mode are reset before the left pane
        // is hidden.
        controller.setAnnotationPanel(null);
        controller.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);
        if (jLeftPanelButtonPanel != null) {
            jLeftPanelButtonPanel.getLeftComponent().setVisible(false);
        }
    }

    /**
     * The Firma button's handler; without force, the dialog closes only if an area has been
     * selected.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        leaveSelection(false);
    }

    /**
     * Called with force false, it insists on a selected area: when there is none, it shows an
     * error, restores the link tool and leaves the dialog open. Called with force true, it asks
     * the user to confirm that going on yields an invisible signature. On Yes it removes any
     * marked area and hides the dialog. On No it returns and the dialog stays open. OK_OPTION has
     * the same value as YES_OPTION in Swing, so Yes passes the check.
     */
    final void leaveSelection(boolean force) {

        if (!force) {

            if (annotationCallback.getSignatureArea() == null) {
        JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
                    "E' necessario selezionare un area di firma","Errore selezione area", JOptionPane.ERROR_MESSAGE);
        controller.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);

                 return;
        }
        }
        else {
            if (JOptionPane.showConfirmDialog(JOptionPane.getFrameForComponent(this),
                    "Uscendo dalla selezione verrà realizzata una firma invisibile continuare ?"
                    ,"Attenzione",JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {

                if (annotationCallback.getSignatureArea() != null) {
                    annotationCallback.getSignatureArea().getParentPageView().removeAnnotation(annotationCallback.getSignatureArea());
                    controller.setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_LINK_ANNOTATION);
                    annotationCallback.setSignatureArea(null);

                }
            }
            else {
                return;
            }
        }

        // Hides the dialog rather than disposing it, so its fields keep their values for later
        // reads.
        setVisible(false);
    }

    /**
     * Returns the empty string while the field does not yet exist, otherwise the current text,
     * which may be the default path set in the constructor or a path picked in the chooser.
     */
    public String getTimbro() {

        String ret = "";

        if (jTextTimbro != null) {
            ret = jTextTimbro.getText();
        }

        return ret;
    }

    /**
     * Returns the locality text, or the empty string if initComponents has not yet created the
     * field.
     */
    public String getLocality() {

        String ret = "";

        if (jTextLocality != null) {
            ret = jTextLocality.getText();
        }

        return ret;
    }

    /**
     * Returns the reason text, or the empty string if initComponents has not yet created the
     * field.
     */
    public String getReason() {

        String ret = "";

        if (jTextReason != null) {
            ret = jTextReason.getText();
        }

        return ret;
    }

    // GEN-BEGIN:initComponents
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        jButton1 = new javax.swing.JButton();
        // The split pane comes from the ICEpdf builder rather than from plain Swing, so it holds
        // the document view and the utility pane.
        jLeftPanelButtonPanel = viewBuilder.buildUtilityAndDocumentSplitPane(false);
        jTimbroLabel = new javax.swing.JLabel();
        jTextTimbro = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jTextReason = new javax.swing.JTextField();
        jLocalityLabel = new javax.swing.JLabel();
        jTextLocality = new javax.swing.JTextField();
        jChoosetButton = new javax.swing.JButton();

        // Closing the window is left to the windowClosing listener, which calls
        // leaveSelection(true).
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // Keeps the dialog above other windows while the user picks an area.
        setAlwaysOnTop(true);
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                formMouseReleased(evt);
            }
        });

        jButton1.setText("Firma");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLeftPanelButtonPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jLeftPanelButtonPanelMouseReleased(evt);
            }
        });

        jTimbroLabel.setText("Timbro");
        jTextTimbro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextTimbroActionPerformed(evt);
            }
        });

        jLabel2.setText("Ragione");
        jLocalityLabel.setText("Localita");
        jChoosetButton.setText("...");
        // The "..." button fills jTextTimbro through the shared chooser.
        jChoosetButton.addActionListener(new ChooseFileListener(this));
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the labelled fields and the button form a column on the left, followed by
        // a 37-pixel gap and the split pane, which takes all the remaining width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jTimbroLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 177, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(layout.createSequentialGroup()
                .add(jTextTimbro, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 177, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jChoosetButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 30, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(jLocalityLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 158, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(jTextLocality, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 213, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(jLabel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 213, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(jTextReason, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 213, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(jButton1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 75, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(37, 37, 37)
                .add(jLeftPanelButtonPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE)
                .add(12, 12, 12))
                );
        // Vertically, the split pane starts 10 pixels from the top, and the form column starts 55
        // pixels down with fixed gaps between rows.
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(10, 10, 10)
                .add(jLeftPanelButtonPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE))
                .add(layout.createSequentialGroup()
                .add(55, 55, 55)
                .add(jTimbroLabel)
                .add(6, 6, 6)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jTextTimbro, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(jChoosetButton))
                .add(7, 7, 7)
                .add(jLocalityLabel)
                .add(6, 6, 6)
                .add(jTextLocality, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(jLabel2)
                .add(6, 6, 6)
                .add(jTextReason, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(20, 20, 20)
                .add(jButton1)))
                .add(12, 12, 12))
                );
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 770 by 579 window on the screen: on a 1920 by 1080 screen, x = (1920-770)/2 =
        // 575 and y = (1080-579)/2 = 250 by integer division.
        setBounds((screenSize.width-770)/2, (screenSize.height-579)/2, 770, 579);
    }// </editor-fold>
    // GEN-END:initComponents

    private void formMouseReleased(java.awt.event.MouseEvent evt) {
    }

    private void jLeftPanelButtonPanelMouseReleased(java.awt.event.MouseEvent evt) {
    }

    private void jTextTimbroActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Builds the dialog on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new ViewerLauncher());
    }

    // GEN-BEGIN:variables
    // Variables declaration - do not modify
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jChoosetButton;
    private javax.swing.JLabel jLabel2;
    /**
     * Package-visible so that code in this package can reach the split pane directly.
     */
    javax.swing.JSplitPane jLeftPanelButtonPanel;
    private javax.swing.JLabel jTimbroLabel;
    private javax.swing.JLabel jLocalityLabel;
    private javax.swing.JTextField jTextLocality;
    private javax.swing.JTextField jTextReason;
    /**
     * Package-visible because ChooseFileListener writes the chosen path into it.
     */
    javax.swing.JTextField jTextTimbro;
    // End of variables declaration
    // GEN-END:variables
}
