/*
 * Adds long-term validation data to the field named "Signature1" of an already signed PDF. It
 * loads the same "AKS" keystore as PadesV3 and prints its aliases. Its input file is the output
 * PadesV3 writes, so PadesV3 must run first.
 */
package pellavel.pdf.test;

import pellavel.pdf.PDFUtils;

import it.ralvanex.ca.provider.ArubaProvider;
import it.ralvanex.ca.utils.ConfigParameter;

import java.security.KeyStore;
import java.security.Security;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PadesV4 {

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


            // The aliases are printed only; no key or certificate is taken from the keystore here.
            Enumeration<String> en = ks.aliases();
            while (en.hasMoreElements()) {
                String name = en.nextElement();
                System.out.println("Alis:" + name);
            }

            String input_path = "D:\\TEST\\PADES\\prova_signed2.pdf";
            String output_path = "D:\\TEST\\PADES\\prova_signed4.pdf";

            // Only the loaded config is passed to this call, and not the keystore itself.
            PDFUtils.createLtvPades(input_path, output_path, "Signature1", config);
            ret = "OK";
        }
        catch (Throwable e) {
            // Any failure, including a missing input file, is logged and leaves the result as
            // "KO".
            Logger.getLogger(PadesV4.class.getName()).log(Level.SEVERE, null, e);
        }

        return ret;
    }
}
