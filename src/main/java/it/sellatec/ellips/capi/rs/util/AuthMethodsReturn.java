package it.sellatec.ellips.capi.rs.util;

/**
 * Risposta di authMethods: i metodi di autenticazione abilitati per l'utente
 */
public class AuthMethodsReturn {

	private String return_code;

	private String[] methods;

	public String getReturn_code() {
		return return_code;
	}

	public String[] getMethods() {
		return methods;
	}
}
