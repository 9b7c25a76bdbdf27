package it.sellatec.ellips.capi.rs.util;

/**
 * Every field is a String, status and return_code included, so compare them as text.
 */
public class SignHashReturn {

	/*
	 * Stato operazione;
	 * Valori possibili
	 * ExecSignOPerationReturn
	 */
	private String status;
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String Description) {
		this.description = Description;
	}
	
	private String return_code;

	public String getReturn_code() {
		return return_code;
	}

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
	}	
	/*
	 * È il certificato decodificato utilizzato dall’utente per firmare
	 */
	private String cert;
	
	/**
	 * Expected only when the request set requirecert to true; otherwise it may be null.
	 */
	public String getCert() {
		return cert;
	}
	
	public void setCert(String cert) {
		this.cert = cert;
	}

	private String certID;

	public String getCertID() {
		return certID;
	}
	
	public void setCertID(String certID) {
		this.certID = certID;
	}
	
	/*
	 * È la sequenza di bytes (hex encode) contenente la firma.
	 */
	private String signature;

	/**
	 * Hex-encoded text; decode it before using the signature as bytes.
	 */
	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}	

}
