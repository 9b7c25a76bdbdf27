/*
 * Acts as an RSA private key that exposes only its modulus: getPrivateExponent, getFormat and
 * getEncoded return null. It lazily builds the token used with the key, choosing a PKCS#11 token,
 * an external-server token or a remote-signature token from the alias prefix before the first
 * underscore. The PIN, service URL and configuration set on the key are kept in fields and, once a
 * remote-signature token exists, the PIN and URL are pushed into it as well. setConf has to run
 * before a remote-signature token is built, because that build reads the configuration.
 */
package it.ralvanex.ca.provider;

import zalmeno.asb.gw.GwClient;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.ralvanex.urlutils.NetworkConfig;
import it.ralvanex.urlutils.UrlClient;
import it.sellatec.ellips.capi.provider.ExternalServerHelper;
import it.sellatec.ellips.capi.provider.ExternalServerToken;
import it.sellatec.ellips.capi.rs.RemoteSignatureToken;
import it.ralvanex.ca.pkcs11.card.Module;
import it.ralvanex.ca.pkcs11.card.ModulesList;
import it.ralvanex.ca.provider.remotesign.CNSSession;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;

public class ArubaKey implements RSAPrivateKey {

    private String libname = "";
    private String slot = "";
    private String serviceurl = "";
    private byte[] p11_id = null;
    private String alias = "";
    /**
     * Starts as an empty array so getToken can build a String from it even when setPin was never
     * called.
     */
    char pin[] = "".toCharArray();
    ConfigParameter conf;
    private static DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
    private static final Logger logger = PellaVelLogger.get();
    /**
     * When set, supplies user, domain, temporary password and OTP to the remote-signature token in
     * place of the configuration's account fields.
     */
    private CNSSession cnsSession;
    private UrlClient objClient = null;
    private GwClient client = null;
    private String sellatecAlias = null;
    /**
     * Cached token, built once by getToken or getTokenNoOpenSession and then reused; later changes
     * to alias or configuration do not rebuild it.
     */
    private TokenSpi tk;
    private ExternalServerHelper externalToken;
    /**
     * Encoded certificate bytes handed to the remote-signature token built for this key.
     */
    private byte ref_cert[];

    public it.ralvanex.urlutils.UrlClient getClient() {
        return objClient;
    }

    public GwClient getGwClient() {
        return client;
    }

    public String getServiceurl() {
        return serviceurl;
    }

    /**
     * Also retargets an already built remote-signature token; before the token exists the URL is
     * only stored and is read when ricreaTokenASNoLogin builds it.
     */
    public void setServiceurl(String serviceurl) {
        this.serviceurl = serviceurl;
        if (this.tk != null && this.tk instanceof RemoteSignatureToken) {
            ((RemoteSignatureToken) this.tk).setSelected_url(serviceurl);
        }
    }

    public ConfigParameter getConf() {
        return conf;
    }

    /**
     * Copies the configuration's network settings into the URL client; the configuration itself is
     * read again later when a remote-signature token is built.
     */
    public void setConf(ConfigParameter conf) {
        this.conf = conf;
        objClient.setConf(conf.getNetConf());
    }

    public char[] getPin() {
        return pin;
    }

    /**
     * The array is stored as given, not copied; for an existing remote-signature token the session
     * PIN is replaced with the new value as a String.
     */
    public void setPin(char[] pin) {
        this.pin = pin;
        if (this.tk != null && this.tk instanceof RemoteSignatureToken) {
            ((RemoteSignatureToken) this.tk).overrideSessionPin(new String(pin));
        }
    }

    /**
     * Used when the store finds a certificate: the alias carries the token kind as its prefix and
     * the modulus comes from the certificate's public key; no token is built here.
     */
    public ArubaKey(String alias, BigInteger modules, NetworkConfig netConf) {
        this.modules = modules;
        this.alias = alias;
        objClient = new UrlClient(netConf);
    }

    /**
     * Takes a ready token, so getToken returns it directly instead of rebuilding it from the
     * alias.
     */
    public ArubaKey(String alias, BigInteger modules, UrlClient objClient, GwClient client, TokenSpi tk, String sellatecAlias, byte[] ref_cert) {
        this.modules = modules;
        this.alias = alias;
        this.objClient = objClient;
        this.client = client;
        this.tk = tk;
        this.sellatecAlias = sellatecAlias;
        this.ref_cert = ref_cert;
    }
    /**
     * RSA modulus of the key pair, the only key material this object holds.
     */
    BigInteger modules;

    @Override
    public BigInteger getModulus() {
        return modules;
    }

    @Override
    public BigInteger getPrivateExponent() {
        return null;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    public String getAlias() {
        return alias;
    }

    public String getSellatecAlias() {
        return sellatecAlias;
    }

    public void setSellatecAlias(String sellatecAlias) {
        this.sellatecAlias = sellatecAlias;
    }

    /**
     * Splits an alias of the form P11_module_serial_slot_id: part 1 names the module and part 3 is
     * the slot. The first listed module with that name supplies the library; the token is opened
     * on that slot and logged in with the current PIN. If no module matches, tk keeps its previous
     * value, which is null when called from getToken. Example: P11_mod_123_2_ab opens slot 2 of
     * module mod.
     */
    private TokenSpi ricreaTokenP11() throws CapiException {
        String strAlias = this.getAlias();
        String[] arrAlias = strAlias.split("_");
        String strType = arrAlias[0];
        if (strType.equals("P11")) {
            String strModules = arrAlias[1];
            String strSlot = arrAlias[3];
            for (Module currMod : ModulesList.lstToken()) {
                if (currMod.getName().equals(strModules)) {
                    logger.info("module name = " + currMod.getName());
                    String args[] = new String[]{currMod.getSelected_lib(), strSlot};
                    tk = TokenHelper.initToken("PKCS11Token", args);
                    TokenHelper.login(tk, new String(this.getPin()));
                    break;
                }
            }
        }
        return tk;
    }

    /**
     * For EXT aliases only: creates an external-server token and gives it whatever helper
     * setExternalToken stored.
     */
    private TokenSpi ricreaTokenEsterno() throws CapiException {
        String strAlias = this.getAlias();
        String[] arrAlias = strAlias.split("_");
        String strType = arrAlias[0];
        if (strType.equals("EXT")) {
            tk = TokenHelper.initToken("ExternalServerToken", null);
            ((ExternalServerToken) tk).setCurrent_helper(this.getExternalToken());
        }
        return tk;

    }

    /**
     * Builds a remote-signature token without logging in. With a CNS session, the session supplies
     * user, domain, temporary password and OTP and no delegated account is used; otherwise the
     * configuration supplies the account, plus the delegated account when a non-empty delegated
     * user is set. Application credentials are passed only when both are non-empty.
     */
    private TokenSpi ricreaTokenASNoLogin() throws CapiException {
        RemoteSignatureToken.setDefaultNetworkConfig(conf.getNetConf());
        String user = null;
        String domain = null;
        String password = null;
        String cns_otp = null;
        String delegated_user = null;
        String delegated_domain = null;
        String delegated_password = null;
        String applicationusername = null;
        String applicationpassword = null;
        if (this.cnsSession != null) {
            user = cnsSession.getUser_name();
            domain = cnsSession.getDomain();
            password = cnsSession.getTmp_password();
            cns_otp = cnsSession.getTmp_otp();

        } else {
            user = conf.getUserNameAS();
            domain = conf.getUserDomainAS();
            password = conf.getPasswordAS();
            if (conf.getAs_delegated_user() != null && !conf.getAs_delegated_user().equals("")) {
                delegated_user = conf.getAs_delegated_user();
                delegated_domain = conf.getAs_delegated_domain();
                delegated_password = conf.getAs_delegated_password();
            }
        }

        if (conf.getApplicationusername() != null && !"".equals(conf.getApplicationusername()) && conf.getApplicationpassword() != null && !"".equals(conf.getApplicationpassword())) {
            applicationusername = conf.getApplicationusername();
            applicationpassword = conf.getApplicationpassword();
        }

        // Example: a null setting or S gives true; N or an empty string gives false.
        boolean enforce_mode = (conf.getEnforceMode() == null || conf.getEnforceMode().equals("S"));

        return new RemoteSignatureToken(user, domain, password, cns_otp, delegated_user, delegated_domain, delegated_password, this.serviceurl, this.ref_cert, this.sellatecAlias, enforce_mode, applicationusername, applicationpassword, conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword());
    }

    /**
     * Synchronized so concurrent callers share one lazily created token. The alias prefix picks
     * the builder: P11, EXT, or any other prefix, which takes the remote-signature path and then
     * gets the current PIN as session PIN. Example: alias AS_12 has prefix AS and goes remote.
     */
    public synchronized TokenSpi getToken() throws CapiException {
        if (tk == null) {
            String strAlias = this.getAlias();
            String[] arrAlias = strAlias.split("_");
            String strType = arrAlias[0];
            if (strType.equals("P11")) {
                tk = ricreaTokenP11();
            } else if (strType.equals("EXT")) {
                tk = ricreaTokenEsterno();
            } else {
                tk = ricreaTokenASNoLogin();

                ((RemoteSignatureToken) tk).overrideSessionPin(new String(pin));
            }
        }
        return tk;
    }

    /**
     * When no token exists yet, takes the remote-signature path whatever the alias prefix and sets
     * no session PIN; a CapiException is logged and leaves tk null, so null can be returned.
     */
    public synchronized TokenSpi getTokenNoOpenSession() {
        if (tk == null) {
            try {
                String strAlias = this.getAlias();
                String[] arrAlias = strAlias.split("_");
                String strType = arrAlias[0];
                tk = ricreaTokenASNoLogin();
            } catch (CapiException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return tk;
    }

    /**
     * @return the cnsSession
     */
    public CNSSession getCnsSession() {
        return cnsSession;
    }

    /**
     * @param cnsSession the cnsSession to set
     */
    public void setCnsSession(CNSSession cnsSession) {
        this.cnsSession = cnsSession;
    }

    /**
     * @return the p11_id
     */
    public byte[] getP11_id() {
        return p11_id;
    }

    /**
     * @param p11_id the p11_id to set
     */
    public void setP11_id(byte[] p11_id) {
        this.p11_id = p11_id;
    }

    public ExternalServerHelper getExternalToken() {
        return externalToken;
    }

    public void setExternalToken(ExternalServerHelper externalToken) {
        this.externalToken = externalToken;
    }

    public void setRef_cert(byte[] ref_cert) {
        this.ref_cert = ref_cert;
    }

    public byte[] getRef_cert() {
        return this.ref_cert;
    }
}
