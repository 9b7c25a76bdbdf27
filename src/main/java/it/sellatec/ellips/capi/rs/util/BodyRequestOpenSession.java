/*
 * Mutable holder of a single Auth identity, used as a request body and nothing more.
 */
package it.sellatec.ellips.capi.rs.util;

public class BodyRequestOpenSession {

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
