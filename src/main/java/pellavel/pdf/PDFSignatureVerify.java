package pellavel.pdf;

import it.ralvanex.cms.SignatureVerify;

/**
 * Esito della verifica delle firme di un PDF: un Signer per ogni firma del documento, valutati come
 * quelli di una busta CAdES
 *
 */
public class PDFSignatureVerify extends SignatureVerify {
}
