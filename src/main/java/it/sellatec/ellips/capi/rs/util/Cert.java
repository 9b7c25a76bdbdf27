package it.sellatec.ellips.capi.rs.util;

/**
 * Certificato dell'utente: identificativo e valore DER in base64
 */
public class Cert {

	private String id;

	private String value;

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
