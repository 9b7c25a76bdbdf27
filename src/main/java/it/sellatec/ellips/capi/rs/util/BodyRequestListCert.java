/*
 * Holds one Auth identity for a request body; the accessors read and replace it.
 */
package it.sellatec.ellips.capi.rs.util;

public class BodyRequestListCert {

	/**
	 * Identity per autenticazione
	 */
	private Auth identity;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}
}
