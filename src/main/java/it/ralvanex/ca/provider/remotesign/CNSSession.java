package it.ralvanex.ca.provider.remotesign;

/**
 * The error_code field indicates the outcome of opening the session:
 * 0: Successful operation
 * -4: Missing parameters or no session could be opened
 * 1-4: Error codes reported by the server
 */
public class CNSSession {

        /**
	 * The domain name associated with the user.
	 */
	private String gdomain;

	/**
	 * The name of the user associated with the CNS session.
	 */
	private String guser_name;

	/**
	 * The temporary password identifying the CNS session.
	 */
	private String gtmp_password;

	/**
	 * The temporary OTP (One-Time Password) returned for the session.
	 */
	private String gtmp_otp;

        /**
	 * An integer code representing the result of certain operations or actions related to the CNS session.
	 */
	private int gerror_code;

	/**
	 * Retrieves the domain associated with the user.
	 *
	 * @return A String representing the domain name.
	 */
	public String getDomain() {
		// All String fields start null, and the setters store values as given, with no null or
		// empty checks.
		return gdomain;
	}

	/**
	 * Sets the domain associated with the user.
	 *
	 * @param domain The domain name to set.
	 */
	public void setDomain(String domain) {
		this.gdomain = domain;
	}

	/**
	 * Retrieves the name of the user associated with the session.
	 *
	 * @return A String representing the user name.
	 */
	public String getUser_name() {
		return guser_name;
	}

	/**
	 * Sets the name of the user associated with the session.
	 *
	 * @param user_name The name of the user to set.
	 */
	public void setUser_name(String user_name) {
		this.guser_name = user_name;
	}

	/**
	 * Retrieves the temporary password of the session.
	 *
	 * @return A String representing the temporary password.
	 */
	public String getTmp_password() {
		return gtmp_password;
	}

	/**
	 * Sets the temporary password of the session.
	 *
	 * @param tmp_password The temporary password to set.
	 */
	public void setTmp_password(String tmp_password) {
		this.gtmp_password = tmp_password;
	}

	/**
	 * Retrieves the temporary OTP (One-Time Password) of the session.
	 *
	 * @return A String representing the temporary OTP.
	 */
	public String getTmp_otp() {
		// Stays null until set; nothing here enforces that the OTP is used only once.
		return gtmp_otp;
	}

	/**
	 * Sets the temporary OTP (One-Time Password) of the session.
	 *
	 * @param tmp_otp The temporary OTP to set.
	 */
	public void setTmp_otp(String tmp_otp) {
		this.gtmp_otp = tmp_otp;
	}

	/**
	 * Retrieves the error code associated with the session.
	 *
	 * @return An integer representing the error code.
	 */
	public int getError_code() {
		// A new instance returns 0, which the class documents as success, until setError_code is
		// called, so an unset outcome reads the same as a successful one.
		return gerror_code;
	}

	/**
	 * Sets the error code associated with the session.
	 *
	 * @param error_code The error code to set.
	 */
	public void setError_code(int error_code) {
		// Any int is accepted; nothing limits the value to the documented codes 0, -4 and 1-4.
		this.gerror_code = error_code;
	}
}
