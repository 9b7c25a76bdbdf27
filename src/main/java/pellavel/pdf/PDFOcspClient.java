package pellavel.pdf;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;

import java.security.cert.X509Certificate;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;

import com.itextpdf.text.pdf.OcspClient;

/**
 * Client OCSP di iText sulle funzioni di X509Utils: l'indirizzo del responder e' quello del certificato
 *
 */
public class PDFOcspClient implements OcspClient {

	private ConfigParameter confp;

	public PDFOcspClient(ConfigParameter confp) {
		this.confp = confp;
	}

	/** la risposta OCSP (BasicOCSPResponse) se il certificato risulta valido, altrimenti null */
	public byte[] getEncoded(X509Certificate checkCert, X509Certificate rootCert, String url) {
		try {
			if (url == null)
				url = X509Utils.retriveOCSPUrl(checkCert);
			if (url == null)
				return null;
			OCSPResp resp = X509Utils.downloadOCSP(url, X509Utils.generateOcspRequest(rootCert, checkCert.getSerialNumber()).getEncoded(), confp);
			if (resp == null || resp.getStatus() != OCSPRespStatus.SUCCESSFUL)
				return null;
			BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
			if (basic.getResponses().length != 1 || basic.getResponses()[0].getCertStatus() != CertificateStatus.GOOD)
				return null;
			return basic.getEncoded();
		} catch (Exception e) {
			PellaVelLogger.get().error("Errore risposta OCSP", e);
			return null;
		}
	}
}
