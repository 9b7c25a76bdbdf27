package it.sellatec.ellips.capi.rs.util;

public class BodyRequestSendCredential {


	/**
	 * Identity per autenticazione
	 */
	private Auth identity;

	/**
	 * Confirmation channel for the credential; one of CredentialsType, null until set.
	 */
	private CredentialsType type;

	/**
	 * @param identity the identity to set
	 */
	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	/**
	 * @return the identity
	 */
	public Auth getIdentity() {
		return identity;
	}

	public CredentialsType getType() {
		return type;
	}

	public void setType(CredentialsType type) {
		this.type = type;
	}

}
