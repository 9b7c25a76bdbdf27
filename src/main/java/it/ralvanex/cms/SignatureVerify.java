package it.ralvanex.cms;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.utils.Verify;

import java.util.LinkedList;
import java.util.List;

/*
 * Esito della verifica di una busta CAdES: firmatari (con controfirme e marche) e marche
 */
public class SignatureVerify implements Verify {

	private List<Signer> signers = new LinkedList<Signer>();
	private List<MarkVerify> marks = new LinkedList<MarkVerify>();

	public List<Signer> getSigner() {
		return signers;
	}

	public void setSigner(List<Signer> l) {
		signers = l;
	}

	public List<MarkVerify> getMark() {
		return marks;
	}

	private boolean isSignerTreeValid(Signer s) {
		boolean b = true;
		for (Signer n : s.getCountersigner()) {
			b = b && n.isValid() && isSignerTreeValid(n);
		}
		for (MarkVerify m : s.getMark()) {
			b = b && m.isValid();
		}
		return b;
	}

	public boolean isValid() {
		boolean b = true;
		for (Signer s : signers) {
			b = b && s.isValid() && isSignerTreeValid(s);
		}
		for (MarkVerify m : marks) {
			b = b && m.isValid();
		}
		return b;
	}

	public String getMessage() {
		String ret = "Sono stati individuati alcuni problemi nelle firme";
		if (isValid()) {
			ret = "Tutte le firme Risultano Valide";
		}
		return ret;
	}

	public int numComplessivoFirmaeMarche() {
		return countSignaturesAndMarks(signers) + marks.size();
	}

	private int countSignaturesAndMarks(List<Signer> signatures) {
		int ret = signatures.size();
		for (Signer signature : signatures) {
			ret += countSignaturesAndMarks(signature.getCountersigner());
			ret += signature.getMark().size();
		}
		return ret;
	}
}
