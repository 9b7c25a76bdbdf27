package it.ralvanex.urlutils;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector.CacheScope;

import java.net.Authenticator;
import java.net.ProxySelector;
import java.security.KeyStore;
import java.util.logging.Logger;

public class NetworkConfig implements KeyStore.LoadStoreParameter {

    private String proxy = "";
    private String proxyPort = "";
    private String userProxy = "";
    private String passwordProxy = "";
    private String socksProxy = "";
    private String socksProxyPort = "";
    private String socksUserProxy = "";
    private String socksPasswordProxy = "";
    private String connectionTimeOut = "3000";
    private String readTimeOut = "5000";
    private String enforceMode = "S";
    private Logger logger;
    private boolean preferBasic = true;
    private InternalAutenticator auth = null;
    private static final Logger LOGGER = Logger.getLogger(NetworkConfig.class.getName());
    private String defaultAuthPreference = null;
    private ProxyAutenticator proxyAuthenticator;
    private boolean automaticProxyDiscovery = false;
    private ProxySelector defaultProxySelector = null;
    private String providerName = null;

    public ProxySelector getDefaultproxyselector() {
        return defaultProxySelector;
    }

    public boolean isAutomaticProxyDiscovery() {
        return automaticProxyDiscovery;
    }

    public void setAutomaticProxyDiscovery(boolean automaticProxyDiscovery) {
        if (automaticProxyDiscovery) {
            ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
            proxySearch.setPacCacheSettings(32, 5 * 60 * 1000, CacheScope.CACHE_SCOPE_URL);
            defaultProxySelector = proxySearch.getProxySelector();

        } else {
            this.defaultProxySelector = null;
        }
        this.automaticProxyDiscovery = automaticProxyDiscovery;
    }

    public void setProvidername(String providerName) {
        this.providerName = providerName;
    }

    public ProxyAutenticator getProxyauthenticator() {
        return proxyAuthenticator;
    }

    public void setProxyauthenticator(ProxyAutenticator proxyAuthenticator) {
        this.proxyAuthenticator = proxyAuthenticator;
    }

    public NetworkConfig() {
        this(LOGGER, false);
    }

    public NetworkConfig(Logger logger, boolean disableAuhtenticator) {
        this.logger = logger;

        if (!disableAuhtenticator) {
            auth = new InternalAutenticator(this, logger);
            Authenticator.setDefault(auth);
        }
        defaultAuthPreference = System.getProperty("http.auth.preference");

    }

    public boolean isPreferBasic() {
        return preferBasic;
    }

    public void setPreferBasic(boolean preferBasic) {
        if (preferBasic) {
            System.setProperty("http.auth.preference", "BASIC");

        } else if (defaultAuthPreference == null) {
            // the property was not set originally
            System.clearProperty("http.auth.preference");
        } else {
            System.setProperty("http.auth.preference", defaultAuthPreference);
        }
        this.preferBasic = preferBasic;
    }

    public InternalAutenticator getAuth() {
        return auth;
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }

    public String getEnforceMode() {
        return enforceMode;
    }

    public void setEnforceMode(String enforceMode) {
        this.enforceMode = enforceMode;
    }

    public String getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(String connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public String getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(String readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public String getSocksPasswordProxy() {
        return socksPasswordProxy;
    }

    public void setSocksPasswordProxy(String socksPasswordProxy) {
        this.socksPasswordProxy = socksPasswordProxy;
    }

    public String getSocksProxy() {
        return socksProxy;
    }

    public void setSocksProxy(String socksProxy) {
        this.socksProxy = socksProxy;
    }

    public String getSocksProxyPort() {
        return socksProxyPort;
    }

    public void setSocksProxyPort(String socksProxyPort) {
        this.socksProxyPort = socksProxyPort;
    }

    public String getSocksUserProxy() {
        return socksUserProxy;
    }

    public void setSocksUserProxy(String socksUserProxy) {
        this.socksUserProxy = socksUserProxy;
    }

    public String getPasswordProxy() {
        return passwordProxy;
    }

    public void setPasswordProxy(String passwordProxy) {
        this.passwordProxy = passwordProxy;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getUserProxy() {
        return userProxy;
    }

    public void setUserProxy(String userProxy) {
        this.userProxy = userProxy;
    }

}
