/*
 * Checked exception that carries a short code next to its message, so callers can tell failure
 * kinds apart through getCode; the constants below are the predefined codes.
 */
package it.ralvanex.ca.provider.remotesign;

public class ACPException extends Exception {
	public final static String GENERIC = "FFFF";
	public final static String INVALID_USER = "0001";
	public final static String INVALIDPASSWORD = "0002";
	public final static String INVALIDOTPPIN = "0003";
	public final static String INVALIDDELEGATINGUSER = "0004";
	public final static String INVALIDDELEGATINGPASSWORD = "0005";
	public final static String CERTCHANGE = "0006";
	public final static String USERLOCK = "0007";
	public final static String DELEGATINGUSERLOCK = "0008";
	public final static String IVALIDUSERSTATUS = "0009";
	public final static String DELEGATINGIVALIDUSERSTATUS = "0010";
	public final static String CERTNOTVALID = "0011";

	/**
	 * Stays GENERIC when the one-argument constructor is used; the two-argument constructor stores
	 * whatever string it is given, null included.
	 */
	String code = GENERIC;

	public ACPException(String message) {
		this(message, GENERIC);
	}

	public ACPException(String message, String code) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
