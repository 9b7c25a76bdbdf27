package it.sellatec.ellips.capi.rs.util;

/**
 * Inner body of a signHash call, wrapped by SignHashRequest; every field stays null or false until
 * set.
 */
public class SignHashInnerRequest {
	
	/*
	 * È il flag che permette di ricevere in risposta alla chiamata “signHash” il certificato utilizzato 
	 * dall’utente (true) oppure no (false).
	 */
	private boolean requirecert;
	
	public boolean isRequirecert() {
		return requirecert;
	}
	
	/**
	 * Defaults to false, so the certificate comes back only when this is set to true.
	 */
	public void setRequirecert(boolean requiredcert) {
		this.requirecert = requiredcert;
	}

	/*
	 *Identificativo della sessione della firma. 
	 */
	private String session_id;
	
	public String getSession_id() {
		return session_id;
	}
	
	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	/*
	 * Identificativo del certificato utilizzato per la firma. Coincide con l'alias in apertura.
	 * */
	private String certID;
	
	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
	}


	/**
	 *  L’hash in esadecimale, da firmare. 
	 */
	private String hash;
	
	public String getHash() {
		return hash;
	}

	public void setHash(String hashparam) {
		this.hash = hashparam;
	}

	/**
	 * Elenco dei simboli delle funzioni di hash supportate. Attualmente viene supportato: SHA256
	 */
	private String hashtype;
	
	public String getHashtype() {
		return hashtype;
	}

	/**
	 * Expected value is SignHashRequest.TYPE_SHA256; nothing here checks it.
	 */
	public void setHashtype(String hashtype) {
		this.hashtype = hashtype;
	}


	/**
	 * Identity auth
	 */
	private Auth identity;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}
}
