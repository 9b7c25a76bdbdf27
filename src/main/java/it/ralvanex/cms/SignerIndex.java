package it.ralvanex.cms;

import it.ralvanex.ca.ber.BerObjectPointer;

/*
 * Risultato della ricerca ricorsiva di un controfirmatario: nodo trovato e ultimo indice contato
 */
public class SignerIndex {

	private BerObjectPointer signer;
	private int index;

	public BerObjectPointer getSigner() {
		return signer;
	}
	public void setSigner(BerObjectPointer signer) {
		this.signer = signer;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
}
