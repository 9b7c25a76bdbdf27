/*
 * Signs one PDF with a key from a provider-backed keystore. It registers the providers, loads an
 * "AKS" keystore from ConfigParameter(1), prints each alias, takes the private key and certificate
 * of one fixed alias, and writes a signed copy with a visible appearance. Returns "OK" only when
 * every step finishes; any Throwable is logged and "KO" is returned.
 */
package pellavel.pdf.test;

import pellavel.pdf.PDFSignApparence;
import pellavel.pdf.PDFUtils;

import it.ralvanex.ca.provider.ArubaProvider;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.epc.EPCUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PadesV3 {

    public static void main(String[] arg) {

        test();
    }

    public static String test() {

        String ret = "KO";

        try {

            /*Registrazione del provider*/
            Security.addProvider(new ArubaProvider());
            /*Registrazione del provider Bouncycastle*/
            Security.addProvider(new BouncyCastleProvider());
            /*Definzione del KeyStore*/
            KeyStore ks = KeyStore.getInstance("AKS");
            ConfigParameter config = new ConfigParameter(1);
            /*Caricamento del keystore*/
            ks.load(config);

            // The aliases are only printed; the alias used below is fixed and does not come from
            // this list.
            Enumeration<String> en = ks.aliases();
            while (en.hasMoreElements()) {
                String name = en.nextElement();
                System.out.println("Alis:" + name);
            }
            String alias = "P11_OCS_7000000821345837_0_DS0";
            String password = "<PIN>";
            // If the alias does not name a private key, the casts throw, and the catch turns that
            // into a "KO" result.
            PrivateKey pvt = (PrivateKey) ks.getKey(alias, password.toCharArray());
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            PDFSignApparence apparence = new PDFSignApparence();

            // The appearance rectangle runs from (100,100) to (200,200) on page 1, a 100 by 100
            // box.
            apparence.setLeftx(100);
            apparence.setLefty(100);
            apparence.setPage(1);
            apparence.setRightx(200);
            apparence.setRighty(200);
            apparence.setLocation("Terni");
            apparence.setReason("Test");

            String input_path = "D:\\TEST\\PADES\\prova.pdf";
            String output_path = "D:\\TEST\\PADES\\prova_signed2.pdf";

            // The signed output of this call is the input that PadesV4 reads.
            PDFUtils.createPdfSignature(input_path, output_path, cert, pvt, "ACProvider", config, apparence, false, false, EPCUtils.createEPCFromSignedZip("C:\\Users\\Utente\\SVNARUBAPEC\\PellaVel\\LISTACER.zip.p7m"), true, null);
            ret = "OK";
        }
        catch (Throwable e) {
            Logger.getLogger(PadesV3.class.getName()).log(Level.SEVERE, null, e);
        }

        return ret;
    }
}
