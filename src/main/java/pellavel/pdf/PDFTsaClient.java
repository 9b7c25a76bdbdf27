package pellavel.pdf;

import it.ralvanex.ca.tsd.TSAUtil;
import it.ralvanex.ca.utils.ConfigParameter;

import com.itextpdf.text.pdf.TSAClient;

/**
 * Client TSA di iText su TSAUtil: la marca temporale viene richiesta al server TSA delle impostazioni
 *
 */
public class PDFTsaClient implements TSAClient {

	private ConfigParameter confp;

	public PDFTsaClient(ConfigParameter confp) {
		this.confp = confp;
	}

	public int getTokenSizeEstimate() {
		return 4096;
	}

	/** TSAUtil chiede marche su impronte SHA-256 */
	public String getDigestAlgorithm() {
		return "SHA-256";
	}

	/** il token della marca temporale (DER) per l'impronta data */
	public byte[] getTimeStampToken(byte[] imprint) throws Exception {
		return TSAUtil.getMarkFromRequest(TSAUtil.generateMarkRequest(imprint, confp), confp).getTimeStampToken().getEncoded();
	}
}
