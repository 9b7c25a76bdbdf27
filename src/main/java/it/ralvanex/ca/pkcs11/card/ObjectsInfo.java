/*
 * Plain holder for a result text, a type text and a list of ID strings.
 */
package it.ralvanex.ca.pkcs11.card;

import java.util.ArrayList;

public class ObjectsInfo {
	private String Esito;
	private String Tipo;
	private ArrayList<String> IDs;
	public String getEsito() {
		return Esito;
	}
	public void setEsito(String esito) {
		Esito = esito;
	}
	public String getTipo() {
		return Tipo;
	}
	public void setTipo(String tipo) {
		Tipo = tipo;
	}
	public ArrayList<String> getIDs() {
		// Creates an empty list when none is set, so getIDs never returns null and callers can add
		// IDs directly.
		if(IDs == null) IDs = new ArrayList<String>();
		return IDs;
	}
	public void setIDs(ArrayList<String> iDs) {
		IDs = iDs;
	}
}
