/*
 * Loads the key store of type AKS from the given provider with the caller's configuration, after
 * overwriting its account password and URL, then picks one certificate and key. The id AS0 selects
 * the first alias starting with AS in enumeration order; any other id is used as an exact alias.
 * When no certificate comes back, ASUtils.userStatus is called with the configuration and
 * password.
 */
package it.ralvanex.ca.provider;

import it.ralvanex.ca.provider.remotesign.ACPException;
import it.ralvanex.ca.provider.remotesign.ASUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.slf4j.Logger;

public class ProviderUtl {

    private static final Logger logger = PellaVelLogger.get();

    /**
     * The configuration object is modified in place. An IOException while loading is logged and
     * leaves the result empty; errors while fetching an explicit id are logged too. Example: id
     * AS_5 looks up that exact alias, while AS0 takes whichever AS alias comes first.
     */
    public static CertAndKey retriveCertAndKeyById(Provider provider, ConfigParameter conf, String id, String password, String strUrl, String pin) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, ACPException {
        CertAndKey objReturn = new CertAndKey();
        try {
            KeyStore objStore = KeyStore.getInstance("AKS", provider);
            conf.setPasswordAS(password);
            conf.setASMUSTURL(strUrl);
            objStore.load(conf);

            if (id.equals("AS0")) {
                Enumeration<String> aliases = objStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (alias.startsWith("AS")) {
                        objReturn.setCert((X509Certificate) objStore.getCertificate(alias));
                        // The pin string is passed as the key password for this alias.
                        objReturn.setKey(objStore.getKey(alias, pin.toCharArray()));
                        break;
                    }

                }
            } else {
                try {
                    objReturn.setCert((X509Certificate) objStore.getCertificate(id));
                    objReturn.setKey(objStore.getKey(id, pin.toCharArray()));
                } catch (Exception ex) {
                    logger.info("Errore recupero cert con id :" + id);
                }
            }
                
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
          // Runs both when nothing matched and when loading failed, since both leave the
          // certificate null.
          if (objReturn.getCert() == null) {
                ASUtils.userStatus(conf, password);
          }
        

        return objReturn;
    }

}
