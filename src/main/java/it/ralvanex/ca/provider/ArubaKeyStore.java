/*
 * Implements a key store that, when loaded, gathers certificates and matching keys from two
 * sources: a remote-signature service queried with the configured account, and local PKCS#11 cards
 * scanned when the configuration enables them. reload fills two tables under the same aliases, one
 * of X.509 certificates and one of key objects; listing, counting and alias checks use the
 * certificate table, while engineGetKey uses the key table. Each key object carries only the
 * modulus; engineGetKey later sets the caller's password as its PIN and attaches the
 * configuration. engineLoad has to run first, because it creates the certificate factory and
 * configuration that reload needs.
 */
package it.ralvanex.ca.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.rs.RemoteSignatureToken;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardUtils;
import it.ralvanex.ca.pkcs11.card.Module;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class ArubaKeyStore extends KeyStoreSpi {

    /**
     * Cards found in the last PKCS#11 scan across all modules; replaced on each reload that scans
     * cards.
     */
    List<Card> lstCard = null;
    /**
     * Alias to certificate; cleared at the start of reload and used for alias, size and entry-type
     * queries.
     */
    Hashtable<String, X509Certificate> lstCert = new Hashtable<>();
    /**
     * Alias to key, filled alongside lstCert; reload does not clear it, so keys from earlier loads
     * remain reachable through engineGetKey.
     */
    Hashtable<String, PrivateKey> lstKey = new Hashtable<>();
    /**
     * Created in engineLoad; reload uses it to parse each certificate.
     */
    CertificateFactory cf;
    ConfigParameter conf = null;
    DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = null;

    /**
     * A parser configuration error is logged and leaves db null.
     */
    public ArubaKeyStore() {
        try {
            db = df.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            PellaVelLogger.get().error(null, ex);

        }
    }

    /**
     * Runs the remote pass before the card pass so the card pass can see whether remote
     * certificates were already found when a missing card is reported.
     */
    public void reload() throws IOException {
        if (lstCert != null) {
            lstCert.clear();
        }
        // Turns a null delegated password into an empty string so the check below can call equals
        // on it.
        if (conf != null && conf.getAs_delegated_password() == null) {
            conf.setAs_delegated_password("");
        }
        if (conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("")) {
            // The remote pass runs only if the account password is set and is not -1, or a
            // delegated password is set. Example: password -1 with an empty delegated password
            // skips it.
            if ((conf.getPasswordAS() != null && !conf.getPasswordAS().equals("") && !conf.getPasswordAS().equals("-1")) || !conf.getAs_delegated_password().equals("")) {
                TokenSpi tk = null;

                try {
                    RemoteSignatureToken.setDefaultNetworkConfig(conf.getNetConf());
                    // Positional arguments: servers and URL in 0-2, account in 3-5, OTP in 6,
                    // delegated account in 7-9, enforce mode in 10, application credentials in
                    // 11-12, basic-auth credentials in 13-14; slots not filled stay null.
                    String[] args = new String[15];
                    args[0] = conf.getServerAS();
                    args[1] = conf.getServerAS2();
                    args[2] = conf.getASMUSTURL();
                    args[3] = conf.getUserNameAS();
                    args[4] = conf.getUserDomainAS();
                    args[5] = conf.getPasswordAS();

                    if (conf.getCnssession() != null) {
                        args[6] = conf.getCnssession().getTmp_otp();
                    }

                    if (conf.getAs_delegated_user() != null && !conf.getAs_delegated_user().equals("")) {
                        args[7] = conf.getAs_delegated_user();
                        args[8] = conf.getAs_delegated_domain();
                        args[9] = conf.getAs_delegated_password();
                    }

                    if (conf.getApplicationusername() != null && conf.getApplicationpassword() != null) {
                        args[11] = conf.getApplicationusername();
                        args[12] = conf.getApplicationpassword();
                    }

                    if (conf.getRemoteSignatureBasicAuthUser() != null && !conf.getRemoteSignatureBasicAuthUser().isEmpty() && conf.getRemoteSignatureBasicAuthPassword() != null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty()) {
                        args[13] = conf.getRemoteSignatureBasicAuthUser();
                        args[14] = conf.getRemoteSignatureBasicAuthPassword();
                    }

                    args[10] = conf.getEnforceMode();

                    // Opens only a public session, logs out after the loop, and destroys the token
                    // in finally whether or not an error occurred.
                    tk = TokenHelper.initToken("RemoteSignatureToken", args);
                    TokenHelper.openPublicSession(tk);
                    // Every object returned for type code 18 is read below as a Base64-encoded
                    // certificate.
                    String[] cert_alias = TokenHelper.listObjects(tk, null, (byte) 18);
                    for (int j = 0; j < cert_alias.length; j++) {
                        String id = TokenHelper.getObjectID(tk, cert_alias[j]);
                        String cert = TokenHelper.getCertificate(tk, cert_alias[j]);
                        ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(cert));
                        X509Certificate objCert = (X509Certificate) cf.generateCertificate(bis);
                        // Remote aliases are AS_ plus the object id, e.g. AS_3; the token-side
                        // name is kept apart as the key's sellatecAlias.
                        String alias = "AS" + "_" + id;
                        lstCert.put(alias, objCert);
                        ArubaKey key = new ArubaKey(alias, ((RSAPublicKey) objCert.getPublicKey()).getModulus(), conf.getNetConf());
                        key.setSellatecAlias(cert_alias[j]);
                        key.setRef_cert(Base64.decode(cert));
                        if (this.conf.getCnssession() != null) {
                            key.setCnsSession(conf.getCnssession());
                        }

                        // Copies the token's selected URL into the key so the token the key builds
                        // later targets the same URL.
                        key.setServiceurl(((RemoteSignatureToken) tk).getSelected_url());

                        lstKey.put(alias, key);
                    }

                    TokenHelper.logout(tk);
                } catch (CapiException ex) {
                    PellaVelLogger.get().error(null, ex);
                    throw new IOException(ex);
                } catch (CertificateException ex) {
                    PellaVelLogger.get().error(null, ex);
                } catch (Throwable ex) {
                    PellaVelLogger.get().error(null, ex);
                } finally {
                    if (tk != null) {
                        TokenHelper.destroy(tk);
                    }
                }
            }
        }
        // The card pass runs when there is no configuration or when P11 is switched on with S.
        if ((conf == null) || (((conf.getP11on().equals("S"))))) {
            lstCard = new ArrayList<>();
            Map<Module, List<Card>> mapModule_CardList = null;
            try {
                mapModule_CardList = CardUtils.retrieveCardMap(conf);
                PellaVelLogger.get().info("Trovati moduli {}", mapModule_CardList.size());
            } catch (IOException ex) {
                PellaVelLogger.get().error(ex.getMessage(), ex);
                if (ex.getMessage().equals("No card detected") && lstCert.size() == 0) { //se gli altri moduli PKCS11 non hanno trovato certificati e se sono riuscito a trovare anche un solo certificato AS non genero eccezzione
                    throw ex;
                } else if (!ex.getMessage().equals("No card detected")) {
                    throw ex;
                }
            }
            // Stays null after a tolerated error, which skips the card loop.
            if (mapModule_CardList != null) {
                for (List<Card> lc : mapModule_CardList.values()) {
                    lstCard.addAll(lc);
                }
                // Each card gets its own token; any failure is logged and the loop moves to the
                // next card.
                for (Card card : lstCard) {
                    TokenSpi tk = null;

                    try {
                        String[] args = new String[2];
                        args[0] = card.getModule().getSelected_lib();
                        // The native slot id as a decimal string, reused as the slot part of the
                        // alias.
                        args[1] = ((NativePKCS11Slot) card.getSlot()).getNativeID() + "";
                        PellaVelLogger.get().info("Inizializzazione Token PKCS11");
                        tk = TokenHelper.initToken("PKCS11Token", args);
                        PellaVelLogger.get().info("Token Inizializzato");

                        TokenHelper.openPublicSession(tk);
                        String[] cert_alias = TokenHelper.listObjects(tk, null, (byte) 18);

                        for (int j = 0; j < cert_alias.length; j++) {

                            // A CapiException on one object is logged at info level and skips only
                            // that certificate.
                            try {
                                String id = TokenHelper.getObjectID(tk, cert_alias[j]);
                                String cert = TokenHelper.getCertificate(tk, cert_alias[j]);
                                ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(cert));
                                X509Certificate objCert = (X509Certificate) cf.generateCertificate(bis);
                                // Layout P11_module_serial_slot_id, which the key's token builder
                                // splits on underscores to find module and slot. Example: module
                                // m, serial 77, slot 1, id 9 gives P11_m_77_1_9.
                                String alias = "P11_" + card.getModule().getName() + "_" + card.getSerial() + "_" + args[1] + "_" + id;
                                lstCert.put(alias, objCert);
                                ArubaKey key = new ArubaKey(alias, ((RSAPublicKey) objCert.getPublicKey()).getModulus(), conf.getNetConf());
                                key.setSellatecAlias(cert_alias[j]);

                                key.setRef_cert(Base64.decode(cert));

                                // Stored as bytes in the platform default charset.
                                key.setP11_id(id.getBytes());

                                lstKey.put(alias, key);
                            } catch (CapiException e) {
                                PellaVelLogger.get().info(e.getMessage());
                            }
                        }

                        TokenHelper.logout(tk);
                    } catch (CapiException ex) {
                        PellaVelLogger.get().error(ex.getMessage());
                    } catch (CertificateException ex) {
                        PellaVelLogger.get().error(ex.getMessage());
                    } catch (Exception ex) {
                        PellaVelLogger.get().error(ex.getMessage());
                    } catch (Throwable t) {
                        PellaVelLogger.get().error(t.getMessage());
                    } finally {
                        PellaVelLogger.get().info("dentro il finally");
                        if (tk != null) {
                            TokenHelper.destroy(tk);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key objReturn = null;
        objReturn = lstKey.get(alias);
        if (objReturn != null) {
            ((ArubaKey) objReturn).setPin(password);
            ((ArubaKey) objReturn).setConf(conf);
        } else {
            throw new UnrecoverableKeyException("Errore recupero chiave");
        }

        return objReturn;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] objRet = new Certificate[1];
        objRet[0] = lstCert.get(alias);
        return objRet;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return lstCert.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Enumeration<String> engineAliases() {
        return lstCert.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return lstCert.get(alias) != null;
    }

    @Override
    public int engineSize() {
        return lstCert.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return lstCert.get(alias) != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return lstCert.get(alias) != null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        String strReturn = null;
        for (Enumeration<String> e = lstCert.keys(); e.hasMoreElements();) {
            String alias = e.nextElement();
            Certificate c = lstCert.get(alias);
            if (c.equals(cert)) {
                strReturn = alias;
                break;
            }
        }
        return strReturn;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {

    }
    private static final Logger logger = Trace.getLogger("General");

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        cf = CertificateFactory.getInstance("X.509");
        conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        try {
            reload();
        } catch (IOException ex) {
            PellaVelLogger.get().error("IOException inside engineLoad error", ex);
            if (lstCert.size() == 0) { //se gli altri moduli PKCS11 non hanno trovato certificati e se sono riuscito a trovare anche un solo certificato AS non genero eccezzione
                throw ex;
            }
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter objConf) throws IOException, NoSuchAlgorithmException, CertificateException {
        cf = CertificateFactory.getInstance("X.509");
        if (objConf instanceof ConfigParameter) {
            conf = (ConfigParameter) objConf;
        } else {
            conf = new ConfigParameter(ConfigParameter.CONFIG_RUNTIMETYPE_APP);
        }
        try {
            reload();
        } catch (IOException ex) {
            PellaVelLogger.get().error("IOException inside engineLoad error", ex);
            if (lstCert.size() == 0) { //se gli altri moduli PKCS11 non hanno trovato certificati e se sono riuscito a trovare anche un solo certificato AS non genero eccezzione
                throw ex;
            }
        }
    }
}
