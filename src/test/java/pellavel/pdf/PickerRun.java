package pellavel.pdf;

import it.ralvanex.ca.utils.ConfigParameter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.icepdf.ri.common.views.AbstractPageViewComponent;

/**
 * A caller of the signature-area picker (run under Xvfb): PDFViewer.checkApparence, then a visible PAdES signature
 * with what it returns, then a second picker: a file highlighted in the stamp chooser and cancelled, "Firma" with no
 * area, then closed. A user thread plays the user with
 * java.awt.Robot.
 * Args: pdf, signed pdf, PKCS12 (password "pw").
 */
public class PickerRun {

    /** the area drawn, in pixels from the page's top left corner */
    static final int X0 = 60, Y0 = 80, X1 = 260, Y1 = 140;

    public static void main(String[] args) throws Exception {
        Thread user = new Thread(() -> {
            try {
                user();
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(2);
            }
        });
        user.setDaemon(true);
        user.start();
        PDFSignApparence a = PDFViewer.checkApparence(args[0], null);
        System.out.println("image=" + a.getImage());
        Security.addProvider(new BouncyCastleProvider());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(args[2]), "pw".toCharArray());
        String alias = ks.aliases().nextElement();
        PDFUtils.createPdfSignature(args[0], args[1], (X509Certificate) ks.getCertificate(alias),
                (PrivateKey) ks.getKey(alias, "pw".toCharArray()), "BC", new ConfigParameter(1), a, false, false, null, false, null);
        System.out.println("closed=" + PDFViewer.checkApparence(args[0], null));
        System.exit(0);
    }

    static void user() throws Exception {
        Robot r = new Robot();
        r.setAutoDelay(20);
        frmViwer v = await(() -> focused(window(frmViwer.class, null)));
        AbstractPageViewComponent page = await(() -> {
            AbstractPageViewComponent p = find(AbstractPageViewComponent.class, v, null);
            return p != null && p.isShowing() && p.getWidth() > 400 ? p : null; // laid out at zoom 0.70: 595 pt, 416 px
        });
        Point at = onEdt(page::getLocationOnScreen);
        r.mouseMove(at.x + X0, at.y + Y0);
        r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 10; i++) {
            r.mouseMove(at.x + X0 + (X1 - X0) * i / 10, at.y + Y0 + (Y1 - Y0) * i / 10);
        }
        r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        await(() -> v.getAnnotation().getSignatureArea());
        type(r, fieldAfter(v, "Localita"), "terni");
        type(r, fieldAfter(v, "Ragione"), "approvazione");
        click(r, find(AbstractButton.class, v, "Firma"));
        frmViwer second = await(() -> focused(window(frmViwer.class, v)));
        click(r, find(AbstractButton.class, second, "..."));
        JFileChooser chooser = await(() -> window(JFileChooser.class, null));
        onEdt(() -> { chooser.setSelectedFile(new File("altro.png")); chooser.cancelSelection(); return null; });
        System.out.println("timbro=" + onEdt(second::getTimbro));
        click(r, await(() -> find(AbstractButton.class, second, "Firma"))); // with no area
        answer(JOptionPane.OK_OPTION);
        SwingUtilities.invokeLater(() -> second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING)));
        answer(JOptionPane.YES_OPTION);
    }

    /** the window once it has the focus: it is on the screen and takes the clicks */
    static <T extends Window> T focused(T w) {
        return w != null && w.isFocused() ? w : null;
    }

    /** prints the message the window shows and answers it */
    static void answer(int option) throws Exception {
        JOptionPane pane = await(() -> window(JOptionPane.class, null));
        System.out.println("message=" + pane.getMessage());
        onEdt(() -> { pane.setValue(option); return null; });
        await(() -> window(JOptionPane.class, null) == null ? pane : null);
    }

    static void click(Robot r, Component c) throws Exception {
        Point p = onEdt(c::getLocationOnScreen);
        r.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    static void type(Robot r, Component field, String text) throws Exception {
        click(r, field);
        await(() -> field.isFocusOwner() ? field : null);
        for (char ch : text.toCharArray()) {
            r.keyPress(KeyEvent.getExtendedKeyCodeForChar(ch));
            r.keyRelease(KeyEvent.getExtendedKeyCodeForChar(ch));
        }
        r.waitForIdle();
    }

    /** the text field laid out after the label */
    static Component fieldAfter(Container c, String label) throws Exception {
        JLabel l = find(JLabel.class, c, label);
        Container parent = l.getParent();
        for (int i = 0; i < parent.getComponentCount() - 1; i++) {
            if (parent.getComponent(i) == l) {
                return parent.getComponent(i + 1);
            }
        }
        throw new IllegalStateException(label);
    }

    /** a showing window of that type, or holding one, other than the one given */
    static <T> T window(Class<T> type, Window except) throws Exception {
        return onEdt(() -> {
            for (Window w : Window.getWindows()) {
                T t = w != except ? search(type, w, null) : null;
                if (t != null) {
                    return t;
                }
            }
            return null;
        });
    }

    /** a showing component of that type (and text) in the container */
    static <T> T find(Class<T> type, Container in, String text) throws Exception {
        return onEdt(() -> search(type, in, text));
    }

    static <T> T search(Class<T> type, Component c, String text) {
        if (type.isInstance(c) && c.isShowing() && (text == null
                || text.equals(c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T t = search(type, child, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static <T> T await(Callable<T> what) throws Exception {
        for (int i = 0; i < 300; i++) {
            T t = what.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("timed out");
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] out = new Object[1];
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = c.call();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) out[0];
        return t;
    }
}
