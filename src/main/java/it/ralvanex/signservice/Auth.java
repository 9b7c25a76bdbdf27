package it.ralvanex.signservice;

/**
 * Identità dell'utente verso il gateway di firma remota.
 */
public class Auth {
    private String user;
    private String userPWD;
    private String otpPwd;
    private String domain;
    private String typeOtpAuth;
    private String delegated_user;
    private String delegated_password;
    private String delegated_domain;
    private ApplicationAuth appidentity;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserPWD() {
        return userPWD;
    }

    public void setUserPWD(String userPWD) {
        this.userPWD = userPWD;
    }

    public String getOtpPwd() {
        return otpPwd;
    }

    public void setOtpPwd(String otpPwd) {
        this.otpPwd = otpPwd;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTypeOtpAuth() {
        return typeOtpAuth;
    }

    public void setTypeOtpAuth(String typeOtpAuth) {
        this.typeOtpAuth = typeOtpAuth;
    }

    public String getDelegated_user() {
        return delegated_user;
    }

    public void setDelegated_user(String delegated_user) {
        this.delegated_user = delegated_user;
    }

    public String getDelegated_password() {
        return delegated_password;
    }

    public void setDelegated_password(String delegated_password) {
        this.delegated_password = delegated_password;
    }

    public String getDelegated_domain() {
        return delegated_domain;
    }

    public void setDelegated_domain(String delegated_domain) {
        this.delegated_domain = delegated_domain;
    }

    public ApplicationAuth getAppidentity() {
        return appidentity;
    }

    public void setAppidentity(ApplicationAuth appidentity) {
        this.appidentity = appidentity;
    }
}
