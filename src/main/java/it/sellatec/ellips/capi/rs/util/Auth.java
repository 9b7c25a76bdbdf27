package it.sellatec.ellips.capi.rs.util;

/**
 * Identity per autenticazione sul servizio ARSS REST
 */
public class Auth {

	private String user;
	private String userPWD;
	private String otpPwd;
	private String typeHSM;
	private String typeOtpAuth;
	private String delegated_user;
	private String delegated_password;
	private String delegated_domain;

	public void setUser(String user) {
		this.user = user;
	}

	public void setUserPWD(String userPWD) {
		this.userPWD = userPWD;
	}

	public void setOtpPwd(String otpPwd) {
		this.otpPwd = otpPwd;
	}

	public void setTypeHSM(String typeHSM) {
		this.typeHSM = typeHSM;
	}

	public void setTypeOtpAuth(String typeOtpAuth) {
		this.typeOtpAuth = typeOtpAuth;
	}

	public void setDelegated_user(String delegated_user) {
		this.delegated_user = delegated_user;
	}

	public void setDelegated_password(String delegated_password) {
		this.delegated_password = delegated_password;
	}

	public void setDelegated_domain(String delegated_domain) {
		this.delegated_domain = delegated_domain;
	}
}
