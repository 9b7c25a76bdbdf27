package it.ralvanex.cms;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Decifratura del contenuto di una busta EnvelopedData (3DES e AES in CBC)
 */
public class CryptoHelper {

	/*
	 * Stream che decifra quanto vi si scrive con la chiave di contenuto e l'IV della busta e lo salva in outFile
	 */
	public static OutputStream outputStream(String outFile, byte[] cek, byte[] iv, String encAlgOid) throws java.io.IOException, GeneralSecurityException {
		String alg;
		if (encAlgOid.equals("1.2.840.113549.3.7")) {
			alg = "DESede";
		} else if (encAlgOid.equals("2.16.840.1.101.3.4.1.2") || encAlgOid.equals("2.16.840.1.101.3.4.1.22") || encAlgOid.equals("2.16.840.1.101.3.4.1.42")) {
			alg = "AES";
		} else {
			throw new GeneralSecurityException("Algoritmo di cifratura non supportato: " + encAlgOid);
		}
		Cipher cipher = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, alg), new IvParameterSpec(iv));
		return new CipherOutputStream(new FileOutputStream(outFile), cipher);
	}
}
