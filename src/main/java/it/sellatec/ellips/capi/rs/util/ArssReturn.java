package it.sellatec.ellips.capi.rs.util;

/**
 * Esito di un'operazione ARSS REST (es. sendCredential): status "0000" se riuscita
 */
public class ArssReturn {

	private String status;

	public String getStatus() {
		return status;
	}
}
