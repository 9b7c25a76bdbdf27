/*
 * Holds the settings for one runtime type (applet, application or server), loads them from an INI
 * file and can write them back. The constructor picks a file name from the runtime type inside a
 * ".arDigiSign" folder under the user's home. It reads each key of the file's "arDigiSign" section
 * into a field or into the owned NetworkConfig, and fills gaps with defaults. When that folder is
 * absent, it calls save() instead, which creates the folder and writes the defaults. Proxy and
 * timeout accessors pass straight through to that NetworkConfig, so it is state shared between
 * loading, saving and the network code that receives it through getNetConf().
 */
package it.ralvanex.ca.utils;

import it.ralvanex.ca.provider.remotesign.CNSSession;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.urlutils.NetworkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.ini4j.Profile;

/**
 * Implements KeyStore.LoadStoreParameter so an instance can be handed over wherever the keystore
 * API expects that type; it carries configuration rather than a protection parameter.
 */
public class ConfigParameter implements KeyStore.LoadStoreParameter {

    /**
     * Runtime type codes. Each one selects its own INI file name in both the constructor and
     * save(); for any other value both throw inside their try blocks, and no file is read or
     * written.
     */
    public static final int CONFIG_RUNTIMETYPE_APPLET = 0;
    public static final int CONFIG_RUNTIMETYPE_APP = 1;
    public static final int CONFIG_RUNTIMETYPE_SRV = 2;

    /**
     * Defaults that stay in effect until a non-empty value is read from the file; the two remote
     * signature defaults seed serverAS and serverAS2.
     */
    public static final String CONFIG_DEFAULT_ARUBAPROXYURL = "http://203.0.113.10:8080/RemoteProxy/ProxyRequest";
    public static final String CONFIG_DEFAULT_TSAURL = "https://tsa.example/tsa/ngrequest.php";
    public static final String CONFIG_DEFAULT_REMOTESIGN1 = "https://rs1.remotesign.example/SignerService";
    public static final String CONFIG_DEFAULT_REMOTESIGN2 = "https://rs2.remotesign.example/SignerService";

    /**
     * Flags are kept as strings. For cacheCRL and preferOCSP the loader falls back to "F" when the
     * key is missing or empty.
     */
    private String cacheCRL = "F";
    private String preferOCSP = "F";
    /**
     * Replaced by the constructor argument. It decides the INI file name and the runtime-based
     * defaults of crlOnMemory, p11on and the NetworkConfig flag.
     */
    private int runtimeType = CONFIG_RUNTIMETYPE_APP;
    /**
     * Not read from or written to the INI file; only setArubaProxyUrl changes it.
     */
    private String arubaProxyUrl = CONFIG_DEFAULT_ARUBAPROXYURL;
    private String tsaUrl = CONFIG_DEFAULT_TSAURL;
    private String tsaAlternativeUrl = "";

    /**
     * serverAS and serverAS2 keep these defaults unless the file holds a non-empty value.
     * userNameAS and userDomainAS are taken from the file as they are, so a missing UserDomainAS
     * key turns "IK1" into an empty string.
     */
    private String serverAS = CONFIG_DEFAULT_REMOTESIGN1;
    private String userNameAS = "";
    private String serverAS2 = CONFIG_DEFAULT_REMOTESIGN2;
    private String userDomainAS = "IK1";
    /**
     * Not part of the INI file; it changes only through setPasswordAS.
     */
    private String passwordAS = "IK1";
    /**
     * Loaded from the ASUseCNS key, falling back to "F" when that key is missing or empty.
     */
    private String asUseCNS = "F";

    private String tsaPolicy = "";
    private String tsaUser = "";
    private String tsaPassword = "";
    /**
     * Filled from the user.home and user.dir system properties in the constructor; userHome is the
     * base of the settings folder.
     */
    private String userHome = "";
    private String userDir = "";
    /**
     * Recomputed by the constructor: it takes the file value if non-empty, otherwise "S" for the
     * applet and application runtimes and "F" for the server runtime.
     */
    private String p11on = "S";

    /**
     * Not persisted; it keeps this marker value until setSession replaces it.
     */
    private String session = "NOSESSION";
    /**
     * Starts null and is not persisted; only setASMUSTURL sets it.
     */
    private String asmustUrl = null;
    
    /**
     * The delegated credentials are not persisted and stay null until their setters run.
     */
    private String as_delegated_user;
    private String as_delegated_password;
    private String as_delegated_domain;

    // 0: no log (the log folder is removed), 1: info, 2: debug
    private int loggerLevel = 1;
    /**
     * Loaded from the file and written back by save(), but these four have no setters, so they
     * keep the values read at construction.
     */
    private String applicationusername = "";
    private String applicationpassword = "";
    private String remoteSignatureBasicAuthUser = "";
    private String remoteSignatureBasicAuthPassword = "";


    private AppletHandler handler = null;

    /**
     * Taken from the p11override key as it is, and empty when that key is absent.
     */
    private String p11override = "";
    private String ignoreatr = "F";
    private String preferPdfCades = "S";
    /**
     * The constructor never copies the file's version key into this field, so save() always writes
     * this value. A file produced by save() therefore carries version 2 and passes the
     * constructor's upgrade checks without forcing preferOCSP or preferPdfCades.
     */
    private String version = "2";
    private String crlOnMemory = "F";
    private String disableVerCertStatus = "F";

    /**
     * The CRL proxy host and port are kept as raw strings from the file, separate from the proxy
     * settings held in NetworkConfig.
     */
    private String crlProxy = "";
    private String crlProxyPort = "";
    /**
     * Created first in the constructor, before any file access. The pass-through accessors, the
     * file loading and save() all rely on it being set.
     */
    private NetworkConfig netConf = null;
 
    private static final Logger LOGGER = Logger.getLogger(ConfigParameter.class.getName());

    private CNSSession cnssession = null;

    /**
     * Proxy discovery, enforce mode and timeouts live in the NetworkConfig. These accessors only
     * forward to it, so any change is seen by every holder of getNetConf().
     */
    public boolean isAutomaticProxyDiscovery() {
        return netConf.isAutomaticProxyDiscovery();
    }

    public void setAutomaticProxyDiscovery(boolean automaticProxyDiscovery) {
        this.netConf.setAutomaticProxyDiscovery(automaticProxyDiscovery);
    }

    public String getDisableVerCertStatus() {
        return disableVerCertStatus;
    }

    public void setDisableVerCertStatus(String disableVerCertStatus) {
        this.disableVerCertStatus = disableVerCertStatus;
    }

    /**
     * Returns the live NetworkConfig. URLUtils.downloadUrl hands it to UrlClient, so changes made
     * through this class's proxy setters reach later downloads.
     */
    public NetworkConfig getNetConf() {
        return netConf;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * URLUtils.requestBytes allows remote signature calls over plain HTTP to the local host only
     * when this returns "S".
     */
    public String getEnforceMode() {
        return netConf.getEnforceMode();
    }

    public void setEnforceMode(String enforceMode) {
        this.netConf.setEnforceMode(enforceMode);
    }

    /**
     * Timeouts are strings. URLUtils.requestBytes parses them and ignores any value that fails to
     * parse or falls below its minimum.
     */
    public String getConnectionTimeOut() {
        return netConf.getConnectionTimeOut();
    }

    public void setConnectionTimeOut(String connectionTimeOut) {
        this.netConf.setConnectionTimeOut(connectionTimeOut);
    }

    public String getReadTimeOut() {
        return netConf.getReadTimeOut();
    }

    public void setReadTimeOut(String readTimeOut) {
        this.netConf.setReadTimeOut(readTimeOut);
    }

    public String getPreferpdfcades() {
        return preferPdfCades;
    }

    public void setPreferpdfcades(String preferpdfcades) {
        this.preferPdfCades = preferpdfcades;
    }

    public String getIgnoreatr() {
        return ignoreatr;
    }

    public void setIgnoreatr(String ignoreatr) {
        this.ignoreatr = ignoreatr;
    }

    public String getP11override() {
        return p11override;
    }

    public void setP11override(String p11override) {
        this.p11override = p11override;
    }

    public AppletHandler getHandler() {
        return handler;
    }

    public void setHandler(AppletHandler handler) {
        this.handler = handler;
    }

    public String getASMUSTURL() {
        return this.asmustUrl;
    }

    public void setASMUSTURL(String url) {
        this.asmustUrl = url;
    }

    public String getCrlOnMemory() {
        return crlOnMemory;
    }

    public void setCrlOnMemory(String crlOnMemory) {
        this.crlOnMemory = crlOnMemory;
    }

    /**
     *
     * @param type runtime type, one of the CONFIG_RUNTIMETYPE_ constants
     */
    public ConfigParameter(int type) {
        // Builds the NetworkConfig with this class's own logger.
        this(type, LOGGER);
    }

    /**
     * Reads the settings for the given runtime type. The settings file is looked at only when the
     * folder already exists; a missing folder leads to save() writing the defaults built up to
     * that point.
     */
    public ConfigParameter(int type, Logger logger) {
        this.runtimeType = type;
        //sets the network configurator
        if (type != CONFIG_RUNTIMETYPE_APPLET) {
            this.netConf = new NetworkConfig(logger, false);
        } else {
            this.netConf = new NetworkConfig(logger, true);
        }
        this.userHome = System.getProperty("user.home");
        this.userDir = System.getProperty("user.dir");
        File dirFile;
        // Settings folder path; for example, /home/u/.arDigiSign when user.home is /home/u.
        String path = this.userHome + File.separator + ".arDigiSign";

        dirFile = new File(path);
        // The runtime-based crlOnMemory default is set before the file is read, so a non-empty
        // crlOnMemory key can still override it.
        if (this.runtimeType != CONFIG_RUNTIMETYPE_SRV) {
            this.crlOnMemory = "S";
        } else {
            this.crlOnMemory = "F";
        }
        if (dirFile.exists()) {
            try {
                File file;
                // Any other runtime type throws here; the exception is caught below and every
                // field keeps its default.
                if (this.runtimeType == CONFIG_RUNTIMETYPE_APP) {
                    file = new File(path + File.separator + "arDigiCore.ini");
                } else if (this.runtimeType == CONFIG_RUNTIMETYPE_APPLET) {
                    file = new File(path + File.separator + "arDigiCore_applet.ini");
                } else if (this.runtimeType == CONFIG_RUNTIMETYPE_SRV) {
                    file = new File(path + File.separator + "arDigiCore_srv.ini");
                } else {
                    throw new Exception("Errore tipo runtime non supportato");
                }
                if (file.exists()) {
                    Preferences pref;
                    // ini4j exposes the file's sections as Preferences nodes. Every key is read
                    // from the arDigiSign node with "" as the fallback, so a missing key and an
                    // empty value are handled the same way.
                    pref = new IniPreferences(new Ini(file));
                    // An empty or missing TSA URL falls back to the default constant rather than
                    // staying empty.
                    if (pref.node("arDigiSign").get("ArFDTsaUrl", "").equals("")) {
                        this.tsaUrl = CONFIG_DEFAULT_TSAURL;
                    } else {
                        this.tsaUrl = pref.node("arDigiSign").get("ArFDTsaUrl", "");
                    }
                    this.tsaAlternativeUrl = pref.node("arDigiSign").get("TSAAlternativeUrl", "");
                    this.tsaUser = pref.node("arDigiSign").get("ArFDTsaUser", "");
                    this.tsaPassword = pref.node("arDigiSign").get("ArFDTsaPassword", "");
                    this.tsaPolicy = pref.node("arDigiSign").get("ArFDTsaPolicy", "");
                    // Proxy and SOCKS settings go straight into the NetworkConfig and replace
                    // whatever it held.
                    this.netConf.setProxy(pref.node("arDigiSign").get("ArFDProxyName", ""));
                    this.netConf.setProxyPort(pref.node("arDigiSign").get("ArFDProxyPort", ""));
                    this.netConf.setUserProxy(pref.node("arDigiSign").get("ArFDProxyUser", ""));
                    this.netConf.setPasswordProxy(pref.node("arDigiSign").get("ArFDProxyPassword", ""));
                    this.netConf.setSocksProxy(pref.node("arDigiSign").get("ArFDSocks5Name", ""));
                    this.netConf.setSocksProxyPort(pref.node("arDigiSign").get("ArFDSocks5Port", ""));
                    this.netConf.setSocksUserProxy(pref.node("arDigiSign").get("ArFDSocks5User", ""));
                    this.netConf.setSocksPasswordProxy(pref.node("arDigiSign").get("ArFDSocks5Password", ""));
                    if (pref.node("arDigiSign").get("cacheCRL", "").equals("")) {
                        this.cacheCRL = "F";
                    } else {
                        this.cacheCRL = pref.node("arDigiSign").get("cacheCRL", "");
                    }
                    if (pref.node("arDigiSign").get("preferOCSP", "").equals("")) {
                        this.preferOCSP = "F";
                    } else {
                        this.preferOCSP = pref.node("arDigiSign").get("preferOCSP", "");
                    }

                    if (pref.node("arDigiSign").get("ASUseCNS", "").equals("")) {
                        this.asUseCNS = "F";
                    } else {
                        this.asUseCNS = pref.node("arDigiSign").get("ASUseCNS", "");
                    }
                    this.p11override = pref.node("arDigiSign").get("p11override", "");

                    if (pref.node("arDigiSign").get("ignoreatr", "").equals("")) {
                        this.ignoreatr = "F";
                    } else {
                        this.ignoreatr = pref.node("arDigiSign").get("ignoreatr", "");
                    }
                    if (pref.node("arDigiSign").get("preferpdfcades", "").equals("")) {
                        this.preferPdfCades = "S";
                    } else {
                        this.preferPdfCades = pref.node("arDigiSign").get("preferpdfcades", "");
                    }

                    // Missing timeouts become 14000 ms for reads and 4000 ms for connections in
                    // the NetworkConfig, and save() writes these values back.
                    if (pref.node("arDigiSign").get("readTimeOut", "").equals("")) {
                        this.netConf.setReadTimeOut("14000");
                    } else {
                        this.netConf.setReadTimeOut(pref.node("arDigiSign").get("readTimeOut", ""));
                    }
                    if (pref.node("arDigiSign").get("connectionTimeOut", "").equals("")) {
                        this.netConf.setConnectionTimeOut("4000");
                    } else {
                        this.netConf.setConnectionTimeOut(pref.node("arDigiSign").get("connectionTimeOut", ""));
                    }
                    // Only the exact value "S" enables automatic proxy discovery; "s", "true" or a
                    // missing key all disable it.
                    if (pref.node("arDigiSign").get("autoProxy", "").equals("S")) {
                        this.netConf.setAutomaticProxyDiscovery(true);
                    } else {
                        this.netConf.setAutomaticProxyDiscovery(false);
                    }
                    this.crlProxy = pref.node("arDigiSign").get("crlProxy", "");
                    this.crlProxyPort = pref.node("arDigiSign").get("crlProxyPort", "");
                    // Kept only for the upgrade checks further down; it is not stored in the
                    // version field.
                    String tmpVersion = pref.node("arDigiSign").get("version", "");
                    if (!pref.node("arDigiSign").get("crlOnMemory", "").equals("")) {
                        this.crlOnMemory = pref.node("arDigiSign").get("crlOnMemory", "");
                    }
                    if (!pref.node("arDigiSign").get("ServerAS", "").equals("")) {
                        this.serverAS = pref.node("arDigiSign").get("ServerAS", "");
                    }
                    this.userNameAS = pref.node("arDigiSign").get("UserNameAS", "");
                    if (!pref.node("arDigiSign").get("ServerAS2", "").equals("")) {
                        this.serverAS2 = pref.node("arDigiSign").get("ServerAS2", "");
                    }
                    this.userDomainAS = pref.node("arDigiSign").get("UserDomainAS", "");
                    // The missing-file branch below applies the same runtime-based default.
                    if (!pref.node("arDigiSign").get("p11on", "").equals("")) {
                        this.p11on = pref.node("arDigiSign").get("p11on", "");
                    } else if (this.runtimeType != CONFIG_RUNTIMETYPE_SRV) {
                        this.p11on = "S";
                    } else {
                        this.p11on = "F";
                    }
                    
                    // A non-numeric loggerLevel such as "debug" falls back to 1. A number outside
                    // 0 to 2 is kept as it is.
                    try {
                        this.loggerLevel = Integer.parseInt(pref.node("arDigiSign").get("loggerLevel", "1"));
                    } catch (NumberFormatException e) {
                        this.loggerLevel = 1;
                    }
                    this.applicationusername = pref.node("arDigiSign").get("ApplicationUserName", "");
                    this.applicationpassword = pref.node("arDigiSign").get("ApplicationPassword", "");
                    this.remoteSignatureBasicAuthUser = pref.node("arDigiSign").get("RemoteSignatureBasicAuthUser", "");
                    this.remoteSignatureBasicAuthPassword = pref.node("arDigiSign").get("RemoteSignatureBasicAuthPassword", "");

                    // Parsed version counter; an empty, missing or non-numeric value gives 0.
                    int n = 0;
                    try {
                        if (tmpVersion != null && !tmpVersion.equals("")) {
                            n = Integer.parseInt(tmpVersion);
                        }
                    } catch (Exception e) {
                        n = 0;
                    }
                    // config files written with an older version counter get the newer defaults
                    if (n <= 0) {
                        this.preferPdfCades = "S";
                    }
                    if (n < 2) {
                        this.preferOCSP = "S";
                    }

                } else {
                    // Folder present but file missing: only p11on gets its runtime default,
                    // nothing is written, and every other field keeps its initial value.
                    if (this.runtimeType != CONFIG_RUNTIMETYPE_SRV) {
                        p11on = "S";
                    } else {
                        p11on = "F";
                    }
                }
            } catch (Exception e) {
                // A read error is logged, and the fields keep whatever values were set before the
                // failure.
                PellaVelLogger.get().error(null, e);
            }
            // Runs whenever the folder exists, whether or not the file was read; the
            // missing-folder path does not reach it.
            this.netConf.setPreferBasic(true);
        } else {

            // Folder missing: writes the current defaults, creating the folder and the file for
            // later runs.
            save();

        }
    }

    /**
     * Rebuilds the whole arDigiSign section from the current fields and the NetworkConfig, then
     * overwrites the runtime's INI file. It creates the settings folder first if needed. Every key
     * that the constructor reads is written here.
     */
    public void save() {
            String path;
            File Dir;
            path = this.userHome + File.separator + ".arDigiSign";
            Dir = new File(path);
            // mkdir creates only the last folder level, so this relies on the home directory
            // already existing.
            if (!Dir.exists()) {
                Dir.mkdir();

            }
            try {
                File tmp = null;

                // Same type-to-file mapping as the constructor. Both must change together, or
                // settings saved here would not be found on the next start.
                if (this.runtimeType == CONFIG_RUNTIMETYPE_APP) {
                    tmp = new File(path + File.separator + "arDigiCore.ini");
                } else if (this.runtimeType == CONFIG_RUNTIMETYPE_APPLET) {
                    tmp = new File(path + File.separator + "arDigiCore_applet.ini");
                } else if (this.runtimeType == CONFIG_RUNTIMETYPE_SRV) {
                    tmp = new File(path + File.separator + "arDigiCore_srv.ini");
                } else {
                    throw new Exception("Errore tipo runtime non supportato");
                }
                // A fresh Ini is built instead of editing the existing file, so any key in that
                // file that is not listed below is dropped when the file is overwritten.
                Ini initmp = new Ini();
                Profile.Section sectmp = initmp.add("arDigiSign");
                sectmp.add("ArFDTsaUrl", this.tsaUrl);
                sectmp.add("TSAAlternativeUrl", this.tsaAlternativeUrl);
                sectmp.add("ArFDTsaUser", this.tsaUser);
                sectmp.add("ArFDTsaPassword", this.tsaPassword);
                sectmp.add("ArFDTsaPolicy", this.tsaPolicy);
                sectmp.add("ArFDProxyName", this.netConf.getProxy());
                sectmp.add("ArFDProxyPort", this.netConf.getProxyPort());
                sectmp.add("ArFDProxyUser", this.netConf.getUserProxy());
                sectmp.add("ArFDProxyPassword", this.netConf.getPasswordProxy());
                sectmp.add("ArFDSocks5Name", this.netConf.getSocksProxy());
                sectmp.add("ArFDSocks5Port", this.netConf.getSocksProxyPort());
                sectmp.add("ArFDSocks5User", this.netConf.getSocksUserProxy());
                sectmp.add("ArFDSocks5Password", this.netConf.getSocksPasswordProxy());
                sectmp.add("ServerAS", this.serverAS);
                sectmp.add("ServerAS2", this.serverAS2);
                sectmp.add("UserNameAS", this.userNameAS);
                sectmp.add("UserDomainAS", this.userDomainAS);
                sectmp.add("cacheCRL", this.cacheCRL);
                sectmp.add("preferOCSP", this.preferOCSP);
                sectmp.add("p11on", this.p11on);
                sectmp.add("p11override", this.p11override);
                sectmp.add("ignoreatr", this.ignoreatr);
                sectmp.add("preferpdfcades", this.preferPdfCades);
                sectmp.add("readTimeOut", this.netConf.getReadTimeOut());
                sectmp.add("connectionTimeOut", this.netConf.getConnectionTimeOut());
                sectmp.add("version", this.version);
                sectmp.add("crlOnMemory", this.crlOnMemory);
                sectmp.add("crlProxy", this.crlProxy);
                sectmp.add("crlProxyPort", this.crlProxyPort);
                sectmp.add("ASUseCNS", this.asUseCNS);
                // Written as a number, which the constructor parses back with Integer.parseInt.
                sectmp.add("loggerLevel", this.loggerLevel);
                sectmp.add("ApplicationUserName", this.applicationusername);
                sectmp.add("ApplicationPassword", this.applicationpassword);
                sectmp.add("RemoteSignatureBasicAuthUser", this.remoteSignatureBasicAuthUser);
                sectmp.add("RemoteSignatureBasicAuthPassword", this.remoteSignatureBasicAuthPassword);
                // Written as "S" or "F" to match the constructor, which enables discovery only on
                // "S".
                if (this.netConf.isAutomaticProxyDiscovery()) {
                    sectmp.add("autoProxy", "S");
                } else {
                    sectmp.add("autoProxy", "F");
                }
                OutputStream ostmp;
                // FileOutputStream truncates the existing file before the new content is stored.
                ostmp = new FileOutputStream(tmp);
                initmp.store(ostmp);
                ostmp.close();
            } catch (Exception e) {
            }
        }

    
    public String getP11on() {
        return p11on;
    }

    public void setP11on(String p11on) {
        this.p11on = p11on;
    }

    public void setTSAPolicy(String tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public String getCacheCRL() {
        return cacheCRL;
    }

    public void setCacheCRL(String cacheCRL) {
        this.cacheCRL = cacheCRL;
    }

    public String getPreferOCSP() {
        return preferOCSP;
    }

    public void setPreferOCSP(String preferOCSP) {
        this.preferOCSP = preferOCSP;
    }

  
  

    public String getServerAS() {
        return serverAS;
    }

    public void setServerAS(String serverAS) {
        this.serverAS = serverAS;
    }

    public String getServerAS2() {
        return serverAS2;
    }

    public void setServerAS2(String serverAS2) {
        this.serverAS2 = serverAS2;
    }

    public String getUserDomainAS() {
        return userDomainAS;
    }

    public void setUserDomainAS(String userDomainAS) {
        this.userDomainAS = userDomainAS;
    }

    public String getUserNameAS() {
        return userNameAS;
    }

    public void setUserNameAS(String userNameAS) {
        this.userNameAS = userNameAS;
    }

    public String getUserdir() {
        return userDir;
    }

    public String getTSAPolicy() {
        return this.tsaPolicy;
    }

    public String getUserhome() {
        return userHome;
    }

    public String getTSAPassword() {
        return this.tsaPassword;
    }

    public void setTSAPassword(String tsaPassword) {
        this.tsaPassword = tsaPassword;
    }

    public String getTSAUrl() {
        return this.tsaUrl;
    }

    public void setTSAUrl(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    public String getTSAAlternativeUrl() {
        return this.tsaAlternativeUrl;
    }

    public void setTSAAlternativeUrl(String tsaAlternativeUrl) {
        this.tsaAlternativeUrl = tsaAlternativeUrl;
    }

    public String getTSAUser() {
        return tsaUser;
    }

    public void setTSAUser(String tsaUser) {
        this.tsaUser = tsaUser;
    }

    public String getSocksPasswordProxy() {
        return this.netConf.getSocksPasswordProxy();
    }

    public void setSocksPasswordProxy(String socksPasswordProxy) {
        this.netConf.setSocksPasswordProxy(socksPasswordProxy);
    }

    public String getSocksProxy() {
        return netConf.getSocksProxy();
    }

    public void setSocksProxy(String socksProxy) {
        this.netConf.setSocksProxy(socksProxy);
    }

    public String getSocksProxyPort() {
        return this.netConf.getSocksProxyPort();
    }

    public void setSocksProxyPort(String socksProxyPort) {
        this.netConf.setSocksProxyPort(socksProxyPort);
    }

    public String getSocksUserProxy() {
        return this.netConf.getSocksUserProxy();
    }

    public void setSocksUserProxy(String socksUserProxy) {
        this.netConf.setSocksUserProxy(socksUserProxy);
    }

    public String getArubaProxyUrl() {
        return this.arubaProxyUrl;
    }

    public void setArubaProxyUrl(String arubaProxyUrl) {
        this.arubaProxyUrl = arubaProxyUrl;
    }

    public String getPasswordProxy() {
        return this.netConf.getPasswordProxy();
    }

    public void setPasswordProxy(String passwordProxy) {
        this.netConf.setPasswordProxy(passwordProxy);
    }

    public String getProxy() {
        return this.netConf.getProxy();
    }

    public void setProxy(String proxy) {
        this.netConf.setProxy(proxy);
    }

    public String getProxyPort() {
        return this.netConf.getProxyPort();
    }

    public void setProxyPort(String proxyPort) {
        this.netConf.setProxyPort(proxyPort);
    }

    public int getRuntimetype() {
        return runtimeType;
    }

    public String getUserProxy() {
        return this.netConf.getUserProxy();
    }

    public void setUserProxy(String userProxy) {
        this.netConf.setUserProxy(userProxy);
    }

    /**
     * Required by KeyStore.LoadStoreParameter. No protection parameter is kept here, so it returns
     * null.
     */
    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }

    public String getPasswordAS() {
        return passwordAS;
    }

    public void setPasswordAS(String passwordAS) {
        this.passwordAS = passwordAS;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getCrlProxy() {
        return crlProxy;
    }

    public void setCrlProxy(String crlProxy) {
        this.crlProxy = crlProxy;
    }

    public String getCrlProxyPort() {
        return crlProxyPort;
    }

    public void setCrlProxyPort(String crlProxyPort) {
        this.crlProxyPort = crlProxyPort;
    }

    public String getASUseCNS() {
        return asUseCNS;
    }

    public void setASUseCNS(String asUseCNS) {
        this.asUseCNS = asUseCNS;
    }

    public CNSSession getCnssession() {
        return cnssession;
    }

    public void setCnssession(CNSSession cnssession) {
        this.cnssession = cnssession;
    }

    public String getAs_delegated_user() {
        return as_delegated_user;
    }

    public void setAs_delegated_user(String as_delegated_user) {
        this.as_delegated_user = as_delegated_user;
    }

    public String getAs_delegated_password() {
        return as_delegated_password;
    }

    public void setAs_delegated_password(String as_delegated_password) {
        this.as_delegated_password = as_delegated_password;
    }

    public String getAs_delegated_domain() {
        return as_delegated_domain;
    }

    public void setAs_delegated_domain(String as_delegated_domain) {
        this.as_delegated_domain = as_delegated_domain;
    }

    public int getLoggerLevel() {
        return loggerLevel;
    }

    public String getApplicationusername() {
        return applicationusername;
    }

    public String getApplicationpassword() {
        return applicationpassword;
    }

    public String getRemoteSignatureBasicAuthUser() {
        return remoteSignatureBasicAuthUser;
    }

    public String getRemoteSignatureBasicAuthPassword() {
        return remoteSignatureBasicAuthPassword;
    }
}
