package pellavel.pdf;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.cms.Signer;

import java.util.LinkedList;
import java.util.List;

/**
 * Esito della verifica delle firme di un PDF (come TSRVerify): un Signer per ogni firma del documento
 *
 */
public class PDFSignatureVerify implements Verify {

	private List<Signer> signers = new LinkedList<Signer>();

	private List<MarkVerify> marks = new LinkedList<MarkVerify>();

	public List<Signer> getSigner() {
		return signers;
	}

	public List<MarkVerify> getMark() {
		return marks;
	}

	private boolean isSignerTreeValid(List<Signer> list) {
		boolean b = true;
		for (Signer s : list) {
			b = b && s.isValid() && isSignerTreeValid(s.getCountersigner());
			for (Object m : s.getMark())
				b = b && ((MarkVerify) m).isValid();
		}
		return b;
	}

	public boolean isValid() {
		return isSignerTreeValid(signers);
	}

	public String getMessage() {
		if (isValid())
			return "Tutte le firme Risultano Valide";
		return "Sono stati individuati alcuni problemi nelle firme";
	}

	public int numComplessivoFirmaeMarche() {
		return count(signers);
	}

	private int count(List<Signer> list) {
		int ret = list.size();
		for (Signer s : list)
			ret += count(s.getCountersigner()) + s.getMark().size();
		return ret;
	}
}
