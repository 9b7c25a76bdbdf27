package it.ralvanex.ca.pkcs11;

import it.ralvanex.ca.pkcs11.card.Module;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.sellatec.pkcs11.nat.NativePKCS11;

import org.slf4j.Logger;

/**
 * Caricamento della libreria PKCS#11 di un modulo.
 */
public class PKCS11Utils {

    private static final Logger logger = PellaVelLogger.get();

    public static NativePKCS11 getPKCS11(Module module) {
        return getPKCS11(module, true);
    }

    /**
     * Carica la libreria PKCS#11 del modulo provando in ordine i nomi di module.getLib(); la prima caricata
     * diventa la libreria selezionata del modulo.
     * @param useSelected se true e il modulo ha gia' una libreria selezionata, carica quella senza riprovare l'elenco
     * @throws UnsatisfiedLinkError se nessuna libreria del modulo e' caricabile
     */
    public static NativePKCS11 getPKCS11(Module module, boolean useSelected) {
        if (useSelected && module.getSelected_lib() != null) {
            return new NativePKCS11(module.getSelected_lib());
        }
        UnsatisfiedLinkError last = new UnsatisfiedLinkError("Nessuna libreria per il modulo " + module.getName());
        for (String lib : module.getLib()) {
            try {
                NativePKCS11 pkcs11 = new NativePKCS11(lib);
                module.setSelected_lib(lib);
                logger.info("Modulo {}: caricata la libreria {}", module.getName(), lib);
                return pkcs11;
            } catch (UnsatisfiedLinkError ex) {
                logger.debug("Modulo {}: libreria {} non caricabile: {}", module.getName(), lib, ex.getMessage());
                last = ex;
            }
        }
        throw last;
    }
}
