/*
 * Holds what verifyTSD found: its timestamp result in the mark list, the signer list taken from a
 * successful CMS check, and whether the metadata flagged the file as hash-protected. Validity,
 * message and count derive only from the two lists, which are created on first access, so a null
 * passed to a setter reads back as a new empty list.
 */
package it.ralvanex.ca.tsd;

import it.ralvanex.ca.utils.Verify;
import it.ralvanex.cms.Signer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VerifyTSD implements Verify {

	private List signers = null;
	private List marks = null;
	private boolean allcades = true;
	/**
	 * Set by verifyTSD from the metadata boolean; it does not affect isValid.
	 */
	private boolean hashProtected = false;

	public boolean isHashProtected() {
		return hashProtected;
	}

	public void setHashProtected(boolean hashProtected) {
		this.hashProtected = hashProtected;
	}

	public List getSigner() {
		if (signers == null)
			signers = new LinkedList();
		return signers;
	}

	public List getMark() {
		if (marks == null)
			marks = new LinkedList();

		return marks;
	}

	public void setMark(List m) {
		marks = m;
	}

	public void setSigner(List l) {
		signers = l;
	}

	public boolean isAllcades() {
		return allcades;
	}

	public void setAllcades(boolean allcades) {
		this.allcades = allcades;
	}

	/**
	 * Every countersigner, its own subtree and every mark on s must be valid; && skips later
	 * isValid calls after the first false.
	 */
	private boolean isSignerTreeValid(Signer s) {
		boolean b = true;

		for (Iterator i = s.getCountersigner().iterator(); i.hasNext();) {
			Signer n = (Signer) i.next();
			b = b && n.isValid();
			b = b && isSignerTreeValid(n);
		}

		for (Iterator i = s.getMark().iterator(); i.hasNext();) {
			MarkVerify n = (MarkVerify) i.next();
			b = b && n.isValid();
		}

		return b;
	}

	/**
	 * Empty lists give true, so a result with no signer and no mark counts as valid.
	 */
	public boolean isValid() {

		boolean b = true;

		for (Iterator i = getSigner().iterator(); i.hasNext();) {
			Signer s = (Signer) i.next();
			b = b && s.isValid();
			b = b && isSignerTreeValid(s);
		}

		for (Iterator i = getMark().iterator(); i.hasNext();) {
			MarkVerify m = (MarkVerify) i.next();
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
		return countSignaturesAndMarks(getSigner()) + getMark().size();
	}
	
	/**
	 * One signer with two countersigners and one mark gives 1 + (2 + 0 + 0) + 1 = 4.
	 */
	private int countSignaturesAndMarks(List signatures) {
		int ret = signatures.size();
		
		for (Iterator i = signatures.iterator(); i.hasNext(); ) {
			Signer signature = (Signer) i.next();
			ret += countSignaturesAndMarks(signature.getCountersigner());
			ret += signature.getMark().size();
		}
		
		return ret;
	}

}
