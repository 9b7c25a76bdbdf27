package pellavel.pdf;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import com.itextpdf.text.pdf.CrlClient;

/**
 * Client CRL di iText sulle funzioni di X509Utils: iText non passa l'indirizzo, si usano i punti di
 * distribuzione del certificato
 *
 */
public class PDFCrlClient implements CrlClient {

	private ConfigParameter confp;

	public PDFCrlClient(ConfigParameter confp) {
		this.confp = confp;
	}

	/** la prima CRL scaricabile dai punti di distribuzione del certificato, null se nessuna */
	public byte[] getEncoded(X509Certificate checkCert, String url) {
		String[] urls = url != null ? new String[] { url } : X509Utils.retriveCRLUrl(checkCert);
		if (urls == null)
			return null;
		for (String u : urls) {
			try {
				X509CRL crl = X509Utils.downloadCRL(u, confp);
				if (crl != null)
					return crl.getEncoded();
			} catch (Exception e) {
				PellaVelLogger.get().error("Errore CRL " + u, e);
			}
		}
		return null;
	}
}
